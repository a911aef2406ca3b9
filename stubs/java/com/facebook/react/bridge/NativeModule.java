// Stand-in for React Native's NativeModule: a module registered under its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
