/*
 * Reacts to fresh app installs by hashing the installed APK and looking the hash up in the local
 * signature map. The receiver filters the broadcast and hands the work to a background thread
 * under goAsync(). checkNewPackage() stops quietly at any missing prerequisite or failure. Only
 * for a known threat that is not yet stored does it add a ThreatItem, raise the detection count,
 * report to the server and post an alert.
 */
package net.weldevo.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File
import java.io.FileInputStream
import java.util.UUID

/**
 * Fires when a new app is installed on the device. Hashes the new APK and
 * checks it against the local signature database; a match is stored as a
 * threat, reported to the server and raised as an alert.
 */
class PackageAddedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_PACKAGE_ADDED) return
        // Updates of an already installed app arrive with EXTRA_REPLACING and are skipped, as are
        // installs of this app itself.
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
        val pkg = intent.data?.schemeSpecificPart ?: return
        if (pkg == context.packageName) return

        // goAsync() keeps the broadcast alive after onReceive returns; finish() in the finally
        // block releases it whether the check returns, matches or throws.
        val pendingResult = goAsync()
        Thread {
            try {
                checkNewPackage(context.applicationContext, pkg)
            } catch (_: Exception) {
                // never crash the broadcast
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    private fun checkNewPackage(appCtx: Context, pkg: String) {
        val prefs = Prefs(appCtx)
        // Nothing is checked before registration or while the cached license does not allow
        // scanning.
        if (prefs.installId.isBlank() || !prefs.licenseAllowsScanning()) return

        val pm = appCtx.packageManager
        val info = try { pm.getApplicationInfo(pkg, 0) } catch (_: Exception) { return }
        val apk = info.sourceDir ?: return
        val hash = try { FileInputStream(File(apk)).use { Crypto.sha256StreamHex(it) } }
                   catch (_: Exception) { return }

        val threatName = SigDb.load(appCtx)[hash] ?: return

        val label = try { pm.getApplicationLabel(info).toString() } catch (_: Exception) { pkg }
        val original = "Installed app: $label ($pkg)"

        val store = ThreatStore(appCtx)
        // If the same app label and threat name are already on record, there is no second entry,
        // report or alert.
        if (store.contains(original, threatName)) return

        store.add(
            ThreatItem(
                UUID.randomUUID().toString(),
                threatName,
                File(apk).name,
                original,
                System.currentTimeMillis(),
                false,
                "apk",
                null,
                pkg,
                null,
                null,
            )
        )
        prefs.detectedTotal = prefs.detectedTotal + 1
        Api.detection(prefs.serverUrl, prefs.installId, prefs.token, threatName, original)
        Notify.alert(
            appCtx,
            appCtx.getString(R.string.threat_detected_title),
            "$threatName detected in newly installed app \"$label\". " +
            "Open WeldeVo > Threats to uninstall it."
        )
    }
}
