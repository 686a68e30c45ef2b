/*
 * Holds the raw files and authentication outcome of one chip read. The constructor parses DG1, DG2
 * and any DG11 at once, so unparsable bytes make construction throw.
 */
package p5

import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File

/**
 * The raw files read from a passport chip, with the authentication results. DG1, DG2 and DG11 are
 * also given parsed.
 */
class PassportData(
  val dg1Bytes: ByteArray,
  val dg2Bytes: ByteArray,
  val dg11Bytes: ByteArray?,
  val dg14Bytes: ByteArray?,
  val dg15Bytes: ByteArray?,
  val sodBytes: ByteArray,
  val activeAuthenticationResponse: ByteArray?,
  val isChipAuthenticationSucceeded: Boolean
) {
  val dg1File = DG1File(dg1Bytes.inputStream())
  val dg2File = DG2File(dg2Bytes.inputStream())
  /**
   * dg11File is null exactly when dg11Bytes is.
   */
  val dg11File = dg11Bytes?.let { DG11File(it.inputStream()) }
}
