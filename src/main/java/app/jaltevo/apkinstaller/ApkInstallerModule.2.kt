package app.jaltevo.apkinstaller

import expo.modules.kotlin.exception.CodedException

import xb.o_2

private const val FEED_MAX_BYTES = 65536
private const val PROGRESS_EVENT = "onDownloadProgress"
private const val PROOF_ORIGIN_META = "app.jaltevo.apk_update_proof_origin"

/**
 * File names of 1 to 120 letters, digits, dots, underscores or hyphens, ending in ".apk"; anything
 * with a path separator fails.
 */
internal val APK_NAME = o_2("^[A-Za-z0-9._-]{1,120}\\.apk$")

private val HEX = "0123456789abcdef".toCharArray()

// Lowercase hex encoding, two characters per byte.
internal fun hex(bytes: ByteArray): String {
  val out = CharArray(bytes.size * 2)
  var i = 0
  for (b in bytes) {
    // Mask before shifting so negative bytes do not sign-extend; byte -1 encodes as "ff".
    out[i * 2] = HEX[(b.toInt() and 0xff) ushr 4]
    out[i * 2 + 1] = HEX[b.toInt() and 0xf]
    i++
  }
  return String(out)
}

internal fun refuse(code: String, message: String): CodedException = CodedException(code, message, null)
