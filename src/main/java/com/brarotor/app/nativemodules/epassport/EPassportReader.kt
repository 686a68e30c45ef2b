/*
 * Reads an ePassport chip over NFC for JavaScript as a React Native module. Calling read only arms
 * the module: it stores the BAC key and the active-authentication challenge, keeps the promise,
 * and starts a 60-second timeout. Foreground dispatch then routes IsoDep tag intents to
 * onNewIntent. onNewIntent runs PassportChipReader on a background coroutine, emits progress
 * events, and resolves the kept promise with the MRZ data, optional personal details and
 * Base64-encoded data groups. Cancel, timeout, host destruction and completion each settle the
 * promise and call resetState. The isReading flag, together with the identity of readerPromise,
 * decides which of them still owns the read.
 */
package com.brarotor.app.nativemodules.epassport

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jmrtd.BACKey
import org.jmrtd.BACKeySpec
import org.spongycastle.jce.provider.BouncyCastleProvider
import p5.ProgressUpdate
import java.security.Security

class EPassportReader(reactApplicationContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactApplicationContext),
  ActivityEventListener,
  LifecycleEventListener,
  CoroutineScope by MainScope() {

  private var nfcAdapter: NfcAdapter? = null
  private var readerPromise: Promise? = null
  private var bacKey: BACKeySpec? = null
  private var activeAuthenticationChallenge: ByteArray? = null
  private var isReading = false
  private var isProgressReported = false

  private var pendingIntent: PendingIntent? = null
  private var intentFilters: Array<IntentFilter>? = null
  /**
   * Holds one empty tech list until initNfcListener replaces it with the IsoDep class name.
   */
  private var techLists: Array<Array<String>>? = arrayOf(emptyArray<String>())

  private val timeoutHandler = Handler(Looper.getMainLooper())
  /**
   * Only subscriptions to ePassportReaderProgress increase this count, while removeListeners
   * subtracts whatever count it is given. emitProgress skips emitting when the count is zero.
   */
  private var progressListenerCount = 0

  override fun getName(): String = "ePassportReader"

  @ReactMethod
  fun addListener(eventName: String) {
    if (eventName == "ePassportReaderProgress") progressListenerCount++
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    progressListenerCount -= count
  }

  init {
    // Registering here is what lets onHostResume, onHostPause, onHostDestroy and onNewIntent reach
    // this module.
    reactApplicationContext.addLifecycleEventListener(this)
    reactApplicationContext.addActivityEventListener(this)
  }

  private fun initNfcListener() {
    // Setup happens once. Later reads reuse the stored adapter, pending intent, filters and tech
    // lists.
    if (nfcAdapter != null) return

    nfcAdapter = NfcAdapter.getDefaultAdapter(reactApplicationContext)
    if (nfcAdapter == null) {
      throw Exception("NFC_NOT_SUPPORTED")
    }
    if (nfcAdapter?.isEnabled != true) {
      // Cleared so a later read sets up the listener once NFC is enabled.
      nfcAdapter = null
      throw Exception("NFC_NOT_ENABLED")
    }

    val activity = currentActivity
    // An intent for the current activity class with SINGLE_TOP delivers the discovered tag to the
    // running activity as a new intent, which reaches onNewIntent.
    val intent = Intent(activity?.applicationContext, activity?.javaClass)
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // The pending intent is mutable so the system can attach the tag extras when it dispatches.
    pendingIntent = PendingIntent.getActivity(
      activity?.applicationContext,
      0,
      intent,
      PendingIntent.FLAG_MUTABLE
    )

    // Only tags that offer the IsoDep technology are dispatched.
    techLists = arrayOf(arrayOf(IsoDep::class.java.name))
    intentFilters = arrayOf(IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED))

    nfcAdapter?.enableForegroundDispatch(currentActivity, pendingIntent, intentFilters, techLists)
  }

  private fun initTimeout() {
    timeoutHandler.postDelayed({
      // Fires only if no progress has arrived within 60000 ms. emitProgress removes this callback
      // on the first update, so a slow read that keeps reporting progress never times out.
      if (isReading && !isProgressReported) {
        readerPromise?.reject("TIMED_OUT", "Timed out")
        cancelRunningCoroutine()
        isReading = false
        resetState()
      }
    }, 60000)
  }

  private fun resetState() {
    timeoutHandler.removeCallbacksAndMessages(null)
    readerPromise = null
    bacKey = null
    activeAuthenticationChallenge = null
    isProgressReported = false
    // Removes the Spongy Castle provider, registered as SC, that read inserts at the start of
    // every call.
    Security.removeProvider("SC")
  }

  private fun emitProgress(reader: EPassportReader, progress: ProgressUpdate) {
    try {
      // The timeout is cleared before the listener check, so progress from the chip stops the
      // timeout even when no JS subscriber exists.
      reader.timeoutHandler.removeCallbacksAndMessages(null)
      reader.isProgressReported = true

      // Only emit when JS has subscribed to progress events.
      if (reader.progressListenerCount == 0) return

      val params = WritableNativeMap().apply {
        putDouble("progress", progress.progress)
        putString("status", progress.status)
      }
      reader.reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("ePassportReaderProgress", params)
    } catch (e: Exception) {
      Log.e("IdWallet", "Error while emitting ePassport progress", e)
    }
  }

  private fun cancelRunningCoroutine() {
    // Cancels the MainScope that this class delegates CoroutineScope to.
    cancel()
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isNFCAvailable(): Boolean {
    return try {
      // Checks afresh on every call, without touching the cached nfcAdapter. Returns false when
      // NFC is missing or off, or when the check throws.
      val adapter = NfcAdapter.getDefaultAdapter(reactApplicationContext)
      adapter?.isEnabled == true
    } catch (e: Exception) {
      Log.e("IdWallet", "Error while checking NFC availability", e)
      false
    }
  }

  @ReactMethod
  fun read(
    documentNumber: String,
    dateOfBirth: String,
    dateOfExpiry: String,
    activeAuthenticationChallengeBase64: String,
    promise: Promise
  ) {
    try {
      // Inserted at position 1 on every read. resetState removes it again.
      Security.insertProviderAt(BouncyCastleProvider(), 1)

      // May throw NFC_NOT_SUPPORTED or NFC_NOT_ENABLED, which the catch turns into a rejection of
      // this promise.
      initNfcListener()

      // Checked after the NFC setup. A second read while one is armed is rejected, and the first
      // promise stays in place.
      if (isReading) {
        promise.reject("READING_IN_PROGRESS", "Reading in progress")
        return
      }

      // Clears any timeout left over from an earlier read before a new one is scheduled.
      timeoutHandler.removeCallbacksAndMessages(null)

      bacKey = BACKey(documentNumber, dateOfBirth, dateOfExpiry)
      activeAuthenticationChallenge =
        Base64.decode(activeAuthenticationChallengeBase64, Base64.NO_WRAP)
      readerPromise = promise
      // Nothing talks to the chip yet. The actual read starts only when a tag intent reaches
      // onNewIntent while this flag is set.
      isReading = true

      initTimeout()
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun cancelRead(promise: Promise) {
    try {
      if (!isReading) {
        // Resolves false when no read is armed. Resolves true after the armed read has been
        // rejected with CANCELLED.
        promise.resolve(false)
        return
      }

      cancelRunningCoroutine()
      isReading = false
      // Rejected before resetState clears readerPromise, which also makes any coroutine still
      // running for it stop settling or resetting.
      readerPromise?.reject("CANCELLED", "Cancelled")
      resetState()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  override fun onHostResume() {
    // Re-enables dispatch when the host resumes. Does nothing until initNfcListener has stored an
    // adapter.
    nfcAdapter?.enableForegroundDispatch(
      currentActivity, pendingIntent,
      intentFilters,
      techLists
    )
  }

  override fun onHostPause() {
    // Foreground dispatch is dropped while the host is paused and restored in onHostResume.
    nfcAdapter?.disableForegroundDispatch(currentActivity)
  }

  override fun onNewIntent(intent: Intent?) {
    Log.d("IdWallet", "Received a NFC ${intent?.action} intent")
    // Ignores intents that are not TECH_DISCOVERED, as well as null intents.
    if (intent == null || intent.action != NfcAdapter.ACTION_TECH_DISCOVERED) return

    if (readerPromise == null || !isReading) {
      Log.i("IdWallet", "Received a NFC ${intent.action} intent but no readerPromise was set or reading is not in progress")
      return
    }

    // On API 34 and above the typed getParcelable overload is used, and on older versions the
    // deprecated one.
    val tag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      intent.extras?.getParcelable(NfcAdapter.EXTRA_TAG, Tag::class.java)
    } else {
      @Suppress("DEPRECATION")
      intent.extras?.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)
    }

    if (tag == null) {
      Log.i("IdWallet", "Received a NFC ${intent.action} intent but no tag was found")
      return
    }

    val techs = tag.techList
    if (!techs.contains(IsoDep::class.java.name)) {
      Log.i("IdWallet", "Received a NFC ${intent.action} intent but no IsoDep tag was found")
      return
    }

    // read sets bacKey and activeAuthenticationChallenge together, so passing this check is what
    // the non-null assertions below rely on.
    if (bacKey == null) {
      Log.i("IdWallet", "Received a NFC ${intent.action} intent but no BAC key was found")
      return
    }

    // Reads the chip off the UI thread. A cancelled or timed-out read may still be running when the
    // next read is armed, so each read reports, settles and resets only while its promise is current.
    val promise = readerPromise
    GlobalScope.launch {
      try {
        val passport = PassportChipReader.readPassport(
          bacKey!!,
          activeAuthenticationChallenge!!,
          IsoDep.get(tag)
        ) { progress -> if (readerPromise === promise) emitProgress(this@EPassportReader, progress) }

        // The MRZ comes from DG1 and the face from DG2. DG11 is optional, so
        // additionalPersonalDetails stays null when the passport has none.
        val mrzInfo = PassportChipReader.readMrzInfo(passport.dg1File)
        val additionalPersonalDetails =
          passport.dg11File?.let { PassportChipReader.readPersonalDetails(it) }
        val faceInfo = PassportChipReader.readFaceImage(passport.dg2File)

        val dgMap = WritableNativeMap().apply {
          putString("dg1Base64", Base64.encodeToString(passport.dg1Bytes, Base64.NO_WRAP))
          putString("dg2Base64", Base64.encodeToString(passport.dg2Bytes, Base64.NO_WRAP))
          // DG11, DG14, DG15 and the active-authentication response are optional, and each key is
          // added only when its bytes are present.
          passport.dg11Bytes?.let {
            putString("dg11Base64", Base64.encodeToString(it, Base64.NO_WRAP))
          }
          passport.dg14Bytes?.let {
            putString("dg14Base64", Base64.encodeToString(it, Base64.NO_WRAP))
          }
          passport.dg15Bytes?.let {
            putString("dg15Base64", Base64.encodeToString(it, Base64.NO_WRAP))
          }
          putString("sodBase64", Base64.encodeToString(passport.sodBytes, Base64.NO_WRAP))
          passport.activeAuthenticationResponse?.let {
            putString("activeAuthenticationResponseBase64",
              Base64.encodeToString(it, Base64.NO_WRAP))
          }
          // Both face strings become null entries when faceInfo is null.
          putString("processedFaceImageBase64", faceInfo?.processedFaceImageBase64)
          putString("androidRawFaceImageBase64", faceInfo?.androidRawFaceImageBase64)
        }

        val scan = WritableNativeMap().apply {
          // Version number of this result shape as sent to JS.
          putInt("resultTypeVersion", 1)
          putBoolean("isChipAuthenticationSucceeded", passport.isChipAuthenticationSucceeded)
          putMap("mrzInfo", mrzInfo)
          putMap("additionalPersonalDetails", additionalPersonalDetails)
          putMap("rawData", dgMap)
        }

        // If the read was cancelled in the meantime, readerPromise no longer holds this read's
        // promise and nothing is settled a second time.
        if (readerPromise === promise) readerPromise?.resolve(scan)
      } catch (e: Exception) {
        if (readerPromise === promise) readerPromise?.reject(e)
      } finally {
        // Only the read that still owns the current promise clears the shared state, so a stale
        // read cannot reset a newer one.
        if (readerPromise === promise) {
          resetState()
          isReading = false
        }
      }
    }
  }

  override fun onHostDestroy() {
    // Any armed read is rejected with HOST_DESTROYED before the state is cleared.
    cancelRunningCoroutine()
    isReading = false
    readerPromise?.reject("HOST_DESTROYED", "Host destroyed")
    resetState()
  }

  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    // No-op for this module.
  }
}
