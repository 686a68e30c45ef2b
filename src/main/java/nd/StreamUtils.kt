/*
 * Loads a whole stream into memory, reading until its end.
 */
package nd

import java.io.InputStream

object StreamUtils {
  /**
   * Reads the stream to its end and returns every byte of it.
   */
  fun readAll(stream: InputStream): ByteArray {
    return stream.readBytes()
  }
}
