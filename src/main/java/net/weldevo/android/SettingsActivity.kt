/*
 * Settings screen for the server URL and license key, with manual checks for signature and app
 * updates. onCreate fills the fields from Prefs and wires three buttons. Each button does its
 * network work on a new thread and posts its message back through runOnUiThread into the shared
 * tvSettingsMsg view. Saving re-registers with the server and stores the URL, install id, token
 * and license only on an ok reply. Both update checks read the manifest from the stored server
 * URL, not from the edited field.
 */
package net.weldevo.android

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = Prefs(this)

        val etServer = findViewById<EditText>(R.id.etServer)
        val etKey = findViewById<EditText>(R.id.etKey)
        val tvMsg = findViewById<TextView>(R.id.tvSettingsMsg)

        // Prefill
        etServer.setText(prefs.serverUrl)
        etKey.setText(prefs.licenseKey)

        // Falls back to an empty string when the version name is null or the lookup throws; the
        // value is sent at registration and used in the app-update comparison.
        val appVersion = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }
        findViewById<TextView>(R.id.tvAbout).text = getString(R.string.about_text, appVersion)

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Trailing slashes are removed, so a URL typed ending in "/" or "//" is stored and
            // sent without them.
            val url = etServer.text.toString().trim().trimEnd('/')
            val key = etKey.text.toString().trim()
            if (url.isBlank()) {
                tvMsg.text = "Server URL cannot be empty."
                return@setOnClickListener
            }
            tvMsg.text = "Re-registering…"
            Thread {
                // A blank license key is sent as null rather than as an empty string.
                val resp = Api.register(
                    url, key.ifBlank { null },
                    Build.MANUFACTURER + " " + Build.MODEL, appVersion
                )
                runOnUiThread {
                    // Prefs change only when the reply has ok set to true; a null reply or ok
                    // false leaves every pref as it was and shows the server's error text, or a
                    // generic message when that is blank.
                    if (resp != null && resp.optBoolean("ok")) {
                        prefs.serverUrl = url
                        prefs.installId = resp.optString("install_id", "")
                        prefs.token = resp.optString("token", "")
                        Api.applyLicense(prefs, resp)
                        tvMsg.text = "Registered. License: ${prefs.licenseState.ifBlank { "unknown" }}."
                    } else {
                        tvMsg.text = resp?.optString("error")?.ifBlank { null }
                            ?: "Could not reach the server."
                    }
                }
            }.start()
        }

        findViewById<Button>(R.id.btnUpdateSigs).setOnClickListener {
            tvMsg.text = "Checking for signature updates…"
            Thread {
                val msg = checkSignatureUpdate()
                runOnUiThread {
                    tvMsg.text = msg
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                }
            }.start()
        }

        findViewById<Button>(R.id.btnCheckApp).setOnClickListener {
            tvMsg.text = "Checking for app updates…"
            Thread {
                var downloadUrl: String? = null
                val msg: String = try {
                    val manifest = Api.fetchManifest(prefs.serverUrl)
                    when {
                        manifest == null -> getString(R.string.no_update_feed)
                        // A blank remote version never counts as an update; otherwise isNewer
                        // decides against the installed version.
                        manifest.appVersion.isNotBlank() && isNewer(manifest.appVersion, appVersion) -> {
                            // Set only in this branch; a non-null link is what makes the UI thread
                            // render a clickable download line below the message.
                            downloadUrl = "${prefs.serverUrl.trimEnd('/')}/download"
                            getString(R.string.app_update_available, manifest.appVersion, prefs.serverUrl)
                        }
                        else -> getString(R.string.app_up_to_date)
                    }
                } catch (e: Exception) {
                    getString(R.string.no_update_feed)
                }
                val link = downloadUrl
                runOnUiThread {
                    if (link != null) {
                        val full = "$msg\nOpen the download page"
                        val span = SpannableString(full)
                        // The span starts just past the newline, so only "Open the download page"
                        // is clickable; for example, a 10-character msg gives s = 11.
                        val s = msg.length + 1
                        span.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                try {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                                } catch (e: Exception) {
                                    // If no activity can handle the URL, the link itself is shown
                                    // in a toast.
                                    Toast.makeText(this@SettingsActivity, link, Toast.LENGTH_LONG).show()
                                }
                            }
                        }, s, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        tvMsg.text = span
                        // ClickableSpan only receives taps with LinkMovementMethod set; the else
                        // branch resets it to null for plain messages.
                        tvMsg.movementMethod = LinkMovementMethod.getInstance()
                    } else {
                        tvMsg.movementMethod = null
                        tvMsg.text = msg
                    }
                }
            }.start()
        }
    }

    /** Download and verify the signature database the update manifest points to. */
    private fun checkSignatureUpdate(): String {
        // Called from a worker thread; a missing manifest, an up-to-date version, a missing URL or
        // hash, or a failed download each end by returning a message string.
        val manifest = Api.fetchManifest(prefs.serverUrl) ?: return getString(R.string.no_update_feed)
        // Equal versions count as up to date, so only a strictly higher manifest version is
        // downloaded.
        if (manifest.sigsVersion <= prefs.sigsVersion) {
            return getString(R.string.sigs_up_to_date, prefs.sigsVersion)
        }
        if (manifest.sigsUrl.isBlank() || manifest.sigsSha256.isBlank()) {
            return getString(R.string.sigs_update_failed)
        }
        val url = Api.resolveUrl(prefs.serverUrl, manifest.sigsUrl)
        val dest = SigDb.dbFile(this)
        val ok = Api.downloadAndVerify(url, dest, manifest.sigsSha256)
        // Also require the file to actually load with entries before declaring success.
        return if (ok && SigDb.load(this).isNotEmpty()) {
            // The stored version is raised only after the file downloads, matches its SHA-256 and
            // loads with entries; otherwise the next check tries the same version again.
            prefs.sigsVersion = manifest.sigsVersion
            getString(R.string.sigs_updated, manifest.sigsVersion)
        } else {
            getString(R.string.sigs_update_failed)
        }
    }

    /** True when [remote] is a higher version than [local] (dotted numeric compare). */
    private fun isNewer(remote: String, local: String): Boolean {
        // Dots and hyphens both split the string, and non-numeric parts count as 0; for example,
        // "1.10" against "1.9" compares 10 > 9 and returns true.
        fun parts(v: String) = v.split(".", "-").map { it.toIntOrNull() ?: 0 }
        val r = parts(remote)
        val l = parts(local)
        // The shorter list is padded with zeros, so "1.2" and "1.2.0" compare equal and the
        // function returns false.
        val n = maxOf(r.size, l.size)
        for (i in 0 until n) {
            val a = r.getOrElse(i) { 0 }
            val b = l.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }
}
