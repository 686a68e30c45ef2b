// Stand-in for React Native's ReactActivity (react-android is not served), the host's part only: it
// creates the ReactApplicationContext, loads the packages' modules, is the current activity and passes
// its lifecycle, new intents and activity results on to the listeners the modules added. No JS runs.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public abstract class ReactActivity extends Activity {
  private ReactApplicationContext reactContext;

  /**
   * React Native's ReactActivity gets its packages from the application's ReactNativeHost; in this
   * stub the activity supplies them itself.
   */
  protected abstract List<ReactPackage> getPackages();

  public ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    reactContext = new ReactApplicationContext(getApplicationContext());
    reactContext.loadModules(getPackages());
  }

  @Override
  protected void onResume() {
    super.onResume();
    reactContext.onHostResume(this);
  }

  @Override
  protected void onPause() {
    reactContext.onHostPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    reactContext.onHostDestroy();
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    reactContext.onNewIntent(this, intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    reactContext.onActivityResult(this, requestCode, resultCode, data);
  }
}
