/*
 * Wraps the app's JSON-over-HTTP traffic with one server, built on HttpURLConnection. The post and
 * get helpers turn every network or parse error into a null or error-code result, and register,
 * heartbeat, detection and fetchManifest are thin builders on top of them. A manifest's sigsUrl is
 * meant to go through resolveUrl and then downloadAndVerify together with its sigsSha256. Register
 * and heartbeat responses can be handed to applyLicense, which copies license fields into Prefs.
 */
package net.weldevo.android

import android.os.Build
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Tiny HTTP client for the WeldeVo server. All calls are best-effort:
 * a network failure yields null/false instead of an exception.
 */
object Api {
    private const val UA = "WeldeVo-Android"
    /**
     * Used for both connect and read in post and get; downloadAndVerify uses it only for connect.
     */
    private const val TIMEOUT_MS = 25000

    private fun post(base: String, path: String, body: JSONObject): JSONObject? = try {
        val url = URL(base.trimEnd('/') + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", UA)
        }
        // The body must be written before responseCode is read, because reading responseCode sends
        // the request.
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // errorStream can be null, for example when the server sends no body, hence the safe-call
        // chain below.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.readText() ?: ""
        conn.disconnect()
        // A 2xx reply with a blank body, such as a 204, gives null just like a failure. A non-JSON
        // body makes JSONObject throw, which the catch turns into null.
        if (code in 200..299 && text.isNotBlank()) JSONObject(text) else null
    } catch (_: Exception) {
        null
    }

