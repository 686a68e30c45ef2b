package p5

/**
 * How far a passport read has come, from 0.0 to 1.0, and what it is doing.
 */
data class ProgressUpdate(val progress: Double, val status: String)
