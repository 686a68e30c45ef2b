/*
 * Starts named Firebase Performance traces. Each must later be stopped for its timing to be
 * recorded.
 */
package tracing

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

object TraceFactory {
  /**
   * Returns a Firebase Performance trace of the given name, already started.
   */
  fun createTrace(name: String): Trace {
    return FirebasePerformance.getInstance().newTrace(name).apply { start() }
  }
}
