/*
 * Registers the scanner native module with React Native: the bridge gets one
 * ZenvariaScannerSDKModule built on the application context, and no view managers.
 */
package com.zenvaria.reactscanner;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ZenvariaScannerSDKPackage implements ReactPackage{
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
      // Each call builds a new module bound to the context passed in.
      return Arrays.<NativeModule>asList(new ZenvariaScannerSDKModule(reactContext));
    }
  
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
      // No native UI components are contributed.
      return Collections.emptyList();
    }
}
