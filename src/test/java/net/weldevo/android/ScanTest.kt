package net.weldevo.android

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NotificationCompat
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import net.weldevo.android.TestProviders.eicar
import net.weldevo.android.TestProviders.file
import net.weldevo.android.TestSupport.app
import net.weldevo.android.TestSupport.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J3 scan now, J4 granted folder, J5 background scan, J6 new installs, and their rules. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val server = TestSupport.server()
    private val dir: File = Files.createTempDirectory("scan").toFile()
    private lateinit var prefs: Prefs

    @Before fun setUp() {
        TestSupport.startProviders()
        prefs = TestSupport.register(server, "")
    }

    @After fun tearDown() {
        server.stop()
        dir.deleteRecursively()
    }

    private fun alerts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(NotificationCompat.EXTRA_TEXT) }

    @Test fun scanNowScansDownloadsAndAppsThenReports() {
        TestProviders.downloads(file(dir, "invoice.pdf.exe", byteArrayOf(1)), file(dir, "eicar.txt", eicar),
            file(dir, "notes.txt", byteArrayOf(2)))
        TestProviders.install("com.example.bad", file(dir, "bad.apk", eicar))
        val main = TestSupport.openMain(prefs)
        val button = main.findViewById<Button>(R.id.btnScan)

        button.performClick()
        assertEquals("Protection is paused (license: expired).", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        prefs.licenseState = "active"
        button.performClick()
        assertFalse(button.isEnabled)
        val service = shadowOf(app).nextStartedService
        Robolectric.buildService(ScanService::class.java, service).create().startCommand(0, 1)
        waitUntil { button.isEnabled }

        val scanned = prefs.scannedTotal
        assertTrue(scanned >= 4)
        assertEquals("Scan complete: $scanned files, 3 new threat(s).", ShadowToast.getTextOfLatestToast())
        assertEquals("$scanned files scanned · 3 threats found", main.findViewById<TextView>(R.id.tvCounts).text.toString())
        assertTrue(prefs.lastScan > 0)
        val found = ThreatStore(app).list().map { "${it.kind} ${it.threat} ${it.originalPath} ${it.quarantined}" }.sorted()
        assertEquals(listOf(
            "apk EICAR-Test-File Installed app: com.example.bad (com.example.bad) false",
            "mediastore EICAR-Test-File Downloads/eicar.txt false",
            "mediastore Heuristic: double extension Downloads/invoice.pdf.exe false"), found)
        assertEquals(setOf("EICAR-Test-File|Downloads/eicar.txt", "Heuristic: double extension|Downloads/invoice.pdf.exe",
            "EICAR-Test-File|Installed app: com.example.bad (com.example.bad)"), server.detections.toSet())
        assertTrue(alerts().contains("EICAR-Test-File detected in eicar.txt. Open WeldeVo > Threats to act on it."))
        assertTrue(alerts().contains("Scan complete — $scanned files, 3 threat(s) found."))
        assertEquals("2 / 5 — a.apk", Notify.scanProgress(app, 2, 5, "a.apk").extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("expired", prefs.licenseState)
    }

    @Test fun grantedFolderIsKeptScannedAndQuarantined() {
        val folder = File(dir, "granted")
        val bad = file(folder, "sub/tool.com", eicar)
        val clean = file(folder, "ok.txt", byteArrayOf(3))
        TestProviders.documents(folder)
        val main = TestSupport.openMain(prefs)

        main.findViewById<Button>(R.id.btnGrantFolder).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(TestProviders.tree))
        assertEquals(TestProviders.tree.toString(), Prefs(app).safTreeUri)
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == TestProviders.tree && it.isWritePermission })
        assertEquals("Granted folder will be included in scans.", main.findViewById<TextView>(R.id.tvGrantedFolder).text)

        prefs.licenseState = "active"
        assertEquals(ScanJob.Result(2, 1), ScanJob.run(app))
        assertFalse(bad.exists())
        assertTrue(clean.exists())
        val item = ThreatStore(app).list().single()
        assertEquals("file EICAR-Test-File Granted folder/tool.com true ${TestProviders.tree}",
            "${item.kind} ${item.threat} ${item.originalPath} ${item.quarantined} ${item.safParentUri}")
        assertTrue(File(ThreatStore(app).dir, item.storedName!!).readBytes().contentEquals(eicar))
    }

    @Test fun periodicWorkRunsTheScan() {
        TestProviders.downloads(file(dir, "eicar.txt", eicar))
        prefs.licenseState = "active"
        ScanWorker.schedule(app)
        waitUntil { TestSupport.scanWork()?.periodCount == 1 }
        val spec = TestSupport.scanWork()!!
        assertEquals(TimeUnit.HOURS.toMillis(6), spec.intervalDuration)
        assertEquals(0, spec.runAttemptCount)
        assertEquals(1, ThreatStore(app).list().size)
        assertEquals(listOf("EICAR-Test-File|Downloads/eicar.txt"), server.detections)
        assertTrue(prefs.lastScan > 0)
    }

    private fun added(pkg: String, replacing: Boolean = false) = app.sendBroadcast(
        Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")).putExtra(Intent.EXTRA_REPLACING, replacing))

    @Test fun newInstallIsCheckedAgainstSignatures() {
        // Robolectric registers the manifest's receivers by action alone; the manifest's filter also
        // names the "package" scheme, which the system's broadcast carries.
        shadowOf(app).registeredReceivers.single { it.broadcastReceiver is PackageAddedReceiver }
            .intentFilter.addDataScheme("package")
        prefs.licenseState = "active"
        TestProviders.install("com.example.clean", file(dir, "clean.apk", byteArrayOf(4)))
        TestProviders.install("com.example.bad", file(dir, "bad.apk", eicar))
        added("com.example.clean")
        added("com.example.bad", replacing = true)
        added(app.packageName)
        added("com.example.bad")
        waitUntil { alerts().isNotEmpty() }
        val item = ThreatStore(app).list().single()
        assertEquals("apk EICAR-Test-File com.example.bad bad.apk", "${item.kind} ${item.threat} ${item.packageName} ${item.displayName}")
        assertEquals(1, prefs.detectedTotal)
        assertEquals(listOf("EICAR-Test-File|Installed app: com.example.bad (com.example.bad)"), server.detections)
        assertTrue(alerts().single()!!.startsWith("EICAR-Test-File detected in newly installed app"))
    }

    @Test fun doubleExtensionNeedsANameADocumentAndAnExecutable() {
        val names = listOf("invoice.PDF.exe", "photo.jpeg.apk", "a.zip.ps1", ".pdf.exe", "report.pdf", "setup.exe",
            "a.pdf.exe.txt", "a.pdf.docx")
        TestProviders.downloads(*names.map { file(dir, it, it.toByteArray()) }.toTypedArray())
        val found = Scanner.scan(app, emptyMap(), ThreatStore(app), null).findings.map { it.displayName }
        assertEquals(listOf("invoice.PDF.exe", "photo.jpeg.apk", "a.zip.ps1"), found)
    }

    @Test fun signatureFileParsing() {
        assertEquals(mapOf(Crypto.sha256Hex(eicar) to "EICAR-Test-File"), SigDb.load(app))
        val a = "A".repeat(64)
        SigDb.dbFile(app).writeText("# comment\n\n  $a  Trojan  One \n${"b".repeat(63)} Short\n" +
            "${"g".repeat(64)} NotHex\n${"c".repeat(64)}\n${a.lowercase()} Trojan Two\n")
        assertEquals(mapOf(a.lowercase() to "Trojan Two"), SigDb.load(app))
    }

    @Test fun recordedFindingIsNotReportedAgain() {
        TestProviders.downloads(file(dir, "eicar.txt", eicar))
        prefs.licenseState = "active"
        assertEquals(1, ScanJob.run(app).newFindings)
        prefs.licenseState = "active"
        assertEquals(ScanJob.Result(1, 0), ScanJob.run(app))
        assertEquals(1, server.detections.size)
        assertEquals(1, prefs.detectedTotal)
    }

    @Test fun noScanWithoutCredentials() {
        TestProviders.downloads(file(dir, "eicar.txt", eicar))
        prefs.licenseState = "active"
        prefs.clearCredentials()
        assertEquals(ScanJob.Result(0, 0), ScanJob.run(app))
        assertTrue(ThreatStore(app).list().isEmpty())
    }
}
