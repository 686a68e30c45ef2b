/*
 * Runs the ePassportReader module under Robolectric, with the PassportChip shadow given a chip's
 * content by hold. read arms a read with the document number, the birth and expiry dates and a
 * base64 challenge. Its promise settles when a tech-discovered intent reaches the activity, or
 * else on cancel, destroy or timeout.
 */
package com.brarotor.app

import android.os.Looper
import com.brarotor.app.nativemodules.epassport.EPassportReader
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.jmrtd.PassportService
import org.jmrtd.lds.SecurityInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import passportchip.PassportChip

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PassportChip::class])
class EPassportReaderTest {
  private val app = startApp()
  private val reader = app.module<EPassportReader>("ePassportReader")
  private val mrz = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10"

  private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

  /**
   * The default challenge is the eight bytes 0 to 7, and the three fields match the MRZ above.
   */
  private fun read(challenge: ByteArray = ByteArray(8) { it.toByte() }) = js {
    reader.read("L898902C3", "740812", "120415", base64(challenge), it)
  }

  @Test
  fun tellsWhetherNfcIsAvailable() {
    switchNfc(false)
    assertFalse(reader.isNFCAvailable())
    // With NFC off, read rejects during the call, so the message is there without await.
    assertEquals("NFC_NOT_ENABLED", read().message)
    switchNfc(true)
    assertTrue(reader.isNFCAvailable())
  }

  @Test
  fun readsThePassportChipWithProgress() {
    val portrait = portraitJpeg(60, 80)
    val activeAuthenticationKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    PassportChip.hold(mrz, portrait, "ERIKSSON<<ANNA<MARIA", "ZENITH", activeAuthenticationKeys, SecurityInfo.ID_CA_ECDH_AES_CBC_CMAC_128)
    val progress = mutableListOf<Any>()
    app.get().reactApplicationContext.addJSEventListener { name, data -> if (name == "ePassportReaderProgress") progress.add(data) }
    reader.addListener("ePassportReaderProgress")
    switchNfc(true)
    val challenge = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
    val promise = read(challenge)
    // The ReactActivity stub passes this intent from onNewIntent to the module's listener, and
    // only then can the chip read begin.
    app.newIntent(chipDiscovered())
    // The chip read runs off the test thread, so the test waits for it.
    assertTrue(promise.await(60_000))

    val scan = promise.value as Map<*, *>
    val mrzInfo = scan["mrzInfo"] as Map<*, *>
    assertEquals(listOf("L898902C3", "ANNA MARIA", "ERIKSSON", "740812", "120415", "FEMALE", "UTO", "P"),
      listOf("documentNumber", "firstName", "lastName", "dateOfBirth", "dateOfExpiry", "gender", "nationality", "documentCode").map { mrzInfo[it] })
    val details = scan["additionalPersonalDetails"] as Map<*, *>
    assertEquals("ERIKSSON<<ANNA<MARIA", details["nameOfHolder"])
    assertEquals("ZENITH", details["placeOfBirth"])
    val rawData = scan["rawData"] as Map<*, *>
    for ((key, fid) in mapOf("dg1Base64" to PassportService.EF_DG1, "dg2Base64" to PassportService.EF_DG2, "dg11Base64" to PassportService.EF_DG11, "dg14Base64" to PassportService.EF_DG14, "dg15Base64" to PassportService.EF_DG15, "sodBase64" to PassportService.EF_SOD)) {
      assertEquals(key, base64(PassportChip.file(fid)), rawData[key])
    }
    val response = Base64.getDecoder().decode(rawData["activeAuthenticationResponseBase64"] as String)
    // The response must verify as an ISO 9796-2 SHA-1 RSA signature over the challenge given to
    // read.
    assertTrue(Signature.getInstance("SHA1withRSA/ISO9796-2", BouncyCastleProvider()).apply { initVerify(activeAuthenticationKeys.public); update(challenge) }.verify(response))
    assertEquals(true, scan["isChipAuthenticationSucceeded"])
    // The processed image is decoded as MIME base64, which allows line breaks; the raw image below
    // is compared with its newlines removed.
    val face = ImageIO.read(Base64.getMimeDecoder().decode(rawData["processedFaceImageBase64"] as String).inputStream())
    assertEquals(listOf(60, 80), listOf(face.width, face.height))
    assertEquals(base64(portrait), (rawData["androidRawFaceImageBase64"] as String).replace("\n", ""))
    assertEquals(mapOf("progress" to 1.0, "status" to "Completed"), progress.last())
    assertEquals(9, progress.size)
  }

  @Test
  fun endsTheArmedReadOnCancelOrDestroyAndRejectsASecond() {
    switchNfc(true)
    val armed = read()
    // A second read while one is armed rejects at once and leaves the first read armed.
    assertEquals("READING_IN_PROGRESS", read().code)
    assertEquals(true, js { reader.cancelRead(it) }.value)
    assertEquals("CANCELLED", armed.code)
    assertEquals(false, js { reader.cancelRead(it) }.value)
    val armedAgain = read()
    // Destroy rejects the armed read; a read made after it stays pending.
    app.pause().stop().destroy()
    assertEquals("HOST_DESTROYED", armedAgain.code)
    assertFalse(read().isSettled)
  }

  @Test
  fun aChipReadStillRunningAfterCancelLeavesTheNextReadArmed() {
    PassportChip.hold(mrz, portraitJpeg(60, 80), null, null, null, null)
    val connected = CountDownLatch(1)
    val release = CountDownLatch(1)
    // Each event blocks its emitting thread until release opens, which holds the chip read after
    // its first event; this works because the stub's emitter calls listeners on that thread.
    app.get().reactApplicationContext.addJSEventListener { _, _ -> connected.countDown(); release.await() }
    reader.addListener("ePassportReaderProgress")
    switchNfc(true)
    val cancelled = read()
    app.newIntent(chipDiscovered())
    assertTrue(connected.await(10, TimeUnit.SECONDS))
    assertEquals(true, js { reader.cancelRead(it) }.value)
    val next = read()
    release.countDown()
    // Three seconds after the old chip read resumes, the next read must still be pending, so the
    // ending old read neither settles nor disarms it.
    assertFalse(next.await(3_000))
    assertEquals("CANCELLED", cancelled.code)
  }

  @Test
  fun timesOutWithoutAChipAfterSixtySeconds() {
    switchNfc(true)
    val armed = read()
    // The paused main looper runs the timeout only as the clock moves: at 59 s the read is still
    // armed, and one more second rejects it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
    assertFalse(armed.isSettled)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals("TIMED_OUT", armed.code)
  }
}
