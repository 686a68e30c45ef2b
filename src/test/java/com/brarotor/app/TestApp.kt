package com.brarotor.app

import com.brarotor.app.nativemodules.PerformanceTracer.StartupTraceHolder
import com.facebook.react.bridge.PromiseImpl
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as Android does in a new process, and returns its MainActivity. Robolectric runs
 * every test in one JVM, so the process-wide state a new process starts without is cleared first.
 */
fun startApp(): ActivityController<MainActivity> {
  MainActivity::class.java.getDeclaredField("processStarted").apply { isAccessible = true }.set(null, false)
  StartupTraceHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
  return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The module the app loaded under the given name. */
@Suppress("UNCHECKED_CAST")
fun <T> ActivityController<MainActivity>.module(name: String): T {
  return get().reactApplicationContext.getNativeModule(name) as T
}

/** Calls a module as JS does and returns the promise it settles. */
fun js(call: (PromiseImpl) -> Unit): PromiseImpl {
  return PromiseImpl().also(call)
}
