/*
 * Helpers the test files share to start the app, reach its modules, call them as JS would, and
 * build NFC and image inputs.
 */
package com.brarotor.app

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.brarotor.app.nativemodules.PerformanceTracer.StartupTraceHolder
import com.facebook.react.bridge.PromiseImpl
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as Android does in a new process, and returns its MainActivity. Robolectric runs
 * every test in one JVM, so the process-wide state a new process starts without is cleared first.
 */
fun startApp(): ActivityController<MainActivity> {
  // Both fields are static, hence null as the receiver. Without this reset, a processStarted flag
  // left set by an earlier test would make this activity a warm start, like AppStartTest's second
  // activity.
  MainActivity::class.java.getDeclaredField("processStarted").apply { isAccessible = true }.set(null, false)
  StartupTraceHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
  // setup runs create, start, postCreate and resume, so the context exists, the modules are loaded
  // and the current activity is set.
  return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The module the app loaded under the given name. */
@Suppress("UNCHECKED_CAST")
fun <T> ActivityController<MainActivity>.module(name: String): T {
  return get().reactApplicationContext.getNativeModule(name) as T
}

/** Calls a module as JS does and returns the promise it settles. */
fun js(call: (PromiseImpl) -> Unit): PromiseImpl {
  // The call runs on the calling thread, and the promise can still be pending when it is returned.
  return PromiseImpl().also(call)
}

/** The phone has NFC, switched on or off. */
fun switchNfc(enabled: Boolean) {
  val application = RuntimeEnvironment.getApplication()
  // The feature is always declared, so false means NFC is present but off.
  shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
  shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(enabled)
}

/** What Android hands the foreground activity when a chip with IsoDep is held to the phone. */
fun chipDiscovered(): Intent {
  val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0)
  return Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
}

/** A JPEG portrait of the given size. */
fun portraitJpeg(width: Int, height: Int): ByteArray {
  // A new TYPE_INT_RGB image is all black; the tests check its size and its bytes.
  return ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
}
