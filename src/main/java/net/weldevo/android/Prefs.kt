/*
 * Wraps one private SharedPreferences file as typed properties: server address, install
 * credentials, cached license fields, scan statistics and a few settings. Every getter falls back
 * to a fixed default when its key is missing. Every setter writes with apply(), so the disk write
 * happens asynchronously, while a read right after a write still sees the new value.
 */
package net.weldevo.android

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Install identity + server config + cached license state.
 */
class Prefs(ctx: Context) {
    private val sp: SharedPreferences = ctx.getSharedPreferences("", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = sp.getString("server_url", "https://weldevo.com")!!
        set(v) { sp.edit().putString("server_url", v.trim().trimEnd('/')).apply() }

    /**
     * Keys are uppercased with Locale.ROOT, so the result does not depend on the device language.
     */
    var licenseKey: String
        get() = sp.getString("license_key", "")!!
        set(v) { sp.edit().putString("license_key", v.trim().uppercase(Locale.ROOT)).apply() }

    var installId: String
        get() = sp.getString("install_id", "")!!
        set(v) { sp.edit().putString("install_id", v).apply() }

    var token: String
        get() = sp.getString("token", "")!!
        set(v) { sp.edit().putString("token", v).apply() }

    var onboarded: Boolean
        get() = sp.getBoolean("onboarded", false)
        set(v) { sp.edit().putBoolean("onboarded", v).apply() }

    // cached license state, checked by licenseAllowsScanning()
    var licenseState: String
        get() = sp.getString("license_state", "")!!
        set(v) { sp.edit().putString("license_state", v).apply() }

    var licenseExpires: String
        get() = sp.getString("license_expires", "")!!
        set(v) { sp.edit().putString("license_expires", v).apply() }

    var tier: String
        get() = sp.getString("tier", "")!!
        set(v) { sp.edit().putString("tier", v).apply() }

    /**
     * Defaults to 1 until a value is stored; sigsVersion below does the same.
     */
    var maxInstalls: Int
        get() = sp.getInt("max_installs", 1)
        set(v) { sp.edit().putInt("max_installs", v).apply() }

    var sigsVersion: Long
        get() = sp.getLong("sigs_version", 1L)
        set(v) { sp.edit().putLong("sigs_version", v).apply() }

    // stats
    var scannedTotal: Long
        get() = sp.getLong("scanned_total", 0L)
        set(v) { sp.edit().putLong("scanned_total", v).apply() }

    var detectedTotal: Long
        get() = sp.getLong("detected_total", 0L)
        set(v) { sp.edit().putLong("detected_total", v).apply() }

    var lastScan: Long
        get() = sp.getLong("last_scan", 0L)
        set(v) { sp.edit().putLong("last_scan", v).apply() }

    /** SAF folder (tree URI) the user granted for real-file scanning. */
    var safTreeUri: String
        get() = sp.getString("saf_tree_uri", "")!!
        set(v) { sp.edit().putString("saf_tree_uri", v).apply() }

    var lastUpdateCheck: Long
        get() = sp.getLong("last_update_check", 0L)
        set(v) { sp.edit().putLong("last_update_check", v).apply() }

    /** Drops install credentials. */
    fun clearCredentials() {
        // Only the id and token are removed; the license fields, stats and the onboarded flag stay
        // as they are.
        sp.edit().remove("install_id").remove("token").apply()
    }

    /**
     * Only active, trial and grace allow scanning; the empty default before any license is applied
     * gives false.
     */
    fun licenseAllowsScanning(): Boolean = licenseState in setOf("active", "trial", "grace")
}
