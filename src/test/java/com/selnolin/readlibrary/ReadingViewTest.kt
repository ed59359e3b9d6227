/*
 * Drives a laid-out ReadingView with touch events and the Robolectric main Looper, checking page
 * turns, menu taps, re-layout after a size or height change, and when RequestData is asked for a
 * neighbouring chapter. The RequestData callbacks only record their calls and never answer, so
 * every turn stays inside the one 4-page chapter. Layout finishes off the main thread, so tests
 * wait in awaitLayout. Each gesture ends with finish, which runs the page animation to its end
 * before the page index is checked.
 */
package com.selnolin.readlibrary

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.selnolin.readlibrary.config.ReadConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * A 300 x 400 ReadingView over a chapter of 1000 letters, 4 pages with 10 x 20 glyphs.
 */
@RunWith(RobolectricTestRunner::class)
class ReadingViewTest {
    /**
     * Prefetch requests in order, as "prev" or "next"; setUp clears them, so each test sees only
     * the requests from its own load.
     */
    private val calls = ArrayList<String>()
    private val text = (0 until 1000).map { 'a' + it % 26 }.joinToString("")
    private lateinit var view: ReadingView
    /**
     * This is a getter, so each use asks the view's current animController; view is only assigned
     * in setUp.
     */
    private val loader get() = view.animController.pageLoader()

    @Before
    fun setUp() {
        // ReadConfig is global; setUp sets the paints and animation mode 1 again before each test,
        // because one test switches the mode to 0.
        ReadConfig.textPaint = FixedPaint()
        ReadConfig.titlePaint = FixedPaint()
        ReadConfig.setAnimationMode(1)
        view = ReadingView(Robolectric.buildActivity(Activity::class.java).setup().get())
        // The callbacks are never invoked, so no content for another chapter ever arrives.
        view.requestData = object : ReadingView.RequestData {
            override fun prefetchPrev(position: Int, callback: (content: String?, isOver: Boolean) -> Unit) {
                calls.add("prev")
            }

            override fun prefetchNext(position: Int, callback: (content: String?, isOver: Boolean) -> Unit) {
                calls.add("next")
            }
        }
        // Laying out gives the view its 300 x 400 size; setUp waits for both prefetches of that
        // first pass, then clears them.
        view.layout(0, 0, 300, 400)
        // no pages yet: both neighbours are asked for
        awaitLayout { calls.size == 2 }
        calls.clear()
    }

    /** Layout runs on a worker thread; its prefetch is posted 500 ms later on the main Looper. */
    private fun awaitLayout(done: () -> Boolean) {
        // The 10 s limit makes a layout that never finishes fail the test instead of hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("layout did not finish", System.currentTimeMillis() < end)
            // Each round moves the paused main Looper's clock 100 ms, so a delayed post comes due
            // after a few rounds; the sleep gives the worker thread time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    private fun load(position: Int) {
        // The prefetch recorded by the new layout marks its end, so load returns only once the
        // pages for the position are in place.
        view.setData(text, "第一章", position)
        awaitLayout { calls.isNotEmpty() }
    }

