package net.weldevo.android

import android.app.RecoverableSecurityException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Quarantine / threat management screen.
 *
 * Lists every detected threat and gives actions:
 *   - Restore a quarantined file to its original location.
 *   - Permanently delete a quarantined copy.
 *   - Delete a MediaStore item (system delete dialog where required).
 *   - Ask the system to uninstall a flagged app.
 *   - For other entries just clear the record.
 */
class ThreatsActivity : AppCompatActivity() {

    private lateinit var store: ThreatStore
    private lateinit var adapter: ThreatAdapter
    /**
     * Holds the item while the system delete dialog is open. It is set just before launching and
     * cleared in the result callback.
     */
    private var pendingDelete: ThreatItem? = null

    /**
     * Activity result launchers must be registered before the activity is started, so this happens
     * at construction.
     */
    private val deleteConsent = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        // MediaStore delete request (Android 11+) and RecoverableSecurityException
        // (Android 10) both surface here once the user grants deletion.
        val item = pendingDelete
        pendingDelete = null
        // A cancelled or failed consent leaves the record in place.
        if (result.resultCode == RESULT_OK && item != null) {
            // On Android 10 the consent only grants access, so the delete is run again now.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                deleteMediaStoreItem(item, Uri.parse(item.contentUri))
            } else {
                store.remove(item.id)
                refresh()
                Toast.makeText(this, "Deleted.", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Delete was not confirmed.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_threats)

        store = ThreatStore(this)
        adapter = ThreatAdapter(
            emptyList(),
            onRestore = { item ->
                val ok = store.restore(item)
                Toast.makeText(
                    this,
                    if (ok) "Restored to its original location."
                    else "Could not restore (original location unavailable or a file is already there).",
                    if (ok) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
                ).show()
                refresh()
            },
            onDelete = { item -> onDelete(item) }
        )

        val rv = findViewById<RecyclerView>(R.id.rvThreats)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        refresh()
    }

    /**
     * Refreshes on return from system dialogs such as uninstall, because the list may have changed
     * meanwhile.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        val list = store.list()
        adapter.update(list)
        findViewById<TextView>(R.id.tvEmpty).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun onDelete(item: ThreatItem) {
        when (item.kind) {
            "file" -> {
                store.deleteQuarantined(item)
                refresh()
                Toast.makeText(this, "Quarantined copy deleted.", Toast.LENGTH_SHORT).show()
            }
            "mediastore" -> {
                val uri = item.contentUri
                if (uri.isNullOrBlank()) {
                    // Without a content URI there is nothing to delete, so only the record is
                    // cleared.
                    store.remove(item.id); refresh(); return
                }
                deleteMediaStoreItem(item, Uri.parse(uri))
            }
            "apk" -> {
                // No silent uninstall for regular apps; ask the system to do it.
                val pkg = item.packageName
                // The record is kept here. The uninstall dialog's outcome is not reported back, so
                // Delete on an app that is no longer installed clears the record.
                if (!pkg.isNullOrBlank()) {
                    if (runCatching { packageManager.getPackageInfo(pkg, 0) }.isFailure) {
                        store.remove(item.id); refresh(); return
                    }
                    val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))
                    startActivity(intent)
                    Toast.makeText(
                        this,
                        "Confirm the uninstall in the system dialog, then remove this entry.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            else -> {
                // Nothing stored for other kinds, so just clear the record.
                store.remove(item.id)
                refresh()
            }
        }
    }

    private fun deleteMediaStoreItem(item: ThreatItem, uri: Uri) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On Android 11+ this shows a system confirmation dialog. The outcome arrives in
                // deleteConsent.
                val intent = MediaStore.createDeleteRequest(contentResolver, listOf(uri))
                pendingDelete = item
                deleteConsent.launch(
                    IntentSenderRequest.Builder(intent.intentSender).build()
                )
            } else {
                // Android 10: a plain delete raises RecoverableSecurityException.
                contentResolver.delete(uri, null, null)
                // Reached only if delete() did not throw, so the record is cleared immediately.
                store.remove(item.id)
                refresh()
                Toast.makeText(this, "Deleted.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: RecoverableSecurityException) {
            // The exception carries a system intent asking the user to allow deletion of this
            // item.
            pendingDelete = item
            val sender = e.userAction.actionIntent.intentSender
            deleteConsent.launch(IntentSenderRequest.Builder(sender).build())
        } catch (e: Exception) {
            // The record is kept so the entry stays visible for manual removal.
            Toast.makeText(
                this,
                "Could not delete this file — remove it manually from your file manager.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
