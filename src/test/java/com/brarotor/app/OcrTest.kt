/*
 * Tests the ocr module's passport MRZ scan through the camera activity it starts. scan sets the
 * text TextCamera reports and calls scanPassportMrz. It then builds CameraAnalyzerActivity from
 * the intent the app started for a result, lets the test act on that screen and hands the camera's
 * result back, so the promise settles only through the activity result.
 */
package com.brarotor.app

import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import camera.TextCamera
import com.brarotor.app.nativemodules.Ocr
import com.brarotor.app.vision.CameraAnalyzerActivity
import com.facebook.react.bridge.PromiseImpl
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OcrTest {
  private val app = startApp()
  private val ocr = app.module<Ocr>("ocr")

  /** Scans with the given document held before the camera; the user acts on the camera screen. */
  private fun scan(document: String, user: (CameraAnalyzerActivity) -> Unit = {}): PromiseImpl {
    TextCamera.heldDocument = document
    // The tests bear out 10 as a ten-second timeout and Cancel as the cancel button's label.
    val promise = js { ocr.scanPassportMrz(10, "Cancel", it) }
    val started = shadowOf(app.get()).nextStartedActivityForResult
    val camera = Robolectric.buildActivity(CameraAnalyzerActivity::class.java, started.intent).setup().get()
    user(camera)
    shadowOf(Looper.getMainLooper()).idle()
    // Only the result handed back below may settle the promise.
    assertFalse(promise.isSettled)
    shadowOf(app.get()).receiveResult(started.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
    return promise
  }

  @Test
  fun readsThePassportHeldBeforeTheCamera() {
    // A heading line and a space inside the first zone line still give the full result.
    val passport = scan("REPUBLIC OF UTOPIA\nP<UTO ERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159<<<<<<<<<<<<<<<8\n")
    assertEquals(
      mapOf(
        "resultTypeVersion" to 1, "documentNumber" to "L898902C3", "dateOfBirth" to "740812", "dateOfExpiry" to "120415",
        "firstName" to "ANNA MARIA", "lastName" to "ERIKSSON", "gender" to "F", "nationality" to "UTO", "issuingState" to "UTO", "documentCode" to "P"
      ),
      passport.value
    )
  }

  @Test
  fun rejectsWhenTheUserCancels() {
    val promise = scan("") { camera ->
      val button = (camera.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as Button
      assertEquals("Cancel", button.text)
      button.performClick()
    }
    assertEquals("CANCELLED", promise.code)
  }

  @Test
  fun acceptsNoZoneWithAWrongCheckDigitAndTimesOut() {
    // The birth date's check digit is 3 here, where the good read has 2, so no frame is accepted
    // and the ten seconds run out.
    val promise = scan("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408123F1204159ZE184226B<<<<<10") {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    }
    assertEquals("TIMED_OUT", promise.code)
  }

  @Test
  fun rejectsASecondScanWhileOneIsPending() {
    js { ocr.scanPassportMrz(10, "Cancel", it) }
    // The first scan stays pending, so the second rejects at once.
    assertEquals("PASSPORT_MRZ_IN_PROGRESS", js { ocr.scanPassportMrz(10, "Cancel", it) }.code)
  }
}
