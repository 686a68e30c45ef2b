/*
 * A React Native module that lets JS create, list, check and delete Android notification channels
 * and open the system notification settings screens. The methods share no state. Each one looks up
 * NotificationManager from the application context on every call. Each settles its promise once,
 * resolving on success and rejecting with the caught exception on any throw.
 */
package com.brarotor.app.nativemodules

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

class NotificationHelper(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * JS looks the module up by this exact name.
   */
  override fun getName(): String {
    return "notificationHelper"
  }

  @ReactMethod
  fun createAndroidNotificationChannel(id: String, name: String, description: String, importance: Int, promise: Promise) {
    try {
      // The importance comes straight from JS as an int, so it has to be one of the
      // NotificationManager IMPORTANCE_ values.
      val channel = NotificationChannel(id, name, importance)
      channel.description = description
      val notificationManager = reactApplicationContext.getSystemService(ReactApplicationContext.NOTIFICATION_SERVICE) as NotificationManager
      // With an id that already exists, the system keeps the existing channel rather than adding a
      // second one. The user's own settings for that channel are not reset.
      notificationManager.createNotificationChannel(channel)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun getAndroidNotificationChannels(promise: Promise) {
    try {
      val channels = WritableNativeArray()
      val notificationManager = reactApplicationContext.getSystemService(ReactApplicationContext.NOTIFICATION_SERVICE) as NotificationManager
      val systemChannels = notificationManager.notificationChannels
      
      systemChannels.forEach { channel ->
        val channelMap = WritableNativeMap()
        channelMap.putString("id", channel.id)
        // The channel name is a CharSequence, so it is turned into a plain string for the bridge.
        // The description may be null and then reaches JS as null.
        channelMap.putString("name", channel.name.toString())
        channelMap.putString("description", channel.description)
        channelMap.putInt("importance", channel.importance)
        channels.pushMap(channelMap)
      }
      
      promise.resolve(channels)
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun isAndroidNotificationChannelEnabled(id: String, promise: Promise) {
    try {
      val notificationManager = reactApplicationContext.getSystemService(ReactApplicationContext.NOTIFICATION_SERVICE) as NotificationManager
      val channel = notificationManager.getNotificationChannel(id)

      if (channel == null) {
        // An unknown id rejects rather than resolving false, so callers must handle a rejection
        // separately from a disabled channel.
        promise.reject(Exception("Push notification channel not found with id: ${id}"))
        return
      }

      // Any importance above NONE counts as enabled. For example IMPORTANCE_MIN resolves true,
      // while a channel the user has blocked has IMPORTANCE_NONE and resolves false.
      promise.resolve(channel.importance != NotificationManager.IMPORTANCE_NONE)
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun openAndroidNotificationChannelSettings(channelId: String, promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, reactApplicationContext.packageName)
      intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
      // The activity is started from the application context rather than an Activity, and that
      // requires NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(intent)
      // Resolves as soon as the screen is launched. It does not report what the user changes
      // there.
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun openNotificationSettings(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, reactApplicationContext.packageName)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // Same launch pattern as the channel screen, but without a channel id, so the app-level page
      // opens.
      reactApplicationContext.startActivity(intent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun removeAndroidNotificationChannel(id: String, promise: Promise) {
    try {
      val notificationManager = reactApplicationContext.getSystemService(ReactApplicationContext.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.deleteNotificationChannel(id)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

}
