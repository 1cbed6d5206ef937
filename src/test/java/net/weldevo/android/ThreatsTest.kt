package net.weldevo.android

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.nio.file.Files
import net.weldevo.android.TestProviders.file
import net.weldevo.android.TestSupport.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** J7: the threats screen and the store rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class ThreatsTest {
    private val dir: File = Files.createTempDirectory("threats").toFile()
    private val store = ThreatStore(app)
    private val noon = 1709640000000L // Mar 5, 2024, 12:00 UTC

    @After fun tearDown() {
        dir.deleteRecursively()
    }

    private fun quarantined(id: String, name: String, at: Long, parent: String?): ThreatItem {
        val copy = store.quarantineCopy(name) { "data of $name".byteInputStream() }!!
        return ThreatItem(id, "Threat $id", name, "Granted folder/$name", noon + at, true, "file",
            storedName = copy.name, safParentUri = parent).also { store.add(it) }
    }

    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0)
        rv.layout(0, 0, 1000, 10000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    @Test fun listsAndActsOnThreats() {
        val controller = Robolectric.buildActivity(ThreatsActivity::class.java).setup()
        val a = controller.get()
        assertEquals(View.VISIBLE, a.findViewById<TextView>(R.id.tvEmpty).visibility)

        val folder = File(dir, "granted").apply { mkdirs() }
        TestProviders.documents(folder)
        TestProviders.downloads()
        app.contentResolver.takePersistableUriPermission(TestProviders.tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val restored = quarantined("r", "back.pdf.exe", 5000, TestProviders.tree.toString())
        val deleted = quarantined("d", "gone.pdf.exe", 4000, null)
        store.add(ThreatItem("m", "Threat m", "dl.pdf.exe", "Downloads/dl.pdf.exe", noon + 3000, false, "mediastore",
            contentUri = "content://media/external/downloads/1"))
        store.add(ThreatItem("n", "Threat n", "x.pdf.exe", "x", noon + 2000, false, "mediastore"))
        store.add(ThreatItem("a", "Threat a", "base.apk", "Installed app: Bad (com.bad)", noon + 1000, false, "apk",
            packageName = "com.bad"))
        TestProviders.install("com.bad", file(dir, "base.apk", byteArrayOf(1)))
        controller.pause().resume()
        assertEquals(View.GONE, a.findViewById<TextView>(R.id.tvEmpty).visibility)

        val rv = a.findViewById<RecyclerView>(R.id.rvThreats)
        fun rows() = rows(rv)
        fun row(id: String) = rows()[store.list().indexOfFirst { it.id == id }]
        fun text(id: String, view: Int) = row(id).findViewById<TextView>(view).text.toString()
        assertEquals(listOf("Threat r", "Threat d", "Threat m", "Threat n", "Threat a"),
            rows().map { it.findViewById<TextView>(R.id.tvThreatName).text.toString() })
        assertEquals("back.pdf.exe", text("r", R.id.tvFileName))
        assertTrue(text("r", R.id.tvPath).startsWith("Granted folder/back.pdf.exe\nMar 5, 2024"))
        assertEquals("Quarantined", text("r", R.id.tvState))
        assertEquals("Found, not moved", text("m", R.id.tvState))
        assertEquals(View.GONE, row("m").findViewById<Button>(R.id.btnRestore).visibility)
        assertEquals("Uninstall app", text("a", R.id.btnDelete))

        row("r").findViewById<Button>(R.id.btnRestore).performClick()
        assertEquals("data of back.pdf.exe", File(folder, "back.pdf.exe").readText())
        assertFalse(File(store.dir, restored.storedName!!).exists())
        assertEquals("Restored to its original location.", ShadowToast.getTextOfLatestToast())

        row("d").findViewById<Button>(R.id.btnDelete).performClick()
        assertFalse(File(store.dir, deleted.storedName!!).exists())

        row("m").findViewById<Button>(R.id.btnDelete).performClick()
        val consent = shadowOf(a).nextStartedActivityForResult
        assertEquals("test.DELETE_CONSENT", consent.intent.action)
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Delete was not confirmed.", ShadowToast.getTextOfLatestToast())
        row("m").findViewById<Button>(R.id.btnDelete).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast())

        row("n").findViewById<Button>(R.id.btnDelete).performClick()
        row("a").findViewById<Button>(R.id.btnDelete).performClick()
        val uninstall = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:com.bad", uninstall.dataString)
        assertEquals(listOf("a"), store.list().map { it.id })
        assertEquals(1, rv.adapter!!.itemCount)
        shadowOf(app.packageManager).removePackage("com.bad")
        row("a").findViewById<Button>(R.id.btnDelete).performClick()
        assertEquals(listOf<ThreatItem>(), store.list())
        assertEquals(View.VISIBLE, a.findViewById<TextView>(R.id.tvEmpty).visibility)
    }

    @Test fun deletesADownloadAgainOnceAndroid10Consents() {
        val download = file(dir, "dl.pdf.exe", byteArrayOf(1))
        val media = TestProviders.downloads(download)
        store.add(ThreatItem("m", "Threat m", "dl.pdf.exe", "Downloads/dl.pdf.exe", noon, false, "mediastore",
            contentUri = "content://media/external/downloads/1"))
        val a = Robolectric.buildActivity(ThreatsActivity::class.java).setup().get()
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            rows(a.findViewById(R.id.rvThreats)).single().findViewById<Button>(R.id.btnDelete).performClick()
            val consent = shadowOf(a).nextStartedActivityForResult
            media.consented = true
            shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertFalse(download.exists())
        assertEquals(listOf<ThreatItem>(), store.list())
    }

    @Test fun unreadableRecordsAreKeptAside() {
        val partial = "[{\"id\":\"x\",\"threat\":\"Thr"
        File(store.dir, "threats.json").writeText(partial)
        quarantined("q", "q.pdf.exe", 0, null)
        assertEquals(partial, File(store.dir, "threats.json.bad").readText())
        assertEquals(listOf("q"), store.list().map { it.id })
    }

    @Test fun restoreKeepsTheCopyWithoutGrantOrWhenTaken() {
        val noGrant = quarantined("g", "a.pdf.exe", 1, TestProviders.tree.toString())
        assertFalse(store.restore(noGrant))
        val taken = file(dir, "b.pdf.exe", byteArrayOf(1))
        val local = quarantined("t", "b.pdf.exe", 2, null).copy(originalPath = taken.path)
        store.remove("t")
        store.add(local)
        assertFalse(store.restore(local))
        assertEquals(listOf("t", "g"), store.list().map { it.id })
        assertTrue(File(store.dir, noGrant.storedName!!).exists() && File(store.dir, local.storedName!!).exists())
        assertEquals(listOf(null, null), store.list().map { it.contentUri ?: it.packageName })
    }
}
