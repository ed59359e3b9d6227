/*
 * Checks the splash screen under Robolectric: what it shows from cached history, its countdown
 * label, and the ways it hands over to MainActivity (skip, countdown end, or a tap). A handover
 * means the splash is finishing and MainActivity is the next started activity.
 */
package com.selnolin.myreader

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.selnolin.myreader.activity.MainActivity
import com.selnolin.myreader.util.ContentCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun assertOpenedMain(splash: Activity) {
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun showsYearTextAndHistoryInOrderThenSkipOpensMain() {
        // Today's date as month and day is the entry name the history is cached under.
        val today = SimpleDateFormat("MMdd", Locale.CHINA).format(System.currentTimeMillis())
        ContentCache.save(AppUtils.toCacheKey("historyToday"), today,
            """[{"title":"b","order":2,"content":"乙"},{"title":"c","order":3,"content":"丙"},{"title":"a","order":1,"content":"甲"}]""")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var waited = 0
        val skip = Regex("跳过\\(\\d\\)")
        // Waits up to 500 rounds of 10 ms for both the history text and the skip label to appear.
        while (!(text(splash, R.id.activity_splash_history_content).isNotEmpty() &&
                    text(splash, R.id.activity_splash_history_skip).matches(skip)) && waited++ < 500) {
            idle()
            Thread.sleep(10)
        }
        // Entries appear sorted by their order field, whatever order they were saved in, each
        // followed by a blank line and the last by one newline.
        assertEquals("甲\n\n乙\n\n丙\n", text(splash, R.id.activity_splash_history_content))
        assertEquals(Calendar.getInstance().get(Calendar.YEAR).toString(), text(splash, R.id.activity_splash_year))
        assertEquals("读书，让生活更美好", text(splash, R.id.activity_splash_message))
        assertTrue(text(splash, R.id.activity_splash_history_skip).matches(skip))

        splash.findViewById<TextView>(R.id.activity_splash_history_skip).performClick()
        assertOpenedMain(splash)
    }

    @Test
    fun countdownTicksToZeroThenOpensMain() {
        // created without onResume, so only the ticks run here drive the countdown
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        val tick = splash.TickTask()
        // Ten ticks count 9 down to 0 without opening anything; the eleventh tick hands over.
        for (left in 9 downTo 0) {
            tick.run()
            idle()
            assertEquals("跳过($left)", text(splash, R.id.activity_splash_history_skip))
        }
        // Reaching 0 does not yet open the main screen.
        assertNull(shadowOf(splash).nextStartedActivity)
        tick.run()
        idle()
        assertOpenedMain(splash)
    }

    @Test
    fun countdownRunsOnceASecondAfterPauseAndResumeAndEndsWithTheScreen() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        // Reads the number in the skip label after letting the looper run.
        fun left(): Int { idle(); return text(splash, R.id.activity_splash_history_skip).filter(Char::isDigit).toInt() }
        var waited = 0
        while (!text(splash, R.id.activity_splash_history_skip).startsWith("跳过(") && waited++ < 500) { idle(); Thread.sleep(10) }
        val shown = left()
        // A pause and resume must not leave two countdowns running.
        controller.pause().resume()
        Thread.sleep(2500)
        // the tick right after resume and then one a second
        assertTrue(left() >= shown - 3)
        // After destroy no tick runs, so the number stays where it was and nothing is opened.
        controller.pause().stop().destroy()
        val last = left()
        Thread.sleep(1500)
        assertEquals(last, left())
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun tappingTheScreenOpensMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        // A tap on the root of the content opens the main screen.
        splash.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        assertOpenedMain(splash)
    }
}
