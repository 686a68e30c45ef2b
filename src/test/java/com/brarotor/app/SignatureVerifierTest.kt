/*
 * Checks that the signatureVerifier module accepts a SHA256withRSA signature from a fresh 2048-bit
 * key and resolves false once the payload changes. It also checks that the module rejects with
 * EUNSPECIFIED when given another string as the public key.
 */
package com.brarotor.app

import com.brarotor.app.nativemodules.SignatureVerifier
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignatureVerifierTest {
  @Test
  fun verifiesSha256WithRsaSignatures() {
    val verifier = startApp().module<SignatureVerifier>("signatureVerifier")
    val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val payload = """{"amount":"12.50 €"}"""
    // toByteArray encodes as UTF-8, so the euro sign is signed as three bytes and the module must
    // encode the payload the same way.
    val signature = Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(payload.toByteArray()) }.sign()
    val signatureBase64 = Base64.getEncoder().encodeToString(signature)
    val publicKeyBase64 = Base64.getEncoder().encodeToString(keys.public.encoded)

    assertEquals(true, js { verifier.verify(payload, signatureBase64, publicKeyBase64, it) }.value)
    assertEquals(false, js { verifier.verify(payload.replace("12", "99"), signatureBase64, publicKeyBase64, it) }.value)
    assertEquals("EUNSPECIFIED", js { verifier.verify(payload, signatureBase64, "bm90IGEga2V5", it) }.code)
  }
}
