// Stand-in for React Native's bridge (react-android is not served): an array a module builds for JS.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * A plain ArrayList here, unlike React Native's natively backed array.
 */
public class WritableNativeArray extends ArrayList<Object> {
  public void pushMap(ReadableMap map) {
    add(map);
  }
}
