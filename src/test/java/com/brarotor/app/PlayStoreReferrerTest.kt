/*
 * Tests the playStoreReferrer module against a PlayStore helper that sets up an install referrer
 * in the Robolectric application. One test checks every field of the result. The other checks the
 * three rejections: no store, a bind that throws, and an action that cannot be bound.
 */
package com.brarotor.app

import android.os.Looper
import com.brarotor.app.nativemodules.PlayStoreReferrer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playstore.PlayStore

@RunWith(RobolectricTestRunner::class)
class PlayStoreReferrerTest {
  private fun referrerDetails() = js {
    startApp().module<PlayStoreReferrer>("playStoreReferrer").getReferrerDetails(it)
    // Idling the main looper lets the work the call queued there run before js returns the
    // promise.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Timestamps come back as decimal strings, so 9007199254740993, which is past the 2^53 a double
   * holds exactly, keeps its last digit.
   */
  private val install = PlayStore.Install("utm_source=news&utm_medium=banner", "2.4.1", 1_765_000_001L, 1_765_000_002L, 9_007_199_254_740_993L, 1_765_000_004L, true)

  @Test
  fun readsTheInstallReferrerFromThePlayStore() {
    PlayStore.install(RuntimeEnvironment.getApplication(), install)
    assertEquals(
      mapOf(
        "referrer" to "utm_source=news&utm_medium=banner",
        "installVersion" to "2.4.1",
        "referrerClickTimestampSeconds" to "1765000001",
        "installBeginTimestampSeconds" to "1765000002",
        "referrerClickTimestampServerSeconds" to "9007199254740993",
        "installBeginTimestampServerSeconds" to "1765000004",
        "googlePlayInstantParam" to true
      ),
      referrerDetails().value
    )
  }

  @Test
  fun rejectsWhenThePlayStoreIsMissingOrUnreachable() {
    assertEquals("FEATURE_NOT_SUPPORTED", referrerDetails().code)
    PlayStore.install(RuntimeEnvironment.getApplication(), install)
    shadowOf(RuntimeEnvironment.getApplication()).setThrowInBindService(SecurityException("Not allowed to bind"))
    assertEquals("SETUP_FAILED", referrerDetails().code)
    // The bind exception is cleared first, so only the unbindable action fails the third call.
    shadowOf(RuntimeEnvironment.getApplication()).setThrowInBindService(null)
    shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
    assertEquals("SERVICE_UNAVAILABLE", referrerDetails().code)
  }
}
