/*
 * Checks through MainActivity under Robolectric that the six native modules load under their
 * names, that the startup tracer reports each cold, warm or hot start once, and that its startup
 * traces stop with their attributes. Stopped traces are read back from the log lines the Trace
 * stub writes under the tag FirebasePerformance.
 */
package com.brarotor.app

import com.brarotor.app.nativemodules.PerformanceTracer.PerformanceTracer
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * A pending promise has a null value, so this cast needs getStartupTimesOnce to settle during
   * the call.
   */
  private fun startupTimes(tracer: PerformanceTracer) = js { tracer.getStartupTimesOnce(it) }.value as WritableNativeMap

  private fun stoppedTraces() = ShadowLog.getLogsForTag("FirebasePerformance").map { it.msg }

  @Test
  fun loadsTheSixModulesUnderTheirNames() {
    val app = startApp()
    for (name in listOf("notificationHelper", "ocr", "nativePerformanceTracer", "playStoreReferrer", "signatureVerifier", "ePassportReader")) {
      assertEquals(name, app.module<NativeModule>(name).name)
    }
  }

  @Test
  fun reportsEachStartOnce() {
    val app = startApp()
    val tracer = app.module<PerformanceTracer>("nativePerformanceTracer")
    val cold = startupTimes(tracer)
    assertNotNull(cold["coldStartTime"])
    assertNull(cold["warmStartTime"])
    // Times arrive as decimal strings and are parsed to be compared.
    assertTrue((cold["currentMonotonicTime"] as String).toLong() >= (cold["coldStartTime"] as String).toLong())
    // Asking again for the same start gives null for all three times.
    assertEquals(listOf(null, null, null), startupTimes(tracer).let { listOf(it["coldStartTime"], it["warmStartTime"], it["hotStartTime"]) })

    // The test treats this round on the same activity as a hot start.
    app.pause().stop().restart().start().resume()
    assertNotNull(startupTimes(tracer)["hotStartTime"])

    // No startApp reset happens here, so this second activity in the same process is expected to
    // be a warm start.
    val second = Robolectric.buildActivity(MainActivity::class.java).setup()
    val warm = startupTimes(second.module("nativePerformanceTracer"))
    assertNotNull(warm["warmStartTime"])
    assertNull(warm["coldStartTime"])
  }

  @Test
  fun stopsTheStartupTracesWithTheirAttributes() {
    val tracer = startApp().module<PerformanceTracer>("nativePerformanceTracer")
    assertEquals(true, js { tracer.addStartupTraceAttribute("signed_in", "yes", it) }.value)
    assertTrue(js { tracer.addStartupTraceAttribute("screen2", "home", it) }.message.contains("a-zA-Z_"))
    js { tracer.markFirstRenderComplete(it) }
    assertTrue(stoppedTraces().single().startsWith("Trace startup_cold_to_first_render stopped"))
    js { tracer.markStartupComplete("home", it) }
    // The second line is the cold trace, with the accepted attribute and startup_destination from
    // markStartupComplete's argument; the rejected screen2 does not appear.
    assertTrue(stoppedTraces()[1].matches(Regex("Trace startup_cold stopped after \\d+ ms, attributes \\{signed_in=yes, startup_destination=home}")))
  }
}
