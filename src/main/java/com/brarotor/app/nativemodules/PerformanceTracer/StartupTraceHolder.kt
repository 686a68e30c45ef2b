/*
 * Keeps one process-wide record of when the app last started cold, warm or hot, along with the
 * Firebase Performance Trace objects for that start. A mark call stores an elapsed-realtime
 * timestamp and creates a startup trace and a to_first_render trace, unless a startup trace is
 * already held. Attributes are accepted only while the startup trace is held, so they must be
 * added before stopStartupTrace. The two stop methods end and drop each trace independently. reset
 * clears only the timestamps.
 */
package com.brarotor.app.nativemodules.PerformanceTracer

import android.os.SystemClock
import android.util.Log
import com.google.firebase.perf.metrics.Trace
import tracing.TraceFactory

class StartupTraceHolder {
  companion object {
    private var instance: StartupTraceHolder? = null

    /**
     * Returns the singleton instance, creating it on first use.
     */
    fun getInstance(): StartupTraceHolder {
      if (instance == null) {
        instance = StartupTraceHolder()
      }
      return instance!!
    }
  }

  private var coldStartNanos: Long? = null
  private var warmStartNanos: Long? = null
  private var hotStartNanos: Long? = null
  private var startupTrace: Trace? = null
  private var firstRenderTrace: Trace? = null

  enum class StartupType(val value: String) {
    COLD("startup_cold"),
    WARM("startup_warm"),
    HOT("startup_hot");
  }

  /// Starts a Firebase Performance trace named by startup type, plus a second
  /// trace that runs until the first render is complete.
  private fun startTrace(type: StartupType) {
    // Only one startup trace is held at a time. A second mark call while one is held still
    // overwrites its own timestamp field, but it creates no new traces.
    if (startupTrace != null) {
      Log.d("IdWallet", "Tried to start ${type.value} trace while ${startupTrace?.f()} trace is running. Aborted.")
      return
    }

    val name = type.value
    // For COLD this gives startup_cold_to_first_render, which is 28 characters and passes
    // validateName.
    val timeToFirstRenderName = "${type.value}_to_first_render"

    // Both names are checked before either trace is created, so an invalid name throws while
    // neither trace field has been set.
    validateName(name)
    validateName(timeToFirstRenderName)

    startupTrace = TraceFactory.createTrace(name)
    firstRenderTrace = TraceFactory.createTrace(timeToFirstRenderName)
  }

  private fun validateName(name: String) {
    // Allows 1 to 100 letters or underscores, where the first character is not an underscore. For
    // example, startup_cold matches, while _cold and startup2 throw.
    val isValid = name.matches(Regex("^(?!_)[a-zA-Z_]{1,100}$"))
    if (!isValid) {
      throw Exception("Name length must be between 1 & 100 and should only contain a-zA-Z_ characters without a leading underscore")
    }
  }

  fun addAttribute(attributeName: String, value: String) {
    if (startupTrace == null) {
      Log.d("IdWallet", "Failed to add startup trace attribute $attributeName as it's not active.")
      return
    }

    // An invalid name throws to the caller. Through the bridge method, that becomes a promise
    // rejection.
    validateName(attributeName)
    startupTrace?.putAttribute(attributeName, value)
  }

  fun stopFirstRenderTrace() {
    firstRenderTrace?.stop()
    // Setting the field to null turns a repeat call into a no-op.
    firstRenderTrace = null
  }

  fun stopStartupTrace() {
    startupTrace?.stop()
    // Clearing this field is what lets the next mark call create a new pair of traces.
    startupTrace = null
  }

  fun getColdStartNanos(): Long? {
    return coldStartNanos
  }

  fun getHotStartNanos(): Long? {
    return hotStartNanos
  }

  fun currentElapsedNanos(): Long? {
    // Returns null instead of throwing if the clock call fails.
    return try {
      SystemClock.elapsedRealtimeNanos()
    } catch (e: Exception) {
      null
    }
  }

  fun getWarmStartNanos(): Long? {
    return warmStartNanos
  }
  
  fun markColdStart() {
    coldStartNanos = currentElapsedNanos()
    startTrace(StartupType.COLD)
  }

  fun markHotStart() {
    hotStartNanos = currentElapsedNanos()
    startTrace(StartupType.HOT)
  }

  fun markWarmStart() {
    warmStartNanos = currentElapsedNanos()
    startTrace(StartupType.WARM)
  }

  /**
   * The traces are left as they are. Only stopStartupTrace frees the slot for a new startup trace.
   */
  fun reset() {
    coldStartNanos = null
    hotStartNanos = null
    warmStartNanos = null
  }
}
