// Stand-in for React Native (react-android is not served): a set of native modules the host loads.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public interface ReactPackage {
  /**
   * React Native's ReactPackage also declares createViewManagers.
   */
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
