package com.valtevio.android.data.update

import java.io.File
import java.security.MessageDigest

private const val SEGMENT_COUNT = 4

private const val SEGMENT_DOWNLOAD_THRESHOLD_BYTES = 4L * 1024L * 1024L

// Hex-encoded SHA-256 of the file contents.
private fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = input.read(buffer)
            // read returns -1 at end of stream, which ends the loop.
            if (count <= 0) {
                break
            }
            digest.update(buffer, 0, count)
        }
    }
    // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
}
