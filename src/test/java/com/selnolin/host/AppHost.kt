/*
 * Runs the app under Robolectric as a program, not as a check: it opens the manifest's launcher
 * activity, keeps the main looper running until the splash starts another activity, opens that one
 * too, and prints the visible text of each screen. main runs the single test through JUnitCore and
 * turns its outcome into the exit code.
 */
package com.selnolin.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selnolin.testsupport.StandInSites
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The host's part only, not a test: starts ReadApp and the launcher activity as the manifest declares them under
 * Robolectric, runs until the splash hands over to the main screen, and prints what each screen shows.
 * With -Dstandin=start it first starts the stand-in sites and points the app at them; with -Dstandin=ADDRESS it
 * points the app at a stand-in already running there. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        // No standin property leaves the app's configured sites untouched.
        when (val standIn = System.getProperty("standin")) {
            null -> {}
            "start" -> println("stand-in sites at " + StandInSites.start())
            else -> StandInSites.pointAppAt(standIn)
        }
        val context = RuntimeEnvironment.getApplication()
        // Uses the activity the manifest marks as the launcher, the way a device would start it.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = launchActivity(launch)
        show(splash)
        var next: Intent? = null
        var seconds = 0
        // Polls once a second, up to 15 seconds; each round runs pending main-looper work and
        // prints the splash again, so its text is shown as it changes.
        while (next == null && seconds < 15) {
            Thread.sleep(1000)
            seconds++
            shadowOf(Looper.getMainLooper()).idle()
            show(splash)
            // Robolectric records the splash's startActivity call here instead of starting the
            // activity.
            next = shadowOf(splash).nextStartedActivity
        }
        // Fails with an error if 15 seconds pass without a handover.
        val main = launchActivity(next ?: error("the splash did not hand over"))
        // Gives the main screen about five seconds of looper time before printing it.
        repeat(10) {
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
        }
        show(main)
    }

    private fun launchActivity(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs create, start and resume, and visible attaches the window so the views can be
        // read.
        return Robolectric.buildActivity(type, intent).setup().visible().get()
    }

    private fun show(activity: Activity) {
        val texts = ArrayList<String>()
        collect(activity.window.decorView, texts)
        println("[${activity.javaClass.simpleName}] " + texts.joinToString(" | "))
    }

    private fun collect(view: View, texts: ArrayList<String>) {
        // A view that is not visible hides its whole subtree; the others are walked depth first in
        // child order.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString().trim())
        if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it), texts) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Failures print their stack traces, and the exit status is 1 when any failed.
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
