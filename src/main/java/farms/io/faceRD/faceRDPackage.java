/*
 * Plugs the face module into React Native: each call creates one new faceRDModule bound to the
 * given context.
 */
package farms.io.faceRD;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers faceRDModule with React Native.
 */
public class faceRDPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list holds exactly one module and can't be modified.
        return Collections.singletonList(new faceRDModule(reactContext));
    }
}
