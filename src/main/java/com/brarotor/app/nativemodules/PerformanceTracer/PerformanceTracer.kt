/*
 * Exposes startup tracing to JavaScript as a React Native module. Each bridge method forwards to
 * the shared StartupTraceHolder singleton and settles its promise: it resolves with true or with
 * the collected data, and rejects with any exception thrown. getStartupTimesOnce reads the
 * recorded start timestamps and then clears them. The two mark methods stop the first-render trace
 * and the overall startup trace that the holder opened.
 */
package com.brarotor.app.nativemodules.PerformanceTracer

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap

class PerformanceTracer(reactApplicationContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactApplicationContext) {

  /**
   * Because this is the process-wide singleton, this module sees the timestamps and traces
   * recorded by any markColdStart, markWarmStart or markHotStart call.
   */
  private val performanceTraceHolder = StartupTraceHolder.getInstance()

  @ReactMethod
  fun addStartupTraceAttribute(attributeName: String, value: String, promise: Promise) {
    try {
      performanceTraceHolder.addAttribute(attributeName, value)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  override fun getName(): String {
    // JavaScript finds this module under this name.
    return "nativePerformanceTracer"
  }

  @ReactMethod
  fun getStartupTimesOnce(promise: Promise) {
    try {
      val map = WritableNativeMap()
      // Each value is sent as a string of nanoseconds from SystemClock.elapsedRealtimeNanos, which
      // keeps every digit of the Long. A start type that was never marked is sent as null.
      map.putString("coldStartTime", performanceTraceHolder.getColdStartNanos()?.toString())
      map.putString("warmStartTime", performanceTraceHolder.getWarmStartNanos()?.toString())
      map.putString("hotStartTime", performanceTraceHolder.getHotStartNanos()?.toString())
      // This value is read on the same clock as the start times, so the caller can subtract a
      // start time from it to get the elapsed time.
      map.putString("currentMonotonicTime", performanceTraceHolder.currentElapsedNanos()?.toString())

      // Clearing the timestamps after reading them makes a second call return nulls. The running
      // traces are left untouched.
      performanceTraceHolder.reset()

      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  /// Called from JS when the first render is complete.
  /// This stops the `<startup type>_to_first_render` trace.
  @ReactMethod
  fun markFirstRenderComplete(promise: Promise) {
    try {
      performanceTraceHolder.stopFirstRenderTrace()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  /// Called from JS when startup is complete.
  /// Tags the startup trace with its destination and stops it.
  @ReactMethod
  fun markStartupComplete(destinationType: String, promise: Promise) {
    try {
      // The attribute is added before the trace is stopped, because addAttribute only logs and
      // returns once startupTrace has been cleared.
      performanceTraceHolder.addAttribute("startup_destination", destinationType)
      performanceTraceHolder.stopStartupTrace()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(e)
    }
  }
}
