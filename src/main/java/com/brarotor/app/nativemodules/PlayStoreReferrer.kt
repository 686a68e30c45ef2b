package com.brarotor.app.nativemodules

import com.android.installreferrer.api.InstallReferrerClient
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PlayStoreReferrer(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "playStoreReferrer"
  }

  @ReactMethod
  fun getReferrerDetails(promise: Promise) {
    // A fresh client is built on each call. The listener settles the promise and closes the
    // connection once setup has finished.
    val referrerClient = InstallReferrerClient.newBuilder(reactApplicationContext).build()
    referrerClient.startConnection(InstallReferrerListener(referrerClient, promise))
  }

}
