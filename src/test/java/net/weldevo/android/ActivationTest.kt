package net.weldevo.android

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.net.ServerSocket
import net.weldevo.android.TestSupport.app
import net.weldevo.android.TestSupport.url
import net.weldevo.android.TestSupport.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1 activate, J2 status, J8 settings, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private val server = TestSupport.server()

    @Before fun setUp() = TestSupport.startProviders()

    @After fun tearDown() = server.stop()

    private fun launch(): OnboardingActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launcher).create().get()
        val next = shadowOf(main).nextStartedActivity
        assertTrue(main.isFinishing)
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(OnboardingActivity::class.java, next).setup().get()
    }

    private fun activate(a: OnboardingActivity, server: String, key: String): TextView {
        a.findViewById<EditText>(R.id.etServer).setText(server)
        a.findViewById<EditText>(R.id.etKey).setText(key)
        val button = a.findViewById<Button>(R.id.btnActivate)
        button.performClick()
        waitUntil { button.isEnabled || a.isFinishing }
        return a.findViewById(R.id.tvError)
    }

    @Test fun activatesThenMainShowsPausedStatusAndHeartbeats() {
        val a = launch()
        activate(a, url(server) + "/", "")
        assertTrue(a.isFinishing)
        val prefs = Prefs(app)
        assertEquals(url(server), prefs.serverUrl)
        assertTrue(server.installs.containsKey(prefs.installId))
        assertEquals(server.installs[prefs.installId]!!["token"], prefs.token)
        assertEquals("expired", prefs.licenseState)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ScanWorker.UNIQUE_NAME).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        prefs.scannedTotal = 12
        prefs.sigsVersion = 3
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitUntil { server.installs[prefs.installId]!!["scanned"] == "12" }
        fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
        assertEquals(app.getString(R.string.status_paused), text(R.id.tvStatus))
        assertTrue(text(R.id.tvStatusDetail).contains("expired"))
        assertEquals("Plan: — · up to 1 device(s)", text(R.id.tvPlan))
        assertEquals("Signatures: v3", text(R.id.tvSigs))
        assertEquals("Last scan: never", text(R.id.tvLastScan))
        assertEquals("12 files scanned · 0 threats found", text(R.id.tvCounts))
    }

    @Test fun activationErrorsShowAndReenableTheButton() {
        val a = launch()
        assertEquals("License key KEY-1 is not valid.", activate(a, url(server), "key-1").text.toString())
        assertEquals(app.getString(R.string.activate), a.findViewById<Button>(R.id.btnActivate).text.toString())
        assertEquals("Enter your server URL.", activate(a, " ", "").text.toString())
        val closed = ServerSocket(0).use { it.localPort }
        val error = activate(a, "http://127.0.0.1:$closed", "")
        assertTrue(error.text.startsWith("Could not reach the server"))
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("", Prefs(app).installId)
    }

    @Test fun settingsSaveReregisters() {
        val prefs = TestSupport.register(server, "")
        val oldId = prefs.installId
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val msg = s.findViewById<TextView>(R.id.tvSettingsMsg)
        fun save(server: String, key: String): String {
            s.findViewById<EditText>(R.id.etServer).setText(server)
            s.findViewById<EditText>(R.id.etKey).setText(key)
            s.findViewById<Button>(R.id.btnSave).performClick()
            waitUntil { !msg.text.endsWith("…") }
            return msg.text.toString()
        }
        assertEquals("Registered. License: expired.", save(url(server) + "/", ""))
        assertNotEquals(oldId, prefs.installId)
        assertEquals(server.installs[prefs.installId]!!["token"], prefs.token)
        assertEquals("Server URL cannot be empty.", save("", ""))
        assertEquals("License key ABC is not valid.", save(url(server), "abc"))
    }
}
