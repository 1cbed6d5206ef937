package net.weldevo.android

import java.io.InputStream
import java.security.MessageDigest

object Crypto {
    /** SHA-256 of [data], rendered by [toHex]. */
    fun sha256Hex(data: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(data)
        return d.toHex()
    }

    /** SHA-256 of a stream, rendered by [toHex]. The stream is closed afterwards. */
    fun sha256StreamHex(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(65536)
        input.use { stream ->
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().toHex()
    }

    private fun ByteArray.toHex(): String {
        val sb = StringBuilder(size * 2)
        for (b in this) sb.append(String.format("%02x", b))
        return sb.toString()
    }
}
