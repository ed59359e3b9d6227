/*
 * Exercises custom widgets against a plain Activity. It covers ConfirmCancelDialog's texts,
 * colours and callbacks; TabItem reading text, icon and layout from XML attributes;
 * LoadMoreAdapter placing a footer after the data and giving it a whole grid row; and
 * UpAndDownSlidingLayout hiding its bottom panel on a quick short flick. Widgets are built
 * directly and driven through their click, touch and bind methods, with the main looper idled
 * wherever animation runs.
 */
package com.selnolin.myreader.witget

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.selnolin.myreader.R
import com.selnolin.myreader.loadmore.LoadMoreAdapter
import com.selnolin.myreader.witget.dialog.ConfirmCancelDialog
import com.selnolin.tabs.TabItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    /**
     * JUnit creates a new test instance per test, so every test gets a freshly set-up activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun confirmCancelDialog() {
        val calls = ArrayList<String>()
        val dialog = ConfirmCancelDialog(activity)
        dialog.setTitleText("删除")
        dialog.setContentText("确定删除这本书？")
        dialog.setCancelButton("取消", callback = object : ConfirmCancelDialog.CancelCallback {
            override fun cancel() { calls.add("cancel") }
        })
        dialog.setConfirmButton("确定", callback = object : ConfirmCancelDialog.ConfirmCallback {
            override fun onConfirm() { calls.add("confirm") }
        })
        dialog.show()
        fun view(id: Int) = dialog.findViewById<TextView>(id)
        assertEquals("删除", view(R.id.dialog_confirm_cancel_title).text.toString())
        assertEquals("确定删除这本书？", view(R.id.dialog_confirm_cancel_content).text.toString())
        assertEquals("取消", view(R.id.dialog_confirm_cancel_cancel).text.toString())
        assertEquals("确定", view(R.id.dialog_confirm_cancel_confirm).text.toString())
        assertEquals(ContextCompat.getColor(activity, R.color.fontColor4), view(R.id.dialog_confirm_cancel_title).currentTextColor)
        assertEquals(ContextCompat.getColor(activity, R.color.fontColor7), view(R.id.dialog_confirm_cancel_cancel).currentTextColor)
        assertEquals(ContextCompat.getColor(activity, R.color.fontColor8), view(R.id.dialog_confirm_cancel_confirm).currentTextColor)

        // Back does not close the dialog and outside touches do not cancel it, so only the two
        // buttons dismiss it.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside)
        // Each button dismisses the dialog and runs its own callback, and `calls` records them in
        // click order.
        view(R.id.dialog_confirm_cancel_confirm).performClick()
        assertFalse(dialog.isShowing)
        dialog.show()
        view(R.id.dialog_confirm_cancel_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("confirm", "cancel"), calls)
    }

    @Test
    fun tabItemReadsXml() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.text, "书架")
            .addAttribute(android.R.attr.icon, "@drawable/ic_added")
            .addAttribute(android.R.attr.layout, "@layout/dialog_loading")
            .build()
        // The text, icon and layout attributes land in `text`, `icon` and `layoutResId`. A TabItem
        // built without attributes has layoutResId 0.
        val tab = TabItem(activity, attrs)
        assertEquals("书架", tab.text.toString())
        assertNotNull(tab.icon)
        assertEquals(R.layout.dialog_loading, tab.layoutResId)
        assertEquals(0, TabItem(activity).layoutResId)
    }

    /**
     * A bare holder; the adapter only records which bind method ran.
     */
    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Reports three data items and records each bind as its kind plus position, so the test can
     * tell which footer variant was bound.
     */
    private class Adapter(val bound: ArrayList<String>) : LoadMoreAdapter<Holder, Holder>() {
        override fun createItemViewHolder(parent: ViewGroup) = Holder(View(parent.context))
        override fun createFooterViewHolder(parent: ViewGroup) = Holder(TextView(parent.context))
        override fun bindItemViewHolder(holder: Holder, position: Int) { bound.add("item$position") }
        override fun bindLoadingFooter(holder: Holder, position: Int) { bound.add("loading$position") }
        override fun bindLoadCompleteFooter(holder: Holder, position: Int) { bound.add("complete$position") }
        override fun bindLoadEndFooter(holder: Holder, position: Int) { bound.add("end$position") }
        override fun getDataCount() = 3
    }

    @Test
    fun loadMoreFooterIsLastAndSpansGridRow() {
        val bound = ArrayList<String>()
        val adapter = Adapter(bound)
        val recycler = RecyclerView(activity)
        val grid = GridLayoutManager(activity, 3)
        recycler.layoutManager = grid
        recycler.adapter = adapter
        // Three items plus one footer give four positions.
        assertEquals(4, adapter.itemCount)
        // With three columns the items take one span each and the footer at position 3 takes all
        // three, giving it a row of its own.
        assertEquals(listOf(1, 1, 1, 3), (0..3).map { grid.spanSizeLookup.getSpanSize(it) })
        // Creates a holder of the view type at `position` and binds it directly, with no layout
        // pass.
        fun bind(position: Int) =
            adapter.bindViewHolder(adapter.createViewHolder(recycler, adapter.getItemViewType(position)), position)
        bind(2)
        // Binding the footer after each loadState change runs the matching method: LOADING,
        // LOADING_COMPLETE and LOADING_END give loading3, complete3 and end3.
        for (state in listOf(LoadMoreAdapter.LOADING, LoadMoreAdapter.LOADING_COMPLETE, LoadMoreAdapter.LOADING_END)) {
            adapter.loadState = state
            bind(3)
        }
        assertEquals(listOf("item2", "loading3", "complete3", "end3"), bound)
    }

    @Test
    fun quickShortVerticalFlickHidesTheBottomPanel() {
        val layout = UpAndDownSlidingLayout(activity, null)
        // Adds two children 200 px and 300 px high and a third that fills the parent (-1 is
        // MATCH_PARENT); the third becomes the touch handle.
        listOf(200, 300, 0).forEach { layout.addView(View(activity), RelativeLayout.LayoutParams(-1, if (it > 0) it else -1)) }
        activity.setContentView(layout)
        // Measured and laid out by hand so the children have positions before any touch arrives.
        layout.measure(480, 800)
        layout.layout(0, 0, 480, 800)
        val handle = layout.getChildAt(2)
        // Touches reach the layout through onTouch, with the handle as the source view.
        layout.setScrollEvent(handle)
        val down = SystemClock.uptimeMillis()
        // 40 px down in 30 ms: less than half the 200 px panel, but fast
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 115f, MotionEvent.ACTION_MOVE to 130f,
            MotionEvent.ACTION_UP to 140f).forEachIndexed { i, (action, y) ->
            layout.onTouch(handle, MotionEvent.obtain(down, down + i * 10L, action, 50f, y, 0))
        }
        // Polls up to 300 times, idling the main looper and sleeping 10 ms, until the panel is
        // hidden. return@repeat skips only the rest of one round, so the loop runs on without
        // waiting once it is hidden.
        repeat(300) {
            if (layout.isBottomHidden) return@repeat
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(layout.isBottomHidden)
    }
}
