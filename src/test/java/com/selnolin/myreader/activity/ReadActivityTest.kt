/*
 * Drives ReadActivity under Robolectric. `start` builds the activity, with an optional Book extra.
 * `await` then pumps the main looper until an asynchronous condition holds, failing after 20
 * seconds. The tests check three things: the first chapter is drawn and the next one is cached
 * through Api; the read-mode and brightness popup menus store their choice in ReadConfig and
 * AppSettings, so a second start sees it; and taps and drags on the reading view and the title
 * slide the panels of UpAndDownSlidingLayout. setUp installs FixedPaint for text and title before
 * any activity is built.
 */
package com.selnolin.myreader.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.selnolin.booklibrary.model.Book
import com.selnolin.myreader.R
import com.selnolin.myreader.api.Api
import com.selnolin.myreader.settings.AppSettings
import com.selnolin.myreader.witget.UpAndDownSlidingLayout
import com.selnolin.readlibrary.FixedPaint
import com.selnolin.readlibrary.ReadingView
import com.selnolin.readlibrary.config.ReadConfig
import com.selnolin.testsupport.StandInSites
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReadActivityTest {

    @Before
    fun setUp() {
        // Both paints are replaced before `start`, so every activity in these tests lays out its
        // pages with FixedPaint.
        ReadConfig.textPaint = FixedPaint()
        ReadConfig.titlePaint = FixedPaint()
    }

    /**
     * `setup` moves the activity through create, start and resume, and one idle lets work posted
     * during startup run. With no book, the intent carries no EXTRA_BOOK at all.
     */
    private fun start(book: Book? = null): ReadActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ReadActivity::class.java)
        book?.let { intent.putExtra(ReadActivity.EXTRA_BOOK, it) }
        val activity = Robolectric.buildActivity(ReadActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Each round lets 50 ms of main-looper time pass and sleeps 5 ms of real time so background
     * threads can progress. The assertTrue fails the test once 20 seconds of wall time have gone
     * by.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /**
     * A down and an up at the same point 10 ms apart, with no movement between them, so the view
     * receives a tap rather than a drag.
     */
    private fun tap(view: View, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Clicks the menu button, then returns the popup the application showed most recently and
     * asserts it is on screen. A later call on another activity therefore returns that activity's
     * popup.
     */
    private fun openMenu(activity: ReadActivity, button: Int): PopupWindow {
        activity.findViewById<View>(button).performClick()
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.also { assertTrue(it.isShowing) }
    }

    @Test
    fun showsTheFirstChapterAndFetchesTheNextOne() {
        // Every bookUrl is built on the returned address. `stop` runs in `finally` so a failed
        // assertion does not leave the sites running.
        val address = StandInSites.start()
        try {
            val activity = start(Book(name = "雾港夜行", author = "苏晚", bookUrl = "$address/mangg.net/book/2/"))
            val view = activity.findViewById<ReadingView>(R.id.read_view)
            // Page 0 exists only once the chapter has been fetched and split into pages, so this
            // waits for the first load.
            await { view.animController.pageLoader().getPage(0) != null }
            assertEquals("第一章 末班车", activity.findViewById<TextView>(R.id.read_title).text.toString())

            // Draws the view onto a bitmap of its own size. The shadow canvas records each text
            // draw, and joining them in order gives the title followed by the body with no
            // separator.
            val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
            view.draw(canvas)
            val drawn = (0 until shadowOf(canvas).textHistoryCount).joinToString("") { shadowOf(canvas).getDrawnTextEvent(it).text }
            assertEquals("第一章 末班车凌晨两点，雾从海上漫进街道。后座的乘客只说了一句：去码头。", drawn)

            // the chapter fills one page, so the next chapter is fetched (and cached) through Api
            await { Api.hasCachedContent("$address/mangg.net/book/2/2.html") }
        } finally {
            StandInSites.stop()
        }
    }

    @Test
    fun readModeMenuStoresTheModeAcrossStarts() {
        // Starting from mode 2 means the third option, 滑动, must be the one preselected.
        ReadConfig.setAnimationMode(2)
        val ids = listOf(R.id.menu_read_mode_wu, R.id.menu_read_mode_fugai, R.id.menu_read_mode_huadong, R.id.menu_read_mode_fangzhen)
        val activity = start()
        var menu = openMenu(activity, R.id.read_menu_mode)
        // Reads the options through the current `menu` variable, so after the reassignment below
        // it looks in the second activity's popup.
        fun options() = ids.map { menu.contentView.findViewById<TextView>(it) }
        assertEquals(listOf("无", "覆盖", "滑动", "仿真"), options().map { it.text.toString() })
        assertEquals(listOf(false, false, true, false), options().map { it.isSelected })
        // Each click leaves exactly one option selected: first 仿真 at index 3, then 无 at index 0.
        options()[3].performClick()
        assertEquals(listOf(false, false, false, true), options().map { it.isSelected })
        options()[0].performClick()
        assertEquals(listOf(true, false, false, false), options().map { it.isSelected })
        menu.dismiss()

        // ReadConfig.init reloads from the application. Mode 0 here shows that the click on 无 was
        // stored, not only held in the running config, and the fresh activity below preselects it.
        ReadConfig.init(activity.application)
        assertEquals(0, ReadConfig.getAnimationMode())
        menu = openMenu(start(), R.id.read_menu_mode)
        assertEquals(listOf(true, false, false, false), options().map { it.isSelected })
    }

    @Test
    fun brightnessMenuStoresAndAppliesTheBrightness() {
        val activity = start()
        val menu = openMenu(activity, R.id.read_menu_brightness)
        val switch = menu.contentView.findViewById<Switch>(R.id.menu_read_brightness_system)
        val seekBar = menu.contentView.findViewById<SeekBar>(R.id.menu_read_brightness_progress)
        fun brightness() = activity.window.attributes.screenBrightness
        // With nothing stored yet, the switch starts on (follow the system) and the seek bar runs
        // from 0 to 255.
        assertTrue(switch.isChecked)
        assertEquals(255, seekBar.max)

        // Calls the listener as a user drag would, with fromUser true. Moving the bar turns the
        // system switch off, stores 200, and sets the window brightness to 200/255, about 0.784.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 200, true)
        assertFalse(switch.isChecked)
        assertFalse(AppSettings.isSystemBrightness())
        assertEquals(200, AppSettings.getBrightness())
        assertEquals(200 / 255f, brightness(), 0.001f)

        // Switching on stores the system flag and resets the window to BRIGHTNESS_OVERRIDE_NONE.
        // Switching off again restores the stored 200 on both the bar and the window, not zero.
        switch.isChecked = true
        assertTrue(AppSettings.isSystemBrightness())
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0f)
        switch.isChecked = false
        assertEquals(200, seekBar.progress)
        assertEquals(200 / 255f, brightness(), 0.001f)

        // the next start applies the stored brightness
        assertEquals(200 / 255f, start().window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun panelsSlideOnTapsAndDrags() {
        val activity = start()
        val layout = activity.findViewById<UpAndDownSlidingLayout>(R.id.read_sliding_layout)
        val view = activity.findViewById<ReadingView>(R.id.read_view)
        val title = activity.findViewById<TextView>(R.id.read_title)
        // Taps land at the horizontal centre, 200 px down; a tap there toggles both panels
        // together.
        val center = view.width / 2f
        assertFalse(layout.isTopHidden || layout.isBottomHidden)

        tap(view, center, 200f)
        await { layout.isTopHidden && layout.isBottomHidden }
        // Hidden means the title's bottom edge is at or above the top of the screen.
        assertTrue("top panel moved off screen", title.bottom <= 0)
        tap(view, center, 200f)
        await { !layout.isTopHidden && !layout.isBottomHidden }
        // Shown again means the title sits back at y 0.
        assertEquals(0, title.top)

        // the top panel is the handle: dragged up it hides, tapped it comes back
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 40f, 0))
        title.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 100f, 0f, 0))
        // The release comes two seconds after the press, at y -20 from a start at 40. That slow 60
        // px drag hides only the top panel, and the bottom one stays.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 100f, -20f, 0))
        await { layout.isTopHidden }
        assertFalse(layout.isBottomHidden)
        // A tap on the hidden title at y 20 brings the top panel back.
        tap(title, 100f, 20f)
        await { !layout.isTopHidden }
    }
}
