/*
 * Reads the signature table into a map, using the copy in the app's files directory when it exists
 * and the bundled asset of the same name otherwise.
 */
package net.weldevo.android

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

object SigDb {
    fun dbFile(ctx: Context): File = File(ctx.filesDir, "signatures.db")

    /** Returns 64-char hex hash (lowercase) -> threat name. */
    fun load(ctx: Context): Map<String, String> {
        val f = dbFile(ctx)
        // The stored file always wins over the asset; opening a missing asset throws instead of
        // returning an empty map.
        val input: InputStream = if (f.exists()) FileInputStream(f)
        else ctx.assets.open("signatures.db")
        val map = mutableMapOf<String, String>()
        input.bufferedReader().useLines { lines ->
            for (raw in lines) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                // A limit of 2 splits only at the first whitespace run, so spaces inside the
                // threat name survive: a 64-hex key followed by "Trojan X" stores "Trojan X".
                val parts = line.split(Regex("\\s+"), limit = 2)
                if (parts.size == 2 && parts[0].length == 64 && parts[0].all {
                        it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F'
                    }) {
                    // A repeated hash overwrites the earlier name.
                    map[parts[0].lowercase()] = parts[1].trim()
                }
            }
        }
        return map
    }
}
