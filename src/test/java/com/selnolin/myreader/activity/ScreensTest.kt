package com.selnolin.myreader.activity

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.selnolin.booklibrary.clearTables
import com.selnolin.booklibrary.db.dao.BookDao
import com.selnolin.booklibrary.model.BookInfo
import com.selnolin.myreader.R
import com.selnolin.myreader.witget.dialog.LoadingDialog
import com.squareup.picasso.PicassoProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each round drains the main looper before checking, so the condition is tested right after
     * pending work. 500 rounds with 10 ms sleeps allow at least five seconds before the
     * AssertionError.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * With no intent given, an explicit one for `type` is built, so the screen receives no extras.
     */
    private fun <T : android.app.Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().get()

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun about() {
        val about = start(AboutActivity::class.java)
        assertEquals("1.0.0", text(about, R.id.activity_about_version))
        // The expected year is read from the clock at run time, so the line stays correct in any
        // year.
        assertEquals("Copyright © ${Calendar.getInstance().get(Calendar.YEAR)} selnolin. All rights reserved.",
            text(about, R.id.activity_about_copyright))
        about.findViewById<TextView>(R.id.activity_about_privacy_policy).performClick()
        // The privacy link must start ProvisionActivity with PRIVACY_POLICY_EXTRA under the key
        // extraParam.
        val next = shadowOf(about).nextStartedActivity
        assertEquals(ProvisionActivity::class.java.name, next.component!!.className)
        assertEquals(ProvisionActivity.PRIVACY_POLICY_EXTRA, next.getStringExtra("extraParam"))
        about.findViewById<ImageView>(R.id.about_top_navigation_bar_back).performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun provisionShowsAssetOnlyForKnownExtra() {
        // The started intent is only recorded on the application, so the test takes it from there
        // and builds the activity with it.
        ProvisionActivity.start(app, ProvisionActivity.PRIVACY_POLICY_EXTRA)
        val provision = start(ProvisionActivity::class.java, shadowOf(app).nextStartedActivity)
        // The message fills in asynchronously, so the test waits for it before checking the title
        // and the text.
        idleUntil { text(provision, R.id.activity_provision_message).isNotEmpty() }
        assertEquals("隐私政策", text(provision, R.id.provision_top_navigation_bar_title))
        assertTrue(text(provision, R.id.activity_provision_message).startsWith("MyReader 隐私政策"))
        val dialog = ShadowDialog.getLatestDialog()
        // The LoadingDialog was shown while loading and is hidden once the text is in.
        assertTrue(dialog is LoadingDialog && ShadowDialog.getShownDialogs().contains(dialog) && !dialog.isShowing)

        // A missing extra and an unknown one both leave the message empty. No further dialog is
        // ever shown, so the count of shown dialogs stays at one.
        for (extra in listOf(null, "other")) {
            val intent = Intent(app, ProvisionActivity::class.java)
            if (extra != null) intent.putExtra("extraParam", extra)
            val empty = start(ProvisionActivity::class.java, intent)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("", text(empty, R.id.activity_provision_message))
            assertEquals(1, ShadowDialog.getShownDialogs().size)
        }
    }

    @Test
    fun loadingDialogThroughBaseActivity() {
        val activity = start(AboutActivity::class.java)
        // The arguments are message, background colour, text colour and text size in sp. In pixels
        // the size is 20 times scaledDensity.
        activity.showLoadingDialog("加载中", 0xFF102030.toInt(), 0xFF405060.toInt(), 20f)
        val dialog = ShadowDialog.getLatestDialog() as LoadingDialog
        val message = dialog.findViewById<TextView>(R.id.dialog_loading_message)
        // The background colour is read from the first child of the dialog's content frame.
        val root = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertTrue(dialog.isShowing)
        assertEquals("加载中", message.text.toString())
        assertEquals(0xFF405060.toInt(), message.currentTextColor)
        assertEquals(0xFF102030.toInt(), (root.background as ColorDrawable).color)
        assertEquals(20f * activity.resources.displayMetrics.scaledDensity, message.textSize)
        activity.dismissLoadingDialog()
        assertFalse(dialog.isShowing)
        // a size of 1 or less keeps the current size; the default colours are white and black
        activity.showLoadingDialog("稍等")
        assertEquals(20f * activity.resources.displayMetrics.scaledDensity, message.textSize)
        assertEquals(0xFF000000.toInt(), message.currentTextColor)
        assertEquals(0xFFFFFFFF.toInt(), (root.background as ColorDrawable).color)
    }

    private fun bookInfo(info: BookInfo): BookInfoActivity =
        start(BookInfoActivity::class.java,
            Intent(app, BookInfoActivity::class.java).putExtra(BookInfoActivity.EXTRA_BOOK_INFO, info))

    @Test
    fun bookInfoShowsFieldsAndAddsToShelf() {
        // Picasso's provider is set up before the screen loads its cover. The test expects the
        // default icon to be showing in place of the cover.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        clearTables("book")
        val info = BookInfo(name = "书名", author = "作者", updateTime = "2024-03-05 08:09:10",
            newestChapterName = "2024-03-06", coverUrl = "http://127.0.0.1:9/c.jpg")
        val page = bookInfo(info)
        assertEquals("书名", text(page, R.id.activity_book_info_name))
        assertEquals("作者", text(page, R.id.activity_book_info_author))
        // A full timestamp keeps month through minute, so 2024-03-05 08:09:10 shows as 03-05
        // 08:09. A chapter name that reads as a date is formatted the same way, giving 03-06
        // 00:00. An absent description shows 无.
        assertEquals("更新时间：03-05 08:09", text(page, R.id.activity_book_info_update_time))
        assertEquals("最新章节：03-06 00:00", text(page, R.id.activity_book_info_chapter_name))
        assertEquals("无", text(page, R.id.activity_book_info_desc))
        val icon = page.findViewById<ImageView>(R.id.activity_book_info_icon)
        assertEquals(R.drawable.ic_default_icon, shadowOf(icon.drawable).createdFromResId)
        assertEquals("加入书架", text(page, R.id.activity_book_info_add_name))

        val add = page.findViewById<ViewGroup>(R.id.activity_book_info_add)
        add.performClick()
        // The button is disabled once the book is saved, after which BookDao finds it by name and
        // author.
        idleUntil { !add.isEnabled }
        assertEquals("已加入书架", text(page, R.id.activity_book_info_add_name))
        assertNotNull(runBlocking { BookDao.getBook("书名", "作者") })

        // unparsable and empty values, and a book already on the shelf
        val other = bookInfo(info.copy(updateTime = "", newestChapterName = "第一章", desc = "好书", isInShelf = true))
        // An empty update time gives the update_time_unknown string, and a non-date chapter name
        // is shown as it is. isInShelf true disables the button from the start.
        assertEquals(app.getString(R.string.update_time_unknown), text(other, R.id.activity_book_info_update_time))
        assertEquals("最新章节：第一章", text(other, R.id.activity_book_info_chapter_name))
        assertEquals("好书", text(other, R.id.activity_book_info_desc))
        assertFalse(other.findViewById<ViewGroup>(R.id.activity_book_info_add).isEnabled)
        assertEquals("已加入书架", text(other, R.id.activity_book_info_add_name))
        clearTables("book")
    }
}
