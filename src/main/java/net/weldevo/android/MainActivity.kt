/*
 * The main screen of the app. It sends users who are not onboarded, or who have no install id, to
 * onboarding. Otherwise it schedules the background scan job, asks for the notification and
 * media/storage permissions it lacks, wires its buttons, and listens for scan progress and
 * completion broadcasts. All status shown on screen comes from Prefs: refreshStatus re-reads the
 * license, plan, signature version, last scan and counts each time it runs. Each resume starts a
 * worker thread that sends a heartbeat, applies any returned license to Prefs, re-renders, and
 * then runs a once-a-day check for a newer version. The folder picker stores a persisted tree URI
 * that refreshGrantedFolder reports on.
 */
package net.weldevo.android

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Assigned first thing in onCreate, before any callback below can read it.
     */
    private lateinit var prefs: Prefs
    /**
     * Stays empty if the package lookup fails; isNewer then parses it as [0], so any remote
     * version with a nonzero part counts as newer.
     */
    private var appVersion: String = ""

    // System folder picker (SAF) — user grants an extra folder to include in scans
    private val safPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            try {
                // Persisting the grant keeps read and write access after restarts. If the provider
                // refuses and throws, the URI is not saved and the failure toast is shown.
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                // Saved as a string; a blank value means no folder has been granted, which is what
                // refreshGrantedFolder checks.
                prefs.safTreeUri = uri.toString()
                refreshGrantedFolder()
                Toast.makeText(this, "Folder added to scans.", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, "Could not keep access to that folder.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The result is ignored; the screen behaves the same whether notifications are allowed or not.
     */
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* ignore */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // finish plus return skips layout inflation and receiver registration, so nothing below
        // runs for an unonboarded user.
        if (!prefs.onboarded || prefs.installId.isBlank()) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        // versionName can be null, and the lookup can throw; both cases leave appVersion empty.
        appVersion = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }

        // Make sure the background scan job is scheduled
        ScanWorker.schedule(this)

        // Runs on every create but only asks for permissions that are still missing.
        requestNeededPermissions()

        findViewById<Button>(R.id.btnScan).setOnClickListener { onScanClicked() }
        findViewById<Button>(R.id.btnThreats).setOnClickListener {
            startActivity(Intent(this, ThreatsActivity::class.java))
        }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // Passing null opens the system picker without a suggested starting folder.
        findViewById<Button>(R.id.btnGrantFolder).setOnClickListener { safPicker.launch(null) }

        val filter = IntentFilter().apply {
            addAction(ScanService.ACTION_PROGRESS)
            addAction(ScanService.ACTION_DONE)
        }
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(scanReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(scanReceiver, filter)
        }

        refreshStatus()
        refreshGrantedFolder()
    }

    override fun onResume() {
        super.onResume()
        // Shows the cached state right away; the network result below may replace it moments
        // later.
        refreshStatus()
        // Pull live license status on open (silent; failures leave cache alone)
        Thread {
            try {
                val res = Api.heartbeat(prefs.serverUrl, prefs.installId, prefs.token, prefs, appVersion)
                // A null heartbeat response applies nothing and skips the re-render.
                if (res != null) {
                    Api.applyLicense(prefs, res)
                    // View updates must happen on the main thread, so the refresh is posted there.
                    runOnUiThread { refreshStatus() }
                }
            } catch (_: Exception) { }
            // Sits outside the try, so the update check still runs when the heartbeat fails.
            maybeCheckForAppUpdate()
        }.start()
    }

    override fun onDestroy() {
        try {
            // When onCreate redirected to onboarding, the receiver was never registered; the
            // IllegalArgumentException thrown here is swallowed.
            unregisterReceiver(scanReceiver)
        } catch (e: Exception) { }
        super.onDestroy()
    }

    // ── Permissions ──────────────────────────────────────────────────────────
    private fun requestNeededPermissions() {
        // From API 33, notifications need a runtime permission and READ_EXTERNAL_STORAGE is split
        // into per-media permissions, hence the two branches.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            val perms = arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            )
            val missing = perms.filter {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty()) {
                // Request codes 41 and 42 tell the two request paths apart.
                requestPermissions(missing.toTypedArray(), 41)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 42)
            }
        }
    }

    // ── Scan ─────────────────────────────────────────────────────────────────
    private fun onScanClicked() {
        // The license gate: a blank state is shown as "unknown" and no scan starts.
        if (!prefs.licenseAllowsScanning()) {
            val st = prefs.licenseState.ifBlank { "unknown" }
            Toast.makeText(this, "Protection is paused (license: $st).", Toast.LENGTH_LONG).show()
            return
        }
        val btn = findViewById<Button>(R.id.btnScan)
        // The button stays disabled until ACTION_DONE re-enables it, so this button cannot start a
        // second scan while one is running.
        btn.isEnabled = false
        btn.text = getString(R.string.scanning)
        ScanService.start(this)
    }

    /**
     * Property initializers run during construction, before onCreate, so this object already
     * exists when onCreate registers it.
     */
    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ScanService.ACTION_PROGRESS -> {
                    // Missing extras fall back to 0 and an empty name, which displays as "0 / 0 —
                    // ".
                    val done = intent.getIntExtra("done", 0)
                    val total = intent.getIntExtra("total", 0)
                    val name = intent.getStringExtra("name") ?: ""
                    val tv = findViewById<TextView>(R.id.tvScanProgress)
                    tv.visibility = View.VISIBLE
                    tv.text = "$done / $total — $name"
                }
                ScanService.ACTION_DONE -> {
                    findViewById<TextView>(R.id.tvScanProgress).visibility = View.GONE
                    val btn = findViewById<Button>(R.id.btnScan)
                    btn.isEnabled = true
                    btn.text = getString(R.string.scan_now)
                    // The error flag only chooses which toast appears; the status refresh below
                    // runs in both cases.
                    val err = intent.getBooleanExtra("error", false)
                    if (err) {
                        Toast.makeText(this@MainActivity, "Scan failed — try again.", Toast.LENGTH_LONG).show()
                    } else {
                        val found = intent.getIntExtra("found", 0)
                        val scanned = intent.getIntExtra("scanned", 0)
                        Toast.makeText(
                            this@MainActivity,
                            "Scan complete: $scanned files, $found new threat(s).",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    refreshStatus()
                }
            }
        }
    }

    // ── Status UI ────────────────────────────────────────────────────────────
    private fun refreshStatus() {
        val statusHero = findViewById<TextView>(R.id.tvStatus)
        val statusDetail = findViewById<TextView>(R.id.tvStatusDetail)
        val ls = prefs.licenseState
        if (prefs.licenseAllowsScanning()) {
            statusHero.text = getString(R.string.status_on)
            statusHero.setTextColor(ContextCompat.getColor(this, R.color.ok_green))
            // Reached for any state the license allows. trial and past_due get their own text;
            // every other allowed state shows the active detail.
            statusDetail.text = when (ls) {
                "trial" -> buildString {
                    append(getString(R.string.license_trial_detail))
                    // take(10) keeps the first ten characters, which is the YYYY-MM-DD part when
                    // the value is an ISO timestamp.
                    if (prefs.licenseExpires.isNotBlank()) append(" Renews/expires: ${prefs.licenseExpires.take(10)}.")
                }
                "past_due" -> "Payment is past due — protection continues for now. Please update billing."
                else -> getString(R.string.license_active_detail)
            }
        } else {
            statusHero.text = getString(R.string.status_paused)
            statusHero.setTextColor(ContextCompat.getColor(this, R.color.warn_amber))
            statusDetail.text = getString(R.string.license_paused_detail, ls.ifBlank { "unknown" })
        }
        // Known tiers are matched case-insensitively and capitalized. An unknown tier is shown as
        // stored, and a blank one as a dash.
        val tier = when (prefs.tier.lowercase(Locale.US)) {
            "personal" -> "Personal"
            "family" -> "Family"
            "business" -> "Business"
            "trial" -> "Trial"
            else -> prefs.tier.ifBlank { "—" }
        }
        findViewById<TextView>(R.id.tvPlan).text =
            "${getString(R.string.plan)}: $tier · up to ${prefs.maxInstalls} device(s)"
        findViewById<TextView>(R.id.tvSigs).text =
            "${getString(R.string.signatures)}: v${prefs.sigsVersion}"
        // Epoch milliseconds; zero or a negative value displays as never.
        val last = prefs.lastScan
        findViewById<TextView>(R.id.tvLastScan).text = "${getString(R.string.last_scan)}: " +
            if (last > 0) SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(Date(last))
            else getString(R.string.never)
        findViewById<TextView>(R.id.tvCounts).text =
            "${prefs.scannedTotal} ${getString(R.string.files_scanned).lowercase(Locale.US)} · " +
            "${prefs.detectedTotal} ${getString(R.string.threats_found).lowercase(Locale.US)}"
    }

    private fun refreshGrantedFolder() {
        val tv = findViewById<TextView>(R.id.tvGrantedFolder)
        tv.text = if (prefs.safTreeUri.isBlank())
            "No extra folder granted yet."
        else
            "Granted folder will be included in scans."
    }

    /** Once a day, check for a newer app version and show an in-app banner. */
    private fun maybeCheckForAppUpdate() {
        val now = System.currentTimeMillis()
        // 24 × 60 × 60 × 1000 = 86,400,000 ms. The time is stamped before fetching, so a failed
        // fetch still waits a full day before retrying.
        if (now - prefs.lastUpdateCheck < 24L * 60 * 60 * 1000) return
        prefs.lastUpdateCheck = now
        try {
            // A null manifest ends the check without showing a banner.
            val manifest = Api.fetchManifest(prefs.serverUrl) ?: return
            if (manifest.appVersion.isNotBlank() && isNewer(manifest.appVersion, appVersion)) {
                // This runs on the heartbeat thread, so the banner is posted to the main thread.
                runOnUiThread {
                    val banner = findViewById<TextView>(R.id.tvUpdateBanner)
                    banner.visibility = View.VISIBLE
                    banner.text = getString(R.string.app_update_available, manifest.appVersion, prefs.serverUrl)
                }
            }
        } catch (_: Exception) { }
    }

    /**
     * Compares versions part by part and returns at the first difference; a missing part counts as
     * 0. For example, "1.2.10" against "1.2.9" reaches 10 > 9 and returns true, while "1.2"
     * against "1.2.0" finds no difference and returns false.
     */
    private fun isNewer(remote: String, local: String): Boolean {
        // Splits on both dots and dashes, and any non-numeric part becomes 0, so "1.3-beta" parses
        // to [1, 3, 0].
        fun parts(s: String) = s.split(".", "-").map { it.toIntOrNull() ?: 0 }
        val r = parts(remote); val l = parts(local)
        for (i in 0 until maxOf(r.size, l.size)) {
            val rv = r.getOrElse(i) { 0 }; val lv = l.getOrElse(i) { 0 }
            if (rv != lv) return rv > lv
        }
        return false
    }
}