    /** Returns the response code and body, or (-1, null) on failure. */
    private fun get(base: String, path: String): Pair<Int, String?> = try {
        val url = URL(base.trimEnd('/') + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("User-Agent", UA)
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // Unlike post, there is no "" fallback, so a missing error body comes back as null
        // alongside its real code.
        val text = stream?.bufferedReader()?.readText()
        conn.disconnect()
        code to text
    } catch (_: Exception) {
        -1 to null
    }

    /** POST /api/register. A null or blank key is left out of the request. */
    fun register(base: String, licenseKey: String?, hostname: String, version: String): JSONObject? {
        val b = JSONObject()
        // Normalised before sending, so " ab-12 " becomes "AB-12".
        if (!licenseKey.isNullOrBlank()) b.put("license_key", licenseKey.trim().uppercase())
        b.put("hostname", hostname.take(128))
        b.put("version", version.take(32))
        b.put("platform", "android")
        return post(base, "/api/register", b)
    }

    /** POST /api/heartbeat with the install's credentials and scan counters. */
    fun heartbeat(base: String, installId: String, token: String, prefs: Prefs, version: String): JSONObject? {
        val b = JSONObject()
        b.put("install_id", installId)
        b.put("token", token)
        // The hostname sent here comes from the device, not from the caller as in register.
        b.put("hostname", (Build.MANUFACTURER + " " + Build.MODEL).take(128))
        b.put("version", version.take(32))
        b.put("sigs_version", prefs.sigsVersion)
        b.put("scanned", prefs.scannedTotal)
        b.put("detected", prefs.detectedTotal)
        // A lastScan of 0 or less is sent as JSON null; otherwise it is sent as an ISO UTC string.
        // last_full is always null.
        b.put("last_quick", if (prefs.lastScan > 0) isoUtc(prefs.lastScan) else JSONObject.NULL)
        b.put("last_full", JSONObject.NULL)
        b.put("platform", "android")
        return post(base, "/api/heartbeat", b)
    }

    /** POST /api/detection. Returns true if acked. */
    fun detection(base: String, installId: String, token: String, threat: String, path: String): Boolean {
        val b = JSONObject()
        b.put("install_id", installId)
        b.put("token", token)
        b.put("threat", threat.take(128))
        b.put("path", path.take(512))
        b.put("platform", "android")
        val r = post(base, "/api/detection", b)
        // A response without a true "ok" field counts as not acknowledged, even if the HTTP call
        // succeeded.
        return r != null && r.optBoolean("ok")
    }

    data class UpdateManifest(
        val appVersion: String,
        val sigsVersion: Long,
        val sigsUrl: String,
        val sigsSha256: String,
    )

    /** GET /updates/manifest-android.json from [base]. */
    fun fetchManifest(base: String): UpdateManifest? {
        val (code, body) = get(base, "/updates/manifest-android.json")
        /**
         * Only exactly 200 is accepted here; other 2xx codes are rejected.
         */
        if (code != 200 || body.isNullOrBlank()) return null
        return try {
            val j = JSONObject(body)
            // Missing fields default to "" or 0. A manifest without sigs_sha256 therefore makes
            // downloadAndVerify return false.
            UpdateManifest(
                appVersion = j.optString("version", ""),
                sigsVersion = j.optLong("sigs_version", 0L),
                sigsUrl = j.optString("sigs_url", ""),
                sigsSha256 = j.optString("sigs_sha256", ""),
            )
        } catch (_: Exception) {
            null
        }
    }

    /** Resolve a possibly-relative sigs_url against the server base. */
    fun resolveUrl(base: String, maybeRelative: String): String =
        if (maybeRelative.startsWith("http")) maybeRelative
        else base.trimEnd('/') + "/" + maybeRelative.trimStart('/')

    /**
     * Download a file and verify its SHA-256.
     * Returns true only if the download succeeded AND matched [expectedSha256]
     * (the file is written to <dest>.tmp first, then renamed onto [dest]).
     * When expectedSha256 is blank, nothing is downloaded and false is returned.
     */
    fun downloadAndVerify(url: String, dest: File, expectedSha256: String): Boolean =
        try {
            if (expectedSha256.isBlank()) {
                false
            } else {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = TIMEOUT_MS
                    // The read timeout is longer than TIMEOUT_MS, for bulk file bodies.
                    readTimeout = 60000
                    setRequestProperty("User-Agent", UA)
                }
                val code = conn.responseCode
                if (code !in 200..299) {
                    conn.disconnect()
                    false
                } else {
                    // The temp file sits beside dest, so the final rename stays within one
                    // directory.
                    val tmp = File(dest.parentFile, dest.name + ".tmp")
                    conn.inputStream.use { input -> tmp.outputStream().use { out -> input.copyTo(out) } }
                    conn.disconnect()
                    // sha256StreamHex closes the stream itself and yields lowercase hex, which is
                    // compared case-insensitively against the trimmed expected value.
                    val actual = tmp.inputStream().use { Crypto.sha256StreamHex(it) }
                    if (!actual.equals(expectedSha256.trim().lowercase(), ignoreCase = true)) {
                        // On a mismatch, only the temp file is removed and the existing dest is
                        // left untouched.
                        tmp.delete()
                        false
                    } else {
                        // The old file is removed first because renameTo may not overwrite an
                        // existing target. The rename's success becomes the return value.
                        if (dest.exists()) dest.delete()
                        tmp.renameTo(dest)
                    }
                }
            }
        } catch (_: Exception) {
            false
        }

    private fun isoUtc(millis: Long): String {
        // Locale.US keeps the digits ASCII. For example, millis 0 formats as
        // "1970-01-01T00:00:00Z".
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(millis))
    }

    /** Persist a /api/register or /api/heartbeat response onto prefs. */
    fun applyLicense(prefs: Prefs, resp: JSONObject) {
        // If "license" is absent, the stored state is kept.
        prefs.licenseState = resp.optString("license", prefs.licenseState)
        // isNull is true for both a missing key and JSON null, so in either case the stored expiry
        // stays.
        if (!resp.isNull("expires")) prefs.licenseExpires = resp.optString("expires", "")
        resp.optString("tier", "").let { if (it.isNotBlank()) prefs.tier = it }
        // If the key is missing, the current maxInstalls is kept.
        prefs.maxInstalls = resp.optInt("max_installs", prefs.maxInstalls)
        // A blank or absent key never overwrites a stored license key.
        resp.optString("license_key", "").let { if (it.isNotBlank()) prefs.licenseKey = it }
    }
}
