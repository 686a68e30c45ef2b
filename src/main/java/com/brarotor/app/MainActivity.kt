/*
 * Marks the kind of app start for the startup trace: the first MainActivity created in the process
 * marks a cold start, a later one a warm start, and a restart of a stopped activity a hot start.
 */
package com.brarotor.app

import android.os.Bundle
import com.brarotor.app.nativemodules.AppPackage
import com.brarotor.app.nativemodules.PerformanceTracer.StartupTraceHolder
import com.facebook.react.ReactActivity
import com.facebook.react.ReactPackage

class MainActivity : ReactActivity() {
  companion object {
    /**
     * Set once this process has created a MainActivity: the first one is a cold start, any later
     * one a warm start.
     */
    private var processStarted = false
  }

  override fun getPackages(): List<ReactPackage> {
    return listOf(AppPackage())
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    val startupTraceHolder = StartupTraceHolder.getInstance()
    if (processStarted) startupTraceHolder.markWarmStart() else startupTraceHolder.markColdStart()
    processStarted = true
    // The mark is made before super.onCreate begins loading React.
    super.onCreate(savedInstanceState)
  }

  override fun onRestart() {
    super.onRestart()
    StartupTraceHolder.getInstance().markHotStart()
  }
}
