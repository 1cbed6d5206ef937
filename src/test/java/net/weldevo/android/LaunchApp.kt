package net.weldevo.android

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import net.weldevo.android.TestSupport.app
import net.weldevo.android.TestSupport.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here, from the manifest's launcher, activates it
 * against the server given as -Dserver (the README's start command) and prints each screen.
 * Not one of the tests: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    private fun print(a: Activity) {
        println("== ${a.javaClass.simpleName}")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            when (v) {
                is Button -> println("[ ${v.text} ]")
                is TextView -> println(v.text.ifEmpty { v.hint ?: "" })
                is ViewGroup -> for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
        }
        walk(a.window.decorView)
    }

    @Test fun launch() {
        val server = System.getProperty("server") ?: error("Give -Dserver=<the stand-in server's URL>")
        TestSupport.startProviders()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val first = Robolectric.buildActivity(MainActivity::class.java, launcher).create().get()
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(first).nextStartedActivity)
            .setup().get()
        onboarding.findViewById<EditText>(R.id.etServer).setText(server)
        print(onboarding)
        onboarding.findViewById<Button>(R.id.btnActivate).performClick()
        val error = onboarding.findViewById<TextView>(R.id.tvError)
        waitUntil { onboarding.isFinishing || error.visibility == View.VISIBLE }
        if (!onboarding.isFinishing) return print(onboarding)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(onboarding).nextStartedActivity)
            .setup().get()
        Thread.sleep(1000)
        waitUntil { true }
        print(main)
    }
}
