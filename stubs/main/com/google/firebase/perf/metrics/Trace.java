// Stand-in for Firebase Performance's Trace (not served): it measures from start to stop and, instead
// of uploading, logs the stopped trace with its name, duration and attributes under the tag
// "FirebasePerformance".
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;
import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {
  private final String name;
  private final Map<String, String> attributes = new LinkedHashMap<>();
  private long startNanos;

  public Trace(String name) {
    this.name = name;
  }

  public void start() {
    startNanos = SystemClock.elapsedRealtimeNanos();
  }

  /**
   * No checks here, whereas Firebase drops attributes whose names or values are too long or that
   * pass its per-trace limit.
   */
  public void putAttribute(String attribute, String value) {
    attributes.put(attribute, value);
  }

  public void stop() {
    long durationMillis = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1_000_000;
    Log.i("FirebasePerformance", "Trace " + name + " stopped after " + durationMillis + " ms, attributes " + attributes);
  }

  /** The trace's name. */
  public String f() {
    return name;
  }
}
