/*
 * Plugs the Valdator module into React Native: each call creates one new ValdatorModule bound to
 * the given context.
 */
package farms.io.valdator;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers ValdatorModule with React Native.
 */
public class ValdatorPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // The list holds exactly one module and can't be modified.
    return Collections.singletonList(new ValdatorModule(reactContext));
  }
}
