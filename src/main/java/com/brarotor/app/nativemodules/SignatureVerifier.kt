/*
 * Checks an RSA signature over SHA-256 for JS. The public key and the signature both arrive
 * Base64-encoded. The key is decoded as X.509 SubjectPublicKeyInfo DER, and the payload string's
 * bytes are checked against the signature. A mismatch resolves false, while malformed input
 * rejects.
 */
package com.brarotor.app.nativemodules

import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

class SignatureVerifier(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "signatureVerifier"
  }

  @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
  private fun getPublicKeyFromBase64(base64PublicKey: String): PublicKey {
    // The key must be the Base64 of the DER bytes. Bad Base64 throws IllegalArgumentException, and
    // bytes that are not an X.509 RSA key throw InvalidKeySpecException. Both reach the reject in
    // verify.
    val publicBytes: ByteArray = Base64.decode(base64PublicKey, Base64.DEFAULT)
    val keySpec = X509EncodedKeySpec(publicBytes)
    val keyFactory = KeyFactory.getInstance("RSA")
    return keyFactory.generatePublic(keySpec)
  }

  @ReactMethod
  fun verify(payload: String, signedPayload: String, base64PublicKey: String, promise: Promise) {
    try {
      // SHA256withRSA is the algorithm to verify signatures that were made from SHA256 digest with RSA encryption
      val sig = Signature.getInstance("SHA256withRSA")
      sig.initVerify(getPublicKeyFromBase64(base64PublicKey))
      // Kotlin's toByteArray uses UTF-8, so the signer must have signed exactly the UTF-8 bytes of
      // this string.
      sig.update(payload.toByteArray())
      val digitalSignature = Base64.decode(signedPayload, Base64.DEFAULT)
      // A well-formed signature that does not match resolves false. A signature that cannot be
      // parsed throws instead and is rejected.
      promise.resolve(sig.verify(digitalSignature))
    } catch (e: Exception) {
      Log.d("SeekPassApp", "Error verifying digital signature: " + e.message)
      promise.reject(e)
    }
  }

}
