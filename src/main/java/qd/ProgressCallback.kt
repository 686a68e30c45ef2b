/*
 * A fun interface, so a plain Kotlin lambda can serve as one.
 */
package qd

import p5.ProgressUpdate

/**
 * Receives the progress of a passport read.
 */
fun interface ProgressCallback {
  fun invoke(update: ProgressUpdate)
}
