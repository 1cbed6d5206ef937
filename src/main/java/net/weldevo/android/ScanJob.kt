/*
 * Runs one scan pass end to end. It checks credentials and license, then scans with the loaded
 * signatures and threat store. Every finding becomes a stored ThreatItem and a server report.
 * Finally it updates the running totals and sends a heartbeat whose response refreshes the cached
 * license.
 */
package net.weldevo.android

import android.content.Context

/**
 * One scan pass: scans with the local signatures, stores and reports new
 * findings, updates the stats and sends a heartbeat.
 */
object ScanJob {

    data class Result(val scanned: Int, val newFindings: Int)

    /**
     * @param progress optional callback for scan progress.
     */
    fun run(ctx: Context, progress: Scanner.Progress? = null): Result {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        /**
         * Without credentials nothing runs and no heartbeat is sent.
         */
        if (prefs.installId.isBlank() || prefs.token.isBlank()) return Result(0, 0)
        if (!prefs.licenseAllowsScanning()) {
            sendHeartbeat(app, prefs)   // refresh license state even while lapsed
            return Result(0, 0)
        }

        val sigs = SigDb.load(app)
        val store = ThreatStore(app)
        val outcome = Scanner.scan(app, sigs, store, progress)
        var newHits = 0

        for (finding in outcome.findings) {
            val item = Scanner.toThreatItem(finding)
            store.add(item)
            newHits++
            if (finding.kind != "file") {
                // Findings of kind "file" are still stored and reported but get no alert of their
                // own.
                Notify.alert(app, app.getString(R.string.threat_detected_title),
                    "${finding.threat} detected in ${finding.displayName}. Open WeldeVo > Threats to act on it.")
            }
            Api.detection(prefs.serverUrl, prefs.installId, prefs.token, finding.threat, finding.originalPath)
        }

        /**
         * outcome.scanned is added to the lifetime total, so 5000 plus 120 scanned stores 5120.
         */
        prefs.scannedTotal = prefs.scannedTotal + outcome.scanned
        prefs.detectedTotal = prefs.detectedTotal + newHits
        prefs.lastScan = System.currentTimeMillis()
        sendHeartbeat(app, prefs)

        return Result(outcome.scanned, newHits)
    }

    private fun sendHeartbeat(app: Context, prefs: Prefs) {
        // Any failure, whether offline or otherwise, is swallowed, so a heartbeat problem never
        // fails the scan.
        try {
            @Suppress("DEPRECATION")
            val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
            val resp = Api.heartbeat(prefs.serverUrl, prefs.installId, prefs.token, prefs, version)
            resp?.let { Api.applyLicense(prefs, it) }
        } catch (_: Exception) { /* offline tolerant */ }
    }
}
