/*
 * Tests the notificationHelper module with Robolectric's notification manager. It covers creating,
 * listing, checking and removing channels, and the settings screens the module starts for one
 * channel and for the whole app, read back from the shadow application's queue of started
 * activities.
 */
package com.brarotor.app

import android.app.NotificationManager
import android.provider.Settings
import com.brarotor.app.nativemodules.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {
  private val notifications = startApp().module<NotificationHelper>("notificationHelper")

  private fun channels() = js { notifications.getAndroidNotificationChannels(it) }.value as List<*>

  private fun enabled(id: String) = js { notifications.isAndroidNotificationChannelEnabled(id, it) }

  @Test
  fun createsListsAndRemovesChannels() {
    assertEquals(true, js { notifications.createAndroidNotificationChannel("news", "News", "Daily news", NotificationManager.IMPORTANCE_HIGH, it) }.value)
    // A channel with IMPORTANCE_NONE is expected to report as disabled below.
    js { notifications.createAndroidNotificationChannel("muted", "Muted", "Never shown", NotificationManager.IMPORTANCE_NONE, it) }
    assertTrue(channels().contains(mapOf("id" to "news", "name" to "News", "description" to "Daily news", "importance" to NotificationManager.IMPORTANCE_HIGH)))

    assertEquals(true, enabled("news").value)
    assertEquals(false, enabled("muted").value)
    // An unknown id rejects with this message instead of resolving false.
    assertEquals("Push notification channel not found with id: gone", enabled("gone").message)

    assertEquals(true, js { notifications.removeAndroidNotificationChannel("news", it) }.value)
    assertEquals(listOf("muted"), channels().map { (it as Map<*, *>)["id"] })
  }

  @Test
  fun opensTheChannelsAndTheAppsNotificationSettings() {
    val application = shadowOf(RuntimeEnvironment.getApplication())
    // This test never creates news, yet the channel settings intent is still started for it.
    js { notifications.openAndroidNotificationChannelSettings("news", it) }
    // Each read takes the oldest started intent, so the two reads get the intents in call order.
    val channelSettings = application.nextStartedActivity
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channelSettings.action)
    assertEquals("com.brarotor.app", channelSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    assertEquals("news", channelSettings.getStringExtra(Settings.EXTRA_CHANNEL_ID))

    js { notifications.openNotificationSettings(it) }
    val appSettings = application.nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, appSettings.action)
    assertEquals("com.brarotor.app", appSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }
}
