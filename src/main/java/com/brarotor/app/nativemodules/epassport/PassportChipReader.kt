/*
 * Reads an ICAO electronic passport chip over NFC and turns its files into values for React
 * Native. readPassport drives the session: it connects, tries PACE and falls back to BAC, reads
 * the SOD, then DG1 and DG2 and whichever of DG11, DG14 and DG15 the SOD lists, and finally runs
 * active and chip authentication, reporting progress in ninths. It returns the raw bytes in a
 * PassportData, whose parsed files readMrzInfo, readFaceImage and readPersonalDetails turn into
 * maps and base64 images. Failures of optional steps are logged and leave nulls or false, while
 * failures of the session itself propagate.
 */
package com.brarotor.app.nativemodules.epassport

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.nfc.tech.IsoDep
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import net.sf.scuba.smartcards.CardService
import nd.StreamUtils
import org.jnbis.internal.WsqDecoder
import org.jmrtd.BACKeySpec
import org.jmrtd.CardServiceProtocolException
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.ChipAuthenticationInfo
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.iso19794.FaceImageInfo
import p5.FaceImageData
import p5.PassportData
import p5.ProgressUpdate
import qd.ProgressCallback

/**
 * All members live in the companion object, so they are called on the class itself without an
 * instance.
 */
abstract class PassportChipReader {
    companion object {
        /**
         * Picks a decoder by MIME type: JPEG 2000 gives null, WSQ is decoded with jnbis into a
         * grayscale bitmap, and anything else goes to BitmapFactory.
         */
        private fun decodeImage(mimeType: String, stream: InputStream): Bitmap? {
            Log.d("SeekPassApp", "decodeImage: mimeType: $mimeType")
            // JPEG 2000 is not decoded here. The caller then gets a null decoded portrait, while
            // the raw bytes are still returned.
            if (mimeType.equals("image/jp2", ignoreCase = true) || mimeType.equals("image/jpeg2000", ignoreCase = true)) {
                Log.d("SeekPassApp", "decodeImage: JP2Decoder not implemented")
                return null
            }
            else if (mimeType.equals("image/x-wsq", ignoreCase = true)) {
                val decoder = WsqDecoder()
                val wsq = decoder.decode(StreamUtils.readAll(stream))
                // The decoder yields one byte per pixel, row by row, so pixels.size must equal
                // width times height for createBitmap below.
                val pixels = wsq.pixels
                val rgb = IntArray(pixels.size)
                // Each gray byte becomes one opaque ARGB int. For example, 0x80 gives 0xFF808080,
                // the same value in red, green and blue.
                for (i in rgb.indices) {
                    // Masking with 0xFF undoes sign extension, so the byte -128 becomes 128
                    // instead of a negative int.
                    val gray = (pixels[i].toInt() and 0x0FF)
                    // Grayscale sample to opaque ARGB
                    rgb[i] = (-0x1000000) or (gray shl 16) or (gray shl 8) or gray
                }
                // The stride equals the width because the rows are packed with no padding.
                return Bitmap.createBitmap(rgb, 0, wsq.width, wsq.width, wsq.height, Bitmap.Config.ARGB_8888)
            }

            // decodeStream returns null for data it cannot decode.
            return BitmapFactory.decodeStream(stream)
        }

        /**
         * Reads the chip's public key from DG15 and asks the chip to sign the caller's challenge.
         * The result is the chip's raw response, and this method does not check it against the
         * key. Null means DG15 was absent or unparsable or the exchange failed.
         */
        private fun activeAuthenticate(service: PassportService, challenge: ByteArray, dg15Bytes: ByteArray?): ByteArray? {
            try {
                // If dg15Bytes is null, the ByteArrayInputStream constructor throws. That is
                // caught, and the method returns null, just as it does when AA fails.
                val dg15 = DG15File(ByteArrayInputStream(dg15Bytes))
                val publicKey = dg15.getPublicKey()
                val response = service.doAA(publicKey, null, null, challenge)
                return response.response
            } catch (e: Exception) {
                Log.i("SeekPassApp", "Active authentication failed: " + e.message)
                return null;
            }
        }

        /**
         * Returns true after the first chip authentication key that completes. It returns false
         * when DG14 is null or has no such key, or when anything throws.
         */
        private fun chipAuthenticate(service: PassportService, dg14Bytes: ByteArray?): Boolean {
            try {
                val dg14 = DG14File(ByteArrayInputStream(dg14Bytes))
                // The catch sits outside the loop, so if doEACCA throws for the first CA public
                // key, the method returns false without trying any later key. A DG14 with two keys
                // whose first fails gives false.
                for (securityInfo in dg14.getSecurityInfos()) {
                    if (securityInfo is ChipAuthenticationPublicKeyInfo) {
                        service.doEACCA(
                            securityInfo.getKeyId(),
                            // The chip names its protocol in a ChipAuthenticationInfo for this key.
                            // Without one, null lets jmrtd take the 3DES protocol for the key's type.
                            dg14.getSecurityInfos().filterIsInstance<ChipAuthenticationInfo>()
                                .firstOrNull { it.getKeyId() == securityInfo.getKeyId() }?.getObjectIdentifier(),
                            securityInfo.getObjectIdentifier(),
                            securityInfo.getSubjectPublicKey()
                        )
                        return true
                    }
                }
            } catch (e: Exception) {
                Log.i("SeekPassApp", "Chip authentication failed: " + e.message)
            }

            return false
        }

        private fun bitmapToBase64(bitmap: Bitmap): String {
            val outputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            // Base64.DEFAULT inserts line breaks into the output, and the same applies to the raw
            // portrait below.
            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        }

        /**
         * If a getter throws partway through, the fields already put are kept and the partial map
         * is returned.
         */
        fun readPersonalDetails(dg11File: DG11File): ReadableMap {
            val personalInfo = WritableNativeMap();

            try {
                personalInfo.putString("nameOfHolder", dg11File.nameOfHolder);
                // DG11 gives these as lists. otherNames are joined with spaces and the place and
                // address parts with ", ", so ["A", "B"] becomes "A, B". A missing list gives a
                // null entry.
                personalInfo.putString("otherNames", dg11File.otherNames?.joinToString(" "));
                personalInfo.putString("personalNumber", dg11File.personalNumber);
                personalInfo.putString("fullDateOfBirth", dg11File.fullDateOfBirth);
                personalInfo.putString("placeOfBirth", dg11File.placeOfBirth?.joinToString(", "));
                personalInfo.putString("permanentAddress", dg11File.permanentAddress?.joinToString(", "));
                personalInfo.putString("telephone", dg11File.telephone);
                personalInfo.putString("profession", dg11File.profession);
                personalInfo.putString("title", dg11File.title);
            } catch (e: Exception) {
                Log.i("SeekPassApp", "Failed to get additional personal details: " + e.message)
            }
            return personalInfo;
        }

        /**
         * Returns the first portrait in DG2 as a PNG-encoded decode plus the raw bytes, or null
         * when DG2 holds no image or reading it throws.
         */
        fun readFaceImage(dg2File: DG2File): FaceImageData? {
            try {
                // Images from every face info are gathered, but only the first one is used.
                val imageInfos: MutableList<FaceImageInfo> = ArrayList<FaceImageInfo>()
                // Each face info holds a list of image infos, and these are flattened into one
                // list in file order.
                for (faceInfo in dg2File.getFaceInfos()) {
                    imageInfos.addAll(faceInfo.getFaceImageInfos())
                }
                if (!imageInfos.isEmpty()) {
                    Log.i("SeekPassApp", "Detected " + imageInfos.size + " face info elements. Only considering first.")
                    val imageInfo = imageInfos.first()
                    val imageLength = imageInfo.getImageLength()
                    // readFully throws EOFException if the stream holds fewer than imageLength
                    // bytes. The catch below turns that into a null result.
                    val dataInputStream = DataInputStream(imageInfo.getImageInputStream())
                    // The buffer is sized from the length DG2 declares, and decoding gets a fresh
                    // stream over exactly those bytes, so decodeImage cannot read past the
                    // portrait.
                    val buffer = ByteArray(imageLength)
                    dataInputStream.readFully(buffer, 0, imageLength)
                    val inputStream = ByteArrayInputStream(buffer, 0, imageLength)

                    // Decode bitmap
                    val mimeType = imageInfo.getMimeType()
                    // The MIME type comes from the image info's declared format. JPEG 2000
                    // portraits reach here and decode to null.
                    val bitmap = decodeImage(mimeType, inputStream)
                    val decodedPortraitBase64 = if(bitmap != null) bitmapToBase64(bitmap) else null

                    // Raw image string
                    val rawPortraitBase64: String = Base64.encodeToString(buffer, Base64.DEFAULT)

                    // Both forms are returned, so a portrait with no decoded string still arrives
                    // as raw base64.
                    return FaceImageData(decodedPortraitBase64, rawPortraitBase64);
                }
            } catch (e: Exception) {
                Log.i("SeekPassApp", "Failed to get face image: " + e.message)
            }

            return null;
        }

        /**
         * Maps DG1's MRZ fields to strings. As in readPersonalDetails, a throw midway keeps the
         * fields already put and returns the partial map.
         */
        fun readMrzInfo(dg1File: DG1File): ReadableMap {
            // This call sits outside the try, so a failure to get MRZ info propagates to the
            // caller.
            val mrzInfo = dg1File.mrzInfo;
            val mrzMap = WritableNativeMap();

            try {
                mrzMap.putString("documentNumber", mrzInfo.documentNumber)
                // Filler '<' characters become spaces, so "A<B" turns into "A B".
                mrzMap.putString("firstName", mrzInfo.secondaryIdentifier?.replace("<", " "))
                mrzMap.putString("lastName", mrzInfo.primaryIdentifier?.replace("<", " "))
                mrzMap.putString("dateOfBirth", mrzInfo.dateOfBirth)
                mrzMap.putString("dateOfExpiry", mrzInfo.dateOfExpiry)
                // gender is turned into its string form, and null stays null.
                mrzMap.putString("gender", mrzInfo.gender?.toString())
                mrzMap.putString("nationality", mrzInfo.nationality)
                mrzMap.putString("issuingState", mrzInfo.issuingState)
                mrzMap.putString("personalNumber", mrzInfo.personalNumber)
                mrzMap.putString("documentCode", mrzInfo.documentCode)
                mrzMap.putString("optionalData1", mrzInfo.optionalData1)
                mrzMap.putString("optionalData2", mrzInfo.optionalData2)
            } catch (e: Exception) {
                Log.i("SeekPassApp", "Failed to get MRZ info: " + e.message)
            }

            return mrzMap
        }

        /**
         * Failures of the connection, of BAC and of every file read propagate to the caller. Only
         * PACE and the two authentications are caught and logged.
         */
        @Throws(CardServiceProtocolException::class)
        fun readPassport(
            bacKeySpec: BACKeySpec,
            activeAuthenticationChallenge: ByteArray,
            isoDep: IsoDep,
            progressCallback: ProgressCallback
        ): PassportData {
            // The timeout is in milliseconds, so this is 10 seconds.
            val timeout = 10 * 1000
            // The timeout bounds each single command to the chip, not the whole read.
            isoDep.setTimeout(timeout);

            // Initiate connection.
            val cardService = CardService.getInstance(isoDep);
            // open connects to the tag, and the progress update follows only once it has
            // succeeded.
            cardService.open();
            // The progress values are ninths, e.g. 1/9.0 ≈ 0.111. The 9.0 keeps the division in
            // floating point, since 1 / 9 would give 0.
            progressCallback.invoke(ProgressUpdate(1 / 9.0, "NFC connected"));

            // Create the passport service.
            val passportService = PassportService(
                cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.DEFAULT_MAX_BLOCKSIZE, false, false
            );

            passportService.open();
            progressCallback.invoke(ProgressUpdate(2 / 9.0, "Authenticating"));

            var paceSucceeded = false;
            try {
                // EF.CardAccess is read before the applet is selected, since it sits outside the
                // passport applet. A chip without it throws here, and PACE is skipped.
                val cardAccessFile = CardAccessFile(
                    passportService.getInputStream(
                        PassportService.EF_CARD_ACCESS,
                        passportService.maxTranceiveLength
                    )
                );

                val securityInfoCollection = cardAccessFile.securityInfos;
                // Only the first PACEInfo is tried. If there is none, or PACE throws,
                // paceSucceeded stays false and the BAC path below runs.
                val paceInfo = securityInfoCollection.filterIsInstance<PACEInfo>().firstOrNull();
                if(paceInfo != null) {
                    // PACE uses the same key spec that BAC would, so the caller's MRZ-derived key
                    // serves both paths.
                    passportService.doPACE(
                        bacKeySpec,
                        paceInfo.getObjectIdentifier(),
                        PACEInfo.toParameterSpec(paceInfo.getParameterId()),
                        null
                    )

                    paceSucceeded = true;
                }
            } catch (e: Exception) {
                Log.i("SeekPassApp", "PACE failed: " + e.message)
            }

            // Select the passport applet.
            passportService.sendSelectApplet(paceSucceeded);
            if (!paceSucceeded) {
                try {
                    // This read is only a probe and the stream is discarded. If it throws, the
                    // chip is assumed to need BAC with the same key spec, and any BAC failure
                    // propagates to the caller.
                    passportService.getInputStream(
                        PassportService.EF_COM,
                        passportService.getMaxTranceiveLength()
                    );
                } catch (e: Exception) {
                    Log.i("SeekPassApp", "Failed to read EF_COM: " + e.message)
                    passportService.doBAC(bacKeySpec)
                }
            }

            progressCallback.invoke(ProgressUpdate(3 / 9.0, "Reading SOD"));

            // Read raw SOD
            val sodIn = passportService.getInputStream(
                PassportService.EF_SOD,
                passportService.getMaxTranceiveLength()
            )

            // The raw SOD is kept for PassportData and parsed separately, so the bytes returned
            // are exactly what the chip sent.
            val sodBytes = StreamUtils.readAll(sodIn)

            // Parse SOD and collect all available datagroup numbers
            val sod = SODFile(ByteArrayInputStream(sodBytes))
            // These keys are the data group numbers listed in the SOD. They decide which optional
            // groups get read below.
            val dataGroupHashes = sod.dataGroupHashes.keys;
            Log.i("SeekPassApp", "Available datagroups: " + dataGroupHashes)

            // DG1 and DG2 are read without consulting the SOD, so a chip lacking either makes the
            // whole read throw here.
            progressCallback.invoke(ProgressUpdate(4 / 9.0, "Reading DG1"));

            // Always read DG1
            val dg1In = passportService.getInputStream(
                PassportService.EF_DG1,
                passportService.getMaxTranceiveLength()
            )
            // Every file is read fully into memory before any parsing.
            val dg1Bytes = StreamUtils.readAll(dg1In)

            progressCallback.invoke(ProgressUpdate(5 / 9.0, "Reading DG2"));

            // Always read DG2
            val dg2In = passportService.getInputStream(
                PassportService.EF_DG2,
                passportService.getMaxTranceiveLength()
            )
            val dg2Bytes = StreamUtils.readAll(dg2In)

            // Try to read DG11
            progressCallback.invoke(ProgressUpdate(6 / 9.0, "Reading DG11"));
            var dg11Bytes: ByteArray? = null;
            // The keys of the SOD hash map are data group numbers, so an optional group is read
            // only when the SOD lists it. Otherwise its bytes stay null.
            if (dataGroupHashes.contains(11)) {
                val dg11In = passportService.getInputStream(
                    PassportService.EF_DG11,
                    passportService.getMaxTranceiveLength()
                )
                dg11Bytes = StreamUtils.readAll(dg11In)
            } else {
                Log.i("SeekPassApp", "DG11 not available in passport")
            }

            // Try to read DG14
            progressCallback.invoke(ProgressUpdate(7 / 9.0, "Reading DG14"));
            // DG14 is what chipAuthenticate needs. When it stays null, chip authentication reports
            // false.
            var dg14Bytes: ByteArray? = null;
            if (dataGroupHashes.contains(14)) {
                val dg14In = passportService.getInputStream(
                    PassportService.EF_DG14,
                    passportService.getMaxTranceiveLength()
                )
                dg14Bytes = StreamUtils.readAll(dg14In)
            } else {
                Log.i("SeekPassApp", "DG14 not available in passport")
            }

            // Try to read DG15
            progressCallback.invoke(ProgressUpdate(8 / 9.0, "Reading DG15"));
            // DG15 feeds activeAuthenticate. When it stays null, that step returns null.
            var dg15Bytes: ByteArray? = null;
            if (dataGroupHashes.contains(15)) {
                val dg15In = passportService.getInputStream(
                    PassportService.EF_DG15,
                    passportService.getMaxTranceiveLength()
                )
                dg15Bytes = StreamUtils.readAll(dg15In)
            } else {
                Log.i("SeekPassApp", "DG15 not available in passport")
            }

            // Completed is sent before the authentication steps, which report no progress of their
            // own.
            progressCallback.invoke(ProgressUpdate(9 / 9.0, "Completed"));

            // Active authentication
            val activeAuthenticationSignature = activeAuthenticate(
                passportService,
                activeAuthenticationChallenge,
                dg15Bytes
            )

            // Chip authentication
            val chipAuthenticationSucceeded = chipAuthenticate(passportService, dg14Bytes);

            // PassportData parses DG1, DG2 and DG11 in its constructor, so a file jmrtd cannot
            // parse throws from here, before the services are closed.
            val passportData = PassportData(
                dg1Bytes,
                dg2Bytes,
                dg11Bytes,
                dg14Bytes,
                dg15Bytes,
                sodBytes,
                activeAuthenticationSignature,
                chipAuthenticationSucceeded
            )

            // Close failures are only logged. An exception earlier in readPassport propagates
            // without reaching this block.
            try {
                // The passport service is closed before the card service it was built on.
                passportService.close();
                cardService.close();
            } catch (e: Exception) {
                Log.i("SeekPassApp", "Failed to close passport/card services: " + e.message)
            }

            return passportData;
        }
    }
}
