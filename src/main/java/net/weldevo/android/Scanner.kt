/*
 * Builds one list of files to check from three sources: Download entries in MediaStore, the saved
 * document-tree folder, and the APKs of installed apps. It then hashes each file and flags it if
 * its name looks like a disguised executable or its SHA-256 is in the given signature map. A
 * signature match replaces the name-based label. Hits already in ThreatStore under the same path
 * and threat are skipped. Files in the granted folder are copied into quarantine and the original
 * is deleted; all other hits are only reported, and toThreatItem turns a Finding into a stored
 * record.
 */
package net.weldevo.android

import android.content.ContentUris
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.UUID

/**
 * Shared scanner: heuristic (double-extension) + SHA-256 signature matching
 * across the public Download folder, any user-granted SAF folder, and the
 * APK files of installed apps.
 */
object Scanner {

    /**
     * Called before each file is hashed. On cancel, the returned Outcome's scanned count still
     * includes the file whose callback returned false.
     */
    interface Progress {
        /** @return false to cancel the scan */
        fun onFile(done: Int, total: Int, name: String): Boolean
    }

    /**
     * kind is "file" only when a granted-folder file was copied and its source deleted; in that
     * case storedName and safParentUri are set.
     */
    data class Finding(
        val threat: String,
        val displayName: String,
        val originalPath: String,
        val kind: String, // "mediastore" | "file" | "apk"
        val contentUri: Uri?,
        val packageName: String?,
        val storedName: String?,
        val safParentUri: Uri? = null
    )

    data class Outcome(val scanned: Int, val findings: List<Finding>)

    /**
     * matches() must cover the whole name, ignoring case: "Invoice.PDF.exe" is flagged, while
     * "report.pdf" and "backup.tar.exe" are not, because tar is not a listed decoy extension.
     */
    private val DOUBLE_EXT = Regex(
        "(?i).+\\.(pdf|jpe?g|png|gif|webp|docx?|xlsx?|pptx?|txt|csv|zip|rar|7z)\\.(apk|exe|bat|cmd|com|scr|pif|ps1|vbs|vbe|jse?|wsf|jar|msi)$"
    )

    private fun heuristic(name: String): String? =
        if (DOUBLE_EXT.matches(name)) "Heuristic: double extension" else null

    /**
     * open is a factory, so every call yields a new stream; granted-folder files are opened twice,
     * once for hashing and once for the quarantine copy.
     */
    private class Target(
        val displayName: String,
        val pathForDisplay: String,
        val kind: String, // mediastore | saf | apk
        val open: () -> InputStream,
        val contentUri: Uri? = null,
        val packageName: String? = null,
        val docUri: Uri? = null,
        val safTreeUri: Uri? = null
    )

    fun scan(ctx: Context, sigs: Map<String, String>, store: ThreatStore, progress: Progress?): Outcome {
        /**
         * All sources are gathered before any hashing, so targets.size gives progress a fixed
         * total; the three collectors share this list.
         */
        val targets = mutableListOf<Target>()
        collectMediaStore(ctx, targets)
        collectSaf(ctx, targets)
        collectApks(ctx, targets)

        val findings = mutableListOf<Finding>()
        var scanned = 0
        for (t in targets) {
            scanned++
            if (progress != null && !progress.onFile(scanned, targets.size, t.displayName)) break

            // The name heuristic comes first, and a signature hit then overwrites it with the more
            // specific label.
            var threat: String? = heuristic(t.displayName)
            try {
                val hash = Crypto.sha256StreamHex(t.open())
                val sig = sigs[hash]
                if (sig != null) threat = sig
            } catch (e: Exception) {
                // A target that can't be opened or hashed is dropped, even when its name alone
                // already matched the heuristic.
                continue
            }
            threat ?: continue
            // Skips threats recorded in an earlier run, so a repeated scan of an unchanged file
            // reports nothing new.
            if (store.contains(t.pathForDisplay, threat)) continue

            when (t.kind) {
                "apk" -> findings.add(
                    Finding(threat, t.displayName, t.pathForDisplay, "apk",
                        null, t.packageName, null)
                )
                "saf" -> {
                    // Quarantine a copy, then delete the source file in the granted folder;
                    // the copy is dropped again if the source cannot be deleted.
                    val stored = store.quarantineCopy(t.displayName, t.open)
                    // deleted stays false when no copy was made or there is no document URI, which
                    // sends the file to the report-only branch.
                    var deleted = false
                    if (stored != null && t.docUri != null) {
                        deleted = try {
                            DocumentsContract.deleteDocument(ctx.contentResolver, t.docUri)
                        } catch (e: Exception) { false }
                        // Removes the quarantine copy when the original survives, so no stored
                        // copy is kept without a deleted source.
                        if (!deleted) stored.delete()
                    }
                    if (stored != null && deleted) {
                        findings.add(
                            Finding(threat, t.displayName, t.pathForDisplay, "file",
                                null, null, stored.name, t.safTreeUri)
                        )
                    } else {
                        // Could not quarantine and delete the original; report it without a stored copy.
                        findings.add(
                            Finding(threat, t.displayName, t.pathForDisplay, "mediastore",
                                t.contentUri, null, null)
                        )
                    }
                }
                "mediastore" -> findings.add(
                    Finding(threat, t.displayName, t.pathForDisplay, "mediastore",
                        t.contentUri, null, null)
                )
            }
        }
        return Outcome(scanned, findings)
    }

