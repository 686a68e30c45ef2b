// Stand-in for React Native's ReactApplicationContext (react-android is not served): the app's context
// as the modules see it. It holds the loaded modules and the current activity, passes the host's
// events on to the listeners the modules added, and hands events the modules emit to the JS side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
  private final List<RCTDeviceEventEmitter> jsEventListeners = new CopyOnWriteArrayList<>();
  private final RCTDeviceEventEmitter deviceEventEmitter =
      (eventName, data) -> jsEventListeners.forEach(listener -> listener.emit(eventName, data));
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public void loadModules(List<ReactPackage> packages) {
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(this)) {
        nativeModules.put(module.getName(), module);
      }
    }
  }

  public NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  /**
   * React Native also runs onHostResume at once for a listener added while the host is resumed;
   * this stub only stores the listener.
   */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.add(listener);
  }

  /** The JS side subscribes here to the events modules emit. */
  public void addJSEventListener(RCTDeviceEventEmitter listener) {
    jsEventListeners.add(listener);
  }

  /**
   * Any class but RCTDeviceEventEmitter fails this cast, and emit calls listeners on the caller's
   * thread, where React Native queues events for JS.
   */
  public <T> T getJSModule(Class<T> jsModule) {
    return jsModule.cast(deviceEventEmitter);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public boolean startActivityForResult(Intent intent, int requestCode, Bundle options) {
    Activity activity = currentActivity;
    if (activity == null) return false;
    activity.startActivityForResult(intent, requestCode, options);
    return true;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    lifecycleEventListeners.forEach(LifecycleEventListener::onHostResume);
  }

  public void onHostPause() {
    lifecycleEventListeners.forEach(LifecycleEventListener::onHostPause);
  }

  public void onHostDestroy() {
    lifecycleEventListeners.forEach(LifecycleEventListener::onHostDestroy);
    currentActivity = null;
  }

  public void onNewIntent(Activity activity, Intent intent) {
    currentActivity = activity;
    activityEventListeners.forEach(listener -> listener.onNewIntent(intent));
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    activityEventListeners.forEach(l -> l.onActivityResult(activity, requestCode, resultCode, data));
  }
}
