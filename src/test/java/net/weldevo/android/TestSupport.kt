package net.weldevo.android

import android.app.Application
import android.os.Build
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import java.nio.file.Path
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer

/** The host's parts that the tests supply, and the stand-in server they talk to. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun server(updates: Path = Path.of("stubs/updates")) = StandInServer(0, updates)

    fun url(server: StandInServer) = "http://127.0.0.1:${server.port()}"

    /**
     * Creates the manifest's InitializationProvider, as the system does at start, which initialises
     * WorkManager. The singletons of the previous test's application are dropped first.
     */
    fun startProviders() {
        for ((cls, name) in listOf(AppInitializer::class.java to "sInstance",
                WorkManagerImpl::class.java to "sDefaultInstance",
                WorkManagerImpl::class.java to "sDelegatedInstance")) {
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "net.weldevo.android.androidx-startup")
    }

    /** Registers this install with [server] as onboarding does, then sets the licence [state]. */
    fun register(server: StandInServer, state: String): Prefs {
        val prefs = Prefs(app)
        val res = Api.register(url(server), null, Build.MODEL, "1.0.0")!!
        prefs.serverUrl = url(server)
        prefs.installId = res.getString("install_id")
        prefs.token = res.getString("token")
        prefs.onboarded = true
        prefs.licenseState = state
        return prefs
    }

    /** The periodic scan work's spec (null before it is scheduled), read off the main thread. */
    fun scanWork(): WorkSpec? {
        var spec: WorkSpec? = null
        thread {
            val db = WorkManagerImpl.getInstance(app).workDatabase
            spec = db.workSpecDao().getWorkSpecIdAndStatesForName(ScanWorker.UNIQUE_NAME)
                .firstOrNull()?.let { db.workSpecDao().getWorkSpec(it.id) }
        }.join()
        return spec
    }

    /**
     * Opens MainActivity as on a device in use: the periodic scan that onboarding scheduled has
     * run once, and the heartbeat of onResume has answered, before the test sets the licence.
     */
    fun openMain(prefs: Prefs): MainActivity {
        prefs.licenseState = ""
        ScanWorker.schedule(app)
        waitUntil { scanWork()?.periodCount == 1 }
        prefs.licenseState = ""
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { prefs.licenseState == "expired" }
        return main
    }

    /** Runs the main looper until [done] holds: the app's threads post their results there. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
