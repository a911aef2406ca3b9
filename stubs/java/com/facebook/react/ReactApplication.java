// Stand-in for React Native's ReactApplication: an Application that hands over its host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
