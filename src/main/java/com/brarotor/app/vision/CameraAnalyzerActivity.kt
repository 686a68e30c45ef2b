/*
 * Runs one camera scan as a short-lived activity. onCreate builds the screen, checks the analyzer
 * type, arms the timeout and starts the camera. Whichever of success, cancel, timeout or failure
 * comes first finishes it through finishWith, and stopScanning is shared by finishing and
 * onDestroy.
 */
package com.brarotor.app.vision

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import camera.TextCamera
import scan.ScanResult
import scan.ScanStatus

/**
 * Shows the camera with a cancel button and hands the text of each frame to the analyzer named by
 * the extra "analyzer_type". Finishes with the extra "analyzer_result", a ScanResult: SUCCESS on the
 * first frame the analyzer reads, CANCELLED on the button, TIMED_OUT after
 * "analyzer_timeout_in_seconds", FAILED for an analyzer type it does not know.
 */
class CameraAnalyzerActivity : Activity() {
  private val camera = TextCamera()
  /**
   * Posting on the main looper makes the timeout run on the UI thread, like the button's click.
   */
  private val timeoutHandler = Handler(Looper.getMainLooper())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The preview itself is the device's; a plain dark area stands where it shows.
    val preview = View(this).apply { setBackgroundColor(Color.DKGRAY) }
    val cancelButton = Button(this).apply {
      text = intent.getStringExtra("cancel_button_text")
      setOnClickListener { finishWith(ScanResult(ScanStatus.CANCELLED, null, null)) }
    }
    setContentView(FrameLayout(this).apply {
      addView(preview)
      addView(cancelButton, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
    })

    val analyzerType = intent.getStringExtra("analyzer_type")
    if (analyzerType != "PASSPORT_MRZ") {
      finishWith(ScanResult(ScanStatus.FAILED, null, IllegalArgumentException("Unknown analyzer type: $analyzerType")))
      return
    }
    val analyzer = MrzAnalyzer()
    // The extra is in seconds, so 30 becomes 30000 ms. When it is missing, the delay is 0 and the
    // timeout is queued at once.
    timeoutHandler.postDelayed({
      finishWith(ScanResult(ScanStatus.TIMED_OUT, null, null))
    }, intent.getIntExtra("analyzer_timeout_in_seconds", 0) * 1000L)
    camera.start { text ->
      analyzer.analyze(text)?.let { finishWith(ScanResult(ScanStatus.SUCCESS, it, null)) }
    }
  }

  private fun finishWith(result: ScanResult) {
    // Only the first result counts. Once finish has been called, later frames, clicks or the
    // timeout return here.
    if (isFinishing) return
    stopScanning()
    setResult(RESULT_OK, Intent().putExtra("analyzer_result", result))
    finish()
  }

  private fun stopScanning() {
    camera.stop()
    timeoutHandler.removeCallbacksAndMessages(null)
  }

  override fun onDestroy() {
    // Stops the camera and drops the timeout also when the activity is destroyed without a result.
    stopScanning()
    super.onDestroy()
  }
}
