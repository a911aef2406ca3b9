// Stand-in for React Native's ReactInstanceManager: holds the app's one ReactApplicationContext,
// whose native modules each package creates once, and hands it the activities' results.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;

    ReactInstanceManager(Context application, List<ReactPackage> packages) {
        reactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
        }
    }

    /**
     * Never null in this stub, unlike React Native, where it is null until the context has been
     * created.
     */
    public ReactContext getCurrentReactContext() {
        return reactContext;
    }

    void onHostResume(Activity activity) {
        reactContext.onHostResume(activity);
    }

    void onHostPause(Activity activity) {
        reactContext.onHostPause(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        reactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
}
