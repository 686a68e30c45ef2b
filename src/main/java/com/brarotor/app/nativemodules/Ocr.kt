/*
 * Runs a passport MRZ scan for JS. scanPassportMrz stores the caller's promise and launches
 * CameraAnalyzerActivity with request code 2050. onActivityResult, registered in init, then reads
 * the parcelled ScanResult and either resolves a map of passport fields or rejects. The stored
 * promise is the only shared state, so only one scan can be pending at a time. The promise is set
 * before the launch and cleared in the result's finally block, or straight away if the launch
 * fails.
 */
package com.brarotor.app.nativemodules

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import com.brarotor.app.vision.CameraAnalyzerActivity
import com.brarotor.app.vision.MrzAnalyzer
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import scan.ScanResult
import scan.ScanStatus

class Ocr(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
  ActivityEventListener {

  override fun getName(): String {
    return "ocr"
  }

  init {
    // Registering here means every activity result in the React context is passed to this module.
    // The request code then picks out the scan result.
    reactContext.addActivityEventListener(this)
  }

  /**
   * Non-null exactly while a scan is pending. It blocks a second scan and tells onActivityResult
   * whether a result is expected.
   */
  private var scanPassportMrzPromise: Promise? = null

  override fun onActivityResult(
    activity: Activity?,
    requestCode: Int,
    resultCode: Int,
    intent: Intent?
  ) {
    // With no scan pending, any result is ignored. Results with other request codes fall through
    // the when below and leave a pending promise untouched.
    if (scanPassportMrzPromise == null) {
      return
    }

    when (requestCode) {
      // Must match the request code passed to startActivityForResult in scanPassportMrz.
      2050 -> {
        // Copied into a local because a mutable property cannot be smart-cast. The local is still
        // nullable, so each call below uses ?.
        val promise = scanPassportMrzPromise
        try {
          val result: ScanResult?

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed getParcelableExtra exists only from API 33. Older versions use the untyped
            // one, with the type taken from the declaration of result.
            result = intent?.getParcelableExtra(
              "analyzer_result",
              ScanResult::class.java
            )
          } else {
            @Suppress("DEPRECATION")
            result = intent?.getParcelableExtra("analyzer_result")
          }

          // resultCode is not checked. A null intent or a missing extra, as when the activity
          // closes without a result, takes the PASSPORT_MRZ_FAILED branch below.
          if (result != null) {
            when (result.status()) {

              ScanStatus.SUCCESS -> {
                // This is a nullable cast, so null data resolves JS null. Data of any other type
                // throws ClassCastException, which is rejected in the catch.
                val passport = result.data() as MrzAnalyzer.Passport?
                var resultObject: WritableNativeMap? = null

                if (passport != null) {

                  resultObject = WritableNativeMap()
                  resultObject.putInt(
                    "resultTypeVersion",
                    1
                  ) // TD3 V1: Fields are based on MRZ information (Mandatory + Optional fields)
                  // The '<' filler is removed entirely, so "AB12345<<" becomes "AB12345".
                  resultObject.putString(
                    "documentNumber",
                    passport.documentNumber().replace("<", "")
                  )
                  resultObject.putString("dateOfBirth", passport.dateOfBirth())
                  resultObject.putString("dateOfExpiry", passport.dateOfExpiry())

                  // The optional fields are grouped so that one failing getter does not discard
                  // the mandatory fields. Fields already put before the failure stay in the map.
                  try {
                    // In names, '<' becomes a space rather than being removed, so "AB<CD" becomes
                    // "AB CD".
                    resultObject.putString("firstName", passport.firstName().replace("<", " "))
                    resultObject.putString("lastName", passport.lastName().replace("<", " "))
                    resultObject.putString("gender", passport.gender())
                    resultObject.putString("nationality", passport.nationality())
                    resultObject.putString("issuingState", passport.issuingState())
                    resultObject.putString("documentCode", passport.documentCode())
                  } catch (e: Exception) {
                    // fail silently if can't get any optional data from MRZ
                    Log.d("SeekPassApp", "Error parsing optional MRZ data: " + e.message)
                  }

                }

                // resultObject stays null when no passport was returned, so JS receives null on
                // success.
                promise?.resolve(resultObject)
              }
              else -> {
                // The status enum name becomes the reject code. The message is the error's
                // message, or the status name again when there is no error.
                promise?.reject(
                  result.status().name,
                  result.error()?.message ?: result.status().name
                )
              }
            }
          } else {
            promise?.reject(
              "PASSPORT_MRZ_FAILED",
              "Couldn't extra result from CameraAnalyzerActivity"
            )
          }
        } catch (e: Exception) {
          promise?.reject("PASSPORT_MRZ_FAILED", e.message)
        } finally {
          // Cleared on every path so that a later scanPassportMrz call is not refused as in
          // progress.
          scanPassportMrzPromise = null
        }
      }
    }
  }

  override fun onNewIntent(intent: Intent?) {
    // no-op
  }

  @ReactMethod
  fun scanPassportMrz(timeoutInSeconds: Int, cancelButtonText: String, promise: Promise) {
    // A second call while a scan is pending is rejected at once. The first caller keeps its
    // promise.
    if (scanPassportMrzPromise != null) {
      promise.reject(
        "PASSPORT_MRZ_IN_PROGRESS",
        "Scan passport MRZ is already in progress"
      )
      return
    }

    val intent = Intent(reactApplicationContext, CameraAnalyzerActivity::class.java)
    intent.putExtra("analyzer_type", "PASSPORT_MRZ")
    intent.putExtra("analyzer_timeout_in_seconds", timeoutInSeconds)
    intent.putExtra("cancel_button_text", cancelButtonText)
    // Stored before the launch so that a result arriving from the started activity finds the
    // promise.
    scanPassportMrzPromise = promise
    try {
      // False or a throw when there is no activity to launch from; the scan then ends here.
      check(reactApplicationContext.startActivityForResult(
        intent,
        2050,
        null
      )) { "No activity to start CameraAnalyzerActivity from" }
    } catch (e: Exception) {
      // Cleared on launch failure, otherwise every later scan would be refused as in progress.
      scanPassportMrzPromise = null
      promise.reject("PASSPORT_MRZ_FAILED", e.message)
    }
  }

}
