// Stand-in for React Native's bridge (react-android is not served): the host activity's lifecycle.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