    /**
     * All touches are at y 200, mid-height, with downTime 0; the event times decide how fast the
     * gesture is.
     */
    private fun touch(action: Int, x: Float, time: Long) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 200f, 0))

    /** A gesture through the given x positions, [step] ms apart, then the page animation run to its end. */
    private fun gesture(vararg xs: Float, step: Long = 1000) {
        // Down comes at time 0, each move step ms later, and up one step after the last move: at
        // 1000 ms per step a gesture is a slow drag, at 10 ms a fling.
        touch(MotionEvent.ACTION_DOWN, xs[0], 0)
        xs.drop(1).forEachIndexed { i, x -> touch(MotionEvent.ACTION_MOVE, x, (i + 1) * step) }
        touch(MotionEvent.ACTION_UP, xs.last(), xs.size * step)
        finish()
    }

    private fun finish() {
        // One second of Looper time lets the animation's posted work run; computeScroll is then
        // called directly to apply its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.computeScroll()
    }

    @Test
    fun tapsDragsAndFlingsTurnPagesWithinTheChapter() {
        load(0)
        // Position 0 is at the chapter's start, so only the previous chapter is asked for.
        assertEquals(listOf("prev"), calls)
        var menu = 0
        view.onMenuClick = { menu++ }

        // A tap at the left edge asks for the previous page, but page 0 has none, so the page
        // stays 0.
        gesture(10f)
        assertEquals("no page before the first", 0, loader.getCurrentPagePosition())
        // A tap at 290 of 300 starts a slide, and the page index changes only once finish lets the
        // slide end.
        touch(MotionEvent.ACTION_DOWN, 290f, 0)
        touch(MotionEvent.ACTION_UP, 290f, 50)
        assertEquals("turns when the slide ends", 0, loader.getCurrentPagePosition())
        finish()
        assertEquals(1, loader.getCurrentPagePosition())
        gesture(10f)
        assertEquals(0, loader.getCurrentPagePosition())
        // The drag moves 50 px left and springs back; the drag below moves 180 px and turns
        // forward.
        gesture(200f, 170f, 150f)
        assertEquals("a short drag springs back", 0, loader.getCurrentPagePosition())
        gesture(280f, 250f, 100f)
        assertEquals(1, loader.getCurrentPagePosition())
        // The move is only 40 px, but in 20 ms, so it turns as a fling.
        gesture(280f, 270f, 240f, step = 10)
        assertEquals("a fling turns", 2, loader.getCurrentPagePosition())
        // A 180 px drag to the right turns back one page.
        gesture(20f, 40f, 200f)
        assertEquals(1, loader.getCurrentPagePosition())

        // A tap at the centre, 150, calls onMenuClick and turns nothing.
        gesture(150f)
        assertEquals(1, menu)
        assertEquals(1, loader.getCurrentPagePosition())

        // 无: a tap turns at once
        ReadConfig.setAnimationMode(0)
        // In mode 0 the page turns during the up event itself, so it is checked without finish.
        touch(MotionEvent.ACTION_DOWN, 290f, SystemClock.uptimeMillis())
        touch(MotionEvent.ACTION_UP, 290f, SystemClock.uptimeMillis())
        assertEquals(2, loader.getCurrentPagePosition())
        gesture(290f)
        gesture(290f)
        gesture(280f, 250f, 100f)
        // From page 2, two taps and a drag ask for pages 3, 4 and 5, but the chapter ends at page
        // 3.
        assertEquals("no page after the last", 3, loader.getCurrentPagePosition())
    }

    @Test
    fun aSizeChangeLaysOutAgainKeepingThePosition() {
        // Char 500 of 1000 falls on page 1 or 2; first is the char index getCurrentPosition
        // reports for it.
        load(500)
        val page = loader.getCurrentPagePosition()
        assertTrue(page in 1..2)
        val first = loader.getCurrentPosition()
        assertTrue(first in 1..500)
        val old = loader.getPage(0)
        // A 200 x 300 view holds less per page, so the same char must move to a later page index,
        // and the new page 0 from getPage must still hold it.
        view.layout(0, 0, 200, 300)
        awaitLayout { loader.getPage(0) !== old }
        assertTrue(loader.getPage(0)!!.lines.any { l -> l.chars.orEmpty().any { it.index == first } })
        assertTrue(loader.getCurrentPagePosition() > page)
        // a new height alone splits the same lines again and stays on the same text
        val shown = loader.getPage(0)
        val at = loader.getCurrentPosition()
        // The wait ends when page 0 is replaced, and the new one must still hold the char at the
        // earlier position.
        loader.rePaging(150)
        awaitLayout { loader.getPage(0) !== shown }
        assertTrue(loader.getPage(0)!!.lines.any { l -> l.chars.orEmpty().any { it.index == at } })
    }

    @Test
    fun layoutResultsReachThePagesOnTheMainThreadOnly() {
        view.setData(text, "第一章", 0)
        // The main Looper is not idled during the sleep, and the test expects a finished layout to
        // reach the pages only through the main thread, so page 0 must still be null.
        Thread.sleep(300)
        assertTrue("a worker thread replaced the pages", loader.getPage(0) == null)
        awaitLayout { loader.getPage(0) != null }
    }

    @Test
    fun nearTheEndTheNextChapterIsAskedFor() {
        // 990 is on the last page, so only the next chapter is asked for, the mirror of load(0).
        load(990)
        assertEquals(listOf("next"), calls)
    }
}
