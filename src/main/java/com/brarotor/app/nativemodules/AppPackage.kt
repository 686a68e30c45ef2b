/*
 * Registers the app's six native modules with React Native, each built around the application
 * context it is given.
 */
package com.brarotor.app.nativemodules

import com.brarotor.app.nativemodules.PerformanceTracer.PerformanceTracer
import com.brarotor.app.nativemodules.epassport.EPassportReader
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The app's own native modules, as React Native loads them.
 */
class AppPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // Every call builds new module instances, none of them shared with an earlier list.
    return listOf(
      NotificationHelper(reactContext),
      Ocr(reactContext),
      PerformanceTracer(reactContext),
      PlayStoreReferrer(reactContext),
      SignatureVerifier(reactContext),
      EPassportReader(reactContext)
    )
  }
}
