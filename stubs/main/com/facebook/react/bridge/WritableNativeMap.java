// Stand-in for React Native's bridge (react-android is not served): a map a module builds for JS.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * A plain HashMap here, unlike React Native's natively backed map.
 */
public class WritableNativeMap extends HashMap<String, Object> implements ReadableMap {
  public void putString(String key, String value) {
    put(key, value);
  }

  public void putInt(String key, int value) {
    put(key, value);
  }

  public void putDouble(String key, double value) {
    put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  public void putMap(String key, ReadableMap value) {
    put(key, value);
  }
}
