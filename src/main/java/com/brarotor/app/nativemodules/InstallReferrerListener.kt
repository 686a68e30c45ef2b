/*
 * Turns the result of an install-referrer connection setup into the outcome of one React Native
 * promise. On OK it reads the referrer details from the connected client and resolves them as a
 * map. The two named failure codes and any other code each reject with their own code, and a throw
 * during the read rejects as well. The connection is ended on every path out of the setup
 * callback. A later service disconnect is only logged and does not touch the promise.
 */
package com.brarotor.app.nativemodules

import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap

class InstallReferrerListener(private val client: InstallReferrerClient, private val promise: Promise) : InstallReferrerStateListener {
  override fun onInstallReferrerSetupFinished(responseCode: Int) {
    try {
      when (responseCode) {
        InstallReferrerClient.InstallReferrerResponse.OK -> {
          val response = client.installReferrer
          val result = WritableNativeMap()
          result.putString("referrer", response.installReferrer)
          result.putString("installVersion", response.installVersion)
          // The bridge map has no Long setter, so each long timestamp goes across as a decimal
          // string, for example 1700000000 becomes "1700000000", and the JS side has to parse it
          // back.
          result.putString("installBeginTimestampServerSeconds", response.installBeginTimestampServerSeconds.toString())
          result.putString("installBeginTimestampSeconds", response.installBeginTimestampSeconds.toString())
          result.putString("referrerClickTimestampServerSeconds", response.referrerClickTimestampServerSeconds.toString())
          result.putString("referrerClickTimestampSeconds", response.referrerClickTimestampSeconds.toString())
          result.putBoolean("googlePlayInstantParam", response.googlePlayInstantParam)
          promise.resolve(result)
        }
        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
          Log.d("SeekPassApp", "InstallReferrerClient.SERVICE_UNAVAILABLE")
          promise.reject("SERVICE_UNAVAILABLE", "Android Install Referrer service is not available.")
        }
        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
          Log.d("SeekPassApp", "InstallReferrerClient.FEATURE_NOT_SUPPORTED")
          promise.reject("FEATURE_NOT_SUPPORTED", "Android Install Referrer is not supported.")
        }
        else -> promise.reject("SETUP_FAILED", "Android Install Referrer setup failed with response code $responseCode.")
      }
    } catch (e: Exception) {
      // A throw from the referrer read or from building the map lands here. The reject code is the
      // literal text Exception, and the message may be null.
      Log.d("SeekPassApp", "Exception: " + e.message)
      promise.reject("Exception", e.message)
    } finally {
      // The connection is closed only after the result has been handed to JS, and also when setup
      // or the read failed.
      client.endConnection()
    }
  }

  /**
   * This can fire after the promise has already been settled, so it only logs and never resolves
   * or rejects.
   */
  override fun onInstallReferrerServiceDisconnected() {
    Log.d("SeekPassApp", "InstallReferrerClient.onInstallReferrerServiceDisconnected")
  }
}
