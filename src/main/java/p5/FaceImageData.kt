package p5

/**
 * The portrait as a base64 PNG (null when it could not be decoded) and as the chip's raw image bytes.
 */
data class FaceImageData(val processedFaceImageBase64: String?, val androidRawFaceImageBase64: String)
