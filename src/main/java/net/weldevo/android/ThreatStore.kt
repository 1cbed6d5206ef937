package net.weldevo.android

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Records detected (and optionally quarantined) threats so they can be shown
 * in the Quarantine management screen.
 *
 * kind = "file" entries have a copy in app-private quarantine storage
 * (see [ThreatStore.quarantineCopy]); other kinds only keep the record.
 *
 * The adapter tests kind against "file" and "apk".
 */
data class ThreatItem(
    val id: String,
    val threat: String,
    val displayName: String,
    val originalPath: String,
    val quarantinedAt: Long,
    val quarantined: Boolean,
    val kind: String,
    val contentUri: String? = null,
    val packageName: String? = null,
    val storedName: String? = null,
    val safParentUri: String? = null
)

/**
 * Keeps threat records as one JSON array in threats.json, beside the quarantined copies in
 * app-private storage. Every add or remove reads the whole file and rewrites it.
 */
class ThreatStore(ctx: Context) {
    private val appCtx = ctx.applicationContext
    val dir: File = File(appCtx.filesDir, "quarantine").apply { mkdirs() }
    private val meta = File(dir, "threats.json")

    fun list(): MutableList<ThreatItem> {
        val out = mutableListOf<ThreatItem>()
        // No metadata file yet means no threats have been recorded, so the result is an empty
        // list.
        if (!meta.exists()) return out
        try {
            val arr = JSONArray(meta.readText())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Blank strings are read back as null, matching save(), which writes null fields
                // as "".
                out.add(
                    ThreatItem(
                        id = o.optString("id"),
                        threat = o.optString("threat"),
                        displayName = o.optString("display_name"),
                        originalPath = o.optString("original_path"),
                        quarantinedAt = o.optLong("quarantined_at"),
                        quarantined = o.optBoolean("quarantined"),
                        kind = o.optString("kind"),
                        contentUri = o.optString("content_uri").ifBlank { null },
                        packageName = o.optString("package_name").ifBlank { null },
                        storedName = o.optString("stored_name").ifBlank { null },
                        safParentUri = o.optString("saf_parent_uri").ifBlank { null }
                    )
                )
            }
        } catch (_: Exception) {
            // An unreadable file is kept aside, so the next save does not overwrite its records.
            meta.renameTo(File(dir, "threats.json.bad"))
        }
        // Newest first; callers show entries in this order.
        out.sortByDescending { it.quarantinedAt }
        return out
    }

    fun add(item: ThreatItem) {
        val all = list()
        all.add(item)
        save(all)
    }

    fun remove(id: String) {
        save(list().filterNot { it.id == id })
    }

    fun contains(originalPath: String, threat: String): Boolean =
        list().any { it.originalPath == originalPath && it.threat == threat }

    private fun save(items: List<ThreatItem>) {
        val arr = JSONArray()
        for (it in items) {
            arr.put(
                JSONObject().apply {
                    put("id", it.id)
                    put("threat", it.threat)
                    put("display_name", it.displayName)
                    put("original_path", it.originalPath)
                    put("quarantined_at", it.quarantinedAt)
                    put("quarantined", it.quarantined)
                    put("kind", it.kind)
                    // Nullable fields are stored as "" rather than omitted, and list() turns blank
                    // back into null.
                    put("content_uri", it.contentUri ?: "")
                    put("package_name", it.packageName ?: "")
                    put("stored_name", it.storedName ?: "")
                    put("saf_parent_uri", it.safParentUri ?: "")
                }
            )
        }
        try {
            // A failed write is swallowed, so that add or remove is lost without any error. The
            // file is written beside and renamed over, so it is never left partly written.
            val tmp = File(dir, "threats.json.tmp")
            tmp.writeText(arr.toString())
            tmp.renameTo(meta)
        } catch (_: Exception) {
        }
    }

    /** Copy a file's content into quarantine storage. Returns the stored File or null. */
    fun quarantineCopy(displayName: String, open: () -> InputStream): File? {
        // Anything outside [A-Za-z0-9._-] becomes "_", so "my scan (1).pdf" becomes
        // "my_scan__1_.pdf". takeLast keeps the tail, so the extension survives, and an empty name
        // becomes "file".
        val safe = displayName.replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(80).ifBlank { "file" }
        // The random UUID prefix keeps copies of files with the same name from overwriting each
        // other.
        val target = File(dir, "${UUID.randomUUID()}__$safe")
        return try {
            open().use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            }
            target
        } catch (_: Exception) {
            // Removes a partial copy so a failed quarantine leaves no stray file behind.
            target.delete()
            null
        }
    }

    /**
     * Restore a quarantined file back to its original location.
     * Returns true on success. Requires that the original location is now
     * writable (e.g., the user re-granted SAF read/write access to it).
     */
    fun restore(item: ThreatItem): Boolean {
        // Only "file" entries have a stored copy that can be put back.
        if (item.kind != "file" || item.storedName.isNullOrBlank()) return false
        val src = File(dir, item.storedName)
        if (!src.exists()) return false

        // Re-create under the originally granted folder, if we have write access.
        if (!item.safParentUri.isNullOrBlank()) return restoreSaf(item, src)

        return try {
            val dest = File(item.originalPath)
            dest.parentFile?.mkdirs()
            // If something already exists at the destination, the method returns false and the
            // quarantined copy is kept.
            if (dest.exists()) return false // don't clobber an existing file
            // renameTo returns false when it cannot move the file directly, for example between
            // app storage and another mount. The copy then stays in quarantine.
            val ok = src.renameTo(dest)
            // The record is dropped only after the file has actually moved.
            if (ok) remove(item.id)
            ok
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Re-create [src]'s content as a new document inside the user-granted SAF
     * folder, and only once it was written delete the quarantine copy.
     * If any step fails the quarantine copy is left untouched (never lose data).
     */
    private fun restoreSaf(item: ThreatItem, src: File): Boolean {
        val resolver = appCtx.contentResolver
        val newDoc: Uri
        try {
            val parentUri = Uri.parse(item.safParentUri)
            // Write access must still be held on exactly the tree URI that was saved.
            val hasWrite = resolver.persistedUriPermissions.any {
                it.uri == parentUri && it.isWritePermission
            }
            if (!hasWrite) return false // folder access was revoked
            // createDocument needs a document URI, so the tree URI is turned into the URI of its
            // root document.
            val treeDoc = DocumentsContract.buildDocumentUriUsingTree(
                parentUri, DocumentsContract.getTreeDocumentId(parentUri)
            )
            // The provider may choose a different name if the display name is taken. A null result
            // means no document was created.
            newDoc = DocumentsContract.createDocument(
                resolver, treeDoc, "application/octet-stream", item.displayName
            ) ?: return false
        } catch (_: Exception) {
            return false
        }

        val wroteOk = try {
            // If openOutputStream returns null, wroteOk becomes false and the empty document is
            // rolled back.
            resolver.openOutputStream(newDoc)?.use { out ->
                src.inputStream().use { input -> input.copyTo(out) }
            } != null
        } catch (_: Exception) {
            false
        }
        if (!wroteOk) {
            // Roll back the partial document so we don't leave a 0-byte entry.
            try { DocumentsContract.deleteDocument(resolver, newDoc) } catch (_: Exception) {}
            return false
        }

        return try {
            // Only discard the quarantine copy once the restored file is committed.
            src.delete()
            remove(item.id)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Permanently delete a quarantined item (and its stored copy). */
    fun deleteQuarantined(item: ThreatItem) {
        // Only "file" entries own a copy in quarantine storage. Other kinds only clear the record.
        if (item.kind == "file" && !item.storedName.isNullOrBlank()) {
            File(dir, item.storedName).delete()
        }
        remove(item.id)
    }
}
