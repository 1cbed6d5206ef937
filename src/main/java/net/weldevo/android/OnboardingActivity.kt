/*
 * Runs first-time setup. It reads a server URL and an optional key, registers the device with that
 * server on a background thread, and on success saves the returned identity and license into
 * Prefs. It then schedules ScanWorker and hands over to MainActivity. The network call stays off
 * the main thread, and every view change goes back through runOnUiThread.
 */
package net.weldevo.android

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * First-run setup: registers this install with the server.
 */
class OnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        val prefs = Prefs(this)
        val etServer = findViewById<EditText>(R.id.etServer)
        val etKey = findViewById<EditText>(R.id.etKey)
        val btnActivate = findViewById<Button>(R.id.btnActivate)
        val tvError = findViewById<TextView>(R.id.tvError)

        etServer.setText(prefs.serverUrl)

        btnActivate.setOnClickListener {
            val server = etServer.text.toString().trim().trimEnd('/')
            val key = etKey.text.toString().trim()
            if (server.isBlank()) { showError(tvError, "Enter your server URL."); return@setOnClickListener }

            // Disabling the button stops a second tap from starting another registration while one
            // is still running.
            btnActivate.isEnabled = false
            btnActivate.text = getString(R.string.activating)
            tvError.visibility = View.GONE

            Thread {
                @Suppress("DEPRECATION")
                val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
                // A blank key is sent as null instead of an empty string.
                val res = Api.register(server, key.ifBlank { null }, Build.MANUFACTURER + " " + Build.MODEL, version)
                runOnUiThread {
                    if (res != null && res.optBoolean("ok")) {
                        prefs.serverUrl = server
                        // install_id + token come from the server's register response
                        prefs.installId = res.optString("install_id", "")
                        prefs.token = res.optString("token", "")
                        Api.applyLicense(prefs, res)
                        // The onboarded flag is set only after the credentials and license are
                        // stored.
                        prefs.onboarded = true
                        ScanWorker.schedule(this)
                        startActivity(Intent(this, MainActivity::class.java))
                        // finish() removes setup from the back stack, so Back does not return to
                        // it.
                        finish()
                    } else {
                        btnActivate.isEnabled = true
                        btnActivate.text = getString(R.string.activate)
                        // A null response, or one with no error text, falls back to the generic
                        // connection message.
                        val msg = res?.optString("error").orEmpty().ifBlank { "Could not reach the server. Check the URL and your connection." }
                        showError(tvError, msg)
                    }
                }
            }.start()
        }
    }

    private fun showError(tv: TextView, msg: String) { tv.text = msg; tv.visibility = View.VISIBLE }
}
