package net.weldevo.android

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import net.weldevo.android.TestSupport.app
import net.weldevo.android.TestSupport.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J9 signature updates, J10 app update checks and J2's update banner, against the stand-in's feed. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val dir: File = Files.createTempDirectory("updates").toFile()
    private val server = TestSupport.server(dir.toPath())
    private val url = TestSupport.url(server)
    private val prefs = Prefs(app).apply { serverUrl = url }

    @After fun tearDown() {
        server.stop()
        dir.deleteRecursively()
    }

    private fun feed(version: String, sigsVersion: Int, sigs: String = "") {
        File(dir, "feed.properties").writeText("version=$version\nsigs_version=$sigsVersion\n")
        File(dir, "signatures.db").writeText(sigs)
    }

    private fun settings(versionName: String = "1.0.0"): SettingsActivity {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = versionName
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun click(s: SettingsActivity, button: Int): String {
        val msg = s.findViewById<TextView>(R.id.tvSettingsMsg)
        s.findViewById<Button>(button).performClick()
        waitUntil { !msg.text.endsWith("…") }
        return msg.text.toString()
    }

    @Test fun updateSignatures() {
        val hash = "d".repeat(64)
        feed("1.0.0", 2, "# feed\n$hash Fresh Threat\n")
        val s = settings()
        assertEquals("Signatures updated to v2.", click(s, R.id.btnUpdateSigs))
        assertEquals(mapOf(hash to "Fresh Threat"), SigDb.load(app))
        assertEquals(2, prefs.sigsVersion)
        assertEquals("Signatures are up to date (v2).", click(s, R.id.btnUpdateSigs))
        feed("1.0.0", 3, "# no entries\n")
        assertEquals("Signature update failed.", click(s, R.id.btnUpdateSigs))
        assertEquals(2, prefs.sigsVersion)
        File(dir, "feed.properties").delete()
        assertEquals("No update feed is available.", click(s, R.id.btnUpdateSigs))
    }

    @Test fun mismatchedHashKeepsTheDatabase() {
        feed("1.0.0", 2, "${"e".repeat(64)} Other\n")
        val db = SigDb.dbFile(app).apply { writeText("# old\n") }
        assertFalse(Api.downloadAndVerify(Api.resolveUrl("$url/", "/updates/signatures.db"), db, "0".repeat(64)))
        assertEquals("# old\n", db.readText())
        assertFalse(File(db.path + ".tmp").exists())
    }

    @Test fun checkAppOffersANewerVersion() {
        feed("1.2.10", 1)
        val s = settings("1.2.9")
        assertEquals("Version 1.2.10 is available from $url.\nOpen the download page", click(s, R.id.btnCheckApp))
        val tv = s.findViewById<TextView>(R.id.tvSettingsMsg)
        (tv.text as Spanned).getSpans(0, tv.text.length, ClickableSpan::class.java).single().onClick(tv)
        assertEquals("$url/download", shadowOf(s).nextStartedActivity.dataString)
        feed("1.2", 1)
        assertEquals("The app is up to date.", click(settings("1.2.0"), R.id.btnCheckApp))
        File(dir, "feed.properties").delete()
        assertEquals("No update feed is available.", click(s, R.id.btnCheckApp))
    }

    @Test fun mainShowsTheUpdateBannerOnceADay() {
        TestSupport.startProviders()
        feed("2.0.0", 1)
        val main = TestSupport.openMain(TestSupport.register(server, ""))
        val banner = main.findViewById<TextView>(R.id.tvUpdateBanner)
        waitUntil { banner.visibility == View.VISIBLE }
        assertEquals("Version 2.0.0 is available from $url.", banner.text.toString())
        val checked = prefs.lastUpdateCheck
        val again = TestSupport.openMain(prefs)
        Thread.sleep(200)
        waitUntil { true }
        assertEquals(View.GONE, again.findViewById<TextView>(R.id.tvUpdateBanner).visibility)
        assertEquals(checked, prefs.lastUpdateCheck)
    }
}