    private fun collectMediaStore(ctx: Context, out: MutableList<Target>) {
        val resolver = ctx.contentResolver
        try {
            // Android 10+ reads the Downloads collection by content URI; older releases query the
            // generic Files table by filesystem path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL)
                val proj = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME)
                resolver.query(uri, proj, null, null, null)?.use { c ->
                    val idCol = c.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                    val nameCol = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                    while (c.moveToNext()) {
                        val name = c.getString(nameCol) ?: continue
                        val itemUri = ContentUris.withAppendedId(uri, c.getLong(idCol))
                        out.add(
                            Target(name, "Downloads/$name", "mediastore",
                                { resolver.openInputStream(itemUri)!! }, itemUri)
                        )
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                val proj = arrayOf(
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATA
                )
                // "%/Download/%" matches any path with a /Download/ segment, subfolders included,
                // e.g. /storage/emulated/0/Download/a/b.pdf.
                val sel = MediaStore.Files.FileColumns.DATA + " LIKE ?"
                resolver.query(MediaStore.Files.getContentUri("external"), proj, sel,
                    arrayOf("%/Download/%"), null)?.use { c ->
                    val nameCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                    val dataCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                    while (c.moveToNext()) {
                        val name = c.getString(nameCol) ?: continue
                        val path = c.getString(dataCol) ?: continue
                        // These pre-Android 10 targets carry no content URI, so their findings
                        // have a null contentUri.
                        out.add(
                            Target(name, path, "mediastore", { FileInputStream(File(path)) })
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // best-effort: MediaStore unavailable
        }
    }

    /** Walk the single user-granted SAF folder recursively (bounded). */
    private fun collectSaf(ctx: Context, out: MutableList<Target>) {
        val prefs = Prefs(ctx)
        val treeUri = prefs.safTreeUri
        // Returns early when no folder has been saved in preferences.
        if (treeUri.isBlank()) return
        try {
            val tree = Uri.parse(treeUri)
            // Scanning goes ahead only if a persisted read grant exists for exactly this tree URI.
            val granted = ctx.contentResolver.persistedUriPermissions
                .any { it.uri == tree && it.isReadPermission }
            if (!granted) return
            val rootDoc = DocumentsContract.getTreeDocumentId(tree)
            collectSafChildren(ctx, tree, rootDoc, out, 0)
        } catch (e: Exception) {
            // granted folder no longer resolvable; skip
        }
    }

    private fun collectSafChildren(
        ctx: Context, treeUri: Uri, parentDocId: String, out: MutableList<Target>, depth: Int
    ) {
        // Depth 0 through 12 are walked. out already holds the MediaStore targets, and the size is
        // checked only when a directory is entered, so one large directory can push the list past
        // 8000.
        if (depth > 12 || out.size > 8000) return // bounded traversal
        val resolver = ctx.contentResolver
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
        val proj = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        )
        try {
            resolver.query(childrenUri, proj, null, null, null)?.use { c ->
                val idCol = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                val nameCol = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                val mimeCol = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)
                while (c.moveToNext()) {
                    val docId = c.getString(idCol) ?: continue
                    val name = c.getString(nameCol) ?: continue
                    // A null MIME type is not the directory type, so that entry is treated as a
                    // file.
                    val mime = c.getString(mimeCol)
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                        // Recursion reuses the same tree URI with the child's document ID; a
                        // failure deeper down is caught in that call and does not stop its
                        // siblings.
                        collectSafChildren(ctx, treeUri, docId, out, depth + 1)
                    } else {
                        out.add(
                            Target(name, "Granted folder/$name", "saf",
                                { ctx.contentResolver.openInputStream(docUri)!! },
                                docUri = docUri,
                                safTreeUri = treeUri)
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // unreadable subtree; skip
        }
    }

    /** Installed apps other than this one, scanned by their APK file. */
    private fun collectApks(ctx: Context, out: MutableList<Target>) {
        val pm = ctx.packageManager
        try {
            // Android 13 added the flags-object overload; 0 asks for no extra information either
            // way.
            val apps: List<ApplicationInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getInstalledApplications(0)
            }
            for (app in apps) {
                // Skips this app's own package.
                if (app.packageName == ctx.packageName) continue
                val sourceDir = app.sourceDir ?: continue
                // Falls back to the package name if the label lookup throws.
                val label = try { pm.getApplicationLabel(app).toString() } catch (e: Exception) { app.packageName }
                out.add(
                    Target(
                        displayName = File(sourceDir).name,
                        pathForDisplay = "Installed app: $label (${app.packageName})",
                        kind = "apk",
                        open = { FileInputStream(File(sourceDir)) },
                        packageName = app.packageName
                    )
                )
            }
        } catch (e: Exception) {
            // PackageManager unavailable
        }
    }

    /**
     * Each call makes a new random id and timestamp, so converting the same Finding twice yields
     * two distinct records; quarantined is true only for kind "file".
     */
    fun toThreatItem(f: Finding) = ThreatItem(
        id = UUID.randomUUID().toString(),
        threat = f.threat,
        displayName = f.displayName,
        originalPath = f.originalPath,
        quarantinedAt = System.currentTimeMillis(),
        quarantined = f.kind == "file",
        kind = f.kind,
        contentUri = f.contentUri?.toString(),
        packageName = f.packageName,
        storedName = f.storedName,
        safParentUri = f.safParentUri?.toString()
    )
}
