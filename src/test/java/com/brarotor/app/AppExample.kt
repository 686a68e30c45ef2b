/*
 * Drives the whole app under Robolectric: it installs a Play Store referrer, launches MainActivity
 * and calls native modules through the React context as JavaScript would, printing each promise's
 * outcome. The MRZ scan runs by building CameraAnalyzerActivity from the intent MainActivity
 * started and feeding its result back. The passport read runs by holding a shadowed chip and then
 * sending MainActivity a new intent.
 */
package com.brarotor.app

import android.app.NotificationManager
import android.os.Looper
import camera.TextCamera
import com.brarotor.app.nativemodules.NotificationHelper
import com.brarotor.app.nativemodules.Ocr
import com.brarotor.app.nativemodules.PerformanceTracer.PerformanceTracer
import com.brarotor.app.nativemodules.PlayStoreReferrer
import com.brarotor.app.nativemodules.epassport.EPassportReader
import com.brarotor.app.vision.CameraAnalyzerActivity
import java.security.KeyPairGenerator
import org.jmrtd.lds.SecurityInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import passportchip.PassportChip
import playstore.PlayStore

/**
 * The app as its user meets it: Android launches MainActivity, then JS calls modules by their names
 * and this prints what each promise settles with. The user holds up the ICAO 9303 specimen passport,
 * to the camera and then to the phone's NFC reader.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PassportChip::class])
class AppExample {
  /**
   * The second line carries document number L898902C3, birth date 740812 and expiry 120415, the
   * values passed to read below. The first line starts with P, as analyze requires.
   */
  private val mrz = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10"

  @Test
  fun run() {
    val application = RuntimeEnvironment.getApplication()
    PlayStore.install(application, PlayStore.Install("utm_source=example", "1.0", 1_765_000_000L, 1_765_000_060L, 1_765_000_001L, 1_765_000_061L, false))
    // setup runs the activity from onCreate through onResume, so this first MainActivity marks a
    // cold start.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    val context = main.get().reactApplicationContext
    val mainLooper = shadowOf(Looper.getMainLooper())
    // Long base64 values (files, images) are shown by their length.
    fun show(call: String, promise: Any?) = println("$call -> " + "$promise".replace(Regex("(?<==)[A-Za-z0-9+/\n]{100,}=*")) { "<${it.value.length} base64 chars>" })

    show("nativePerformanceTracer.getStartupTimesOnce", js { (context.getNativeModule("nativePerformanceTracer") as PerformanceTracer).getStartupTimesOnce(it) })

    val notifications = context.getNativeModule("notificationHelper") as NotificationHelper
    show("notificationHelper.createAndroidNotificationChannel", js { notifications.createAndroidNotificationChannel("news", "News", "Daily news", NotificationManager.IMPORTANCE_DEFAULT, it) })
    show("notificationHelper.getAndroidNotificationChannels", js { notifications.getAndroidNotificationChannels(it) })

    // idle runs queued main-looper work before the promise is shown.
    show("playStoreReferrer.getReferrerDetails", js { (context.getNativeModule("playStoreReferrer") as PlayStoreReferrer).getReferrerDetails(it); mainLooper.idle() })

    TextCamera.heldDocument = mrz
    val scan = js { (context.getNativeModule("ocr") as Ocr).scanPassportMrz(30, "Cancel", it) }
    val cameraIntent = shadowOf(main.get()).nextStartedActivityForResult
    val camera = Robolectric.buildActivity(CameraAnalyzerActivity::class.java, cameraIntent.intent).setup().get()
    // Idling runs anything the scan has queued on the main looper before its result is collected.
    mainLooper.idle()
    // The scan activity's result code and intent are handed back to MainActivity as the result of
    // the request it started.
    shadowOf(main.get()).receiveResult(cameraIntent.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
    show("ocr.scanPassportMrz", scan)

    val passportReader = context.getNativeModule("ePassportReader") as EPassportReader
    switchNfc(true)
    show("ePassportReader.isNFCAvailable", passportReader.isNFCAvailable())
    PassportChip.hold(mrz, portraitJpeg(30, 40), "ERIKSSON<<ANNA<MARIA", "ZENITH", KeyPairGenerator.getInstance("RSA").generateKeyPair(), SecurityInfo.ID_CA_ECDH_AES_CBC_CMAC_128)
    context.addJSEventListener { name, data -> println("  event $name $data") }
    passportReader.addListener("ePassportReaderProgress")
    val read = js { passportReader.read("L898902C3", "740812", "120415", "AQIDBAUGBwg=", it) }
    main.newIntent(chipDiscovered())
    // The read's promise is awaited for up to 60000 ms after the new intent reaches MainActivity.
    read.await(60_000)
    show("ePassportReader.read", read)
  }
}
