/*
 * Reading screen that applies immersive mode and the saved brightness, then loads the chapter list
 * of the Book in EXTRA_BOOK. Saved chapters are used first, and the network list is fetched only
 * when none are saved. It shows the chapter at chapterIndex and answers ReadingView's requests for
 * the neighbouring chapters. A menu tap shows or hides both panels together.
 */
package com.selnolin.myreader.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.selnolin.booklibrary.model.Book
import com.selnolin.booklibrary.model.Chapter
import com.selnolin.myreader.AppUtils
import com.selnolin.myreader.R
import com.selnolin.myreader.api.Api
import com.selnolin.myreader.settings.AppSettings
import com.selnolin.myreader.util.BrightnessUtil
import com.selnolin.myreader.util.ImmersiveUtils
import com.selnolin.myreader.witget.UpAndDownSlidingLayout
import com.selnolin.myreader.witget.menu.BrightnessMenu
import com.selnolin.myreader.witget.menu.ReadModeMenu
import com.selnolin.readlibrary.ReadingView
import kotlinx.coroutines.launch

/**
 * 阅读页：Intent 中带 EXTRA_BOOK（Book），读出章节列表并显示第一章。
 */
class ReadActivity : BaseActivity(), ReadingView.RequestData {
    companion object {
        const val EXTRA_BOOK = "book"
    }

    private val readingView by lazy { findViewById<ReadingView>(R.id.read_view) }
    private val slidingLayout by lazy { findViewById<UpAndDownSlidingLayout>(R.id.read_sliding_layout) }
    private val titleText by lazy { findViewById<TextView>(R.id.read_title) }

    /**
     * Filled only by loadBook. prefetch looks chapters up here by index, so a request made before
     * loading finishes finds nothing and reports isOver.
     */
    private val chapters = ArrayList<Chapter>()

    // 显示的章节
    private val chapterIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUtils.applyImmersiveMode(window.decorView)
        // Only a manual level is applied; when following the system, the call is skipped.
        if (!AppSettings.isSystemBrightness()) {
            BrightnessUtil.setBrightness(this, AppSettings.getBrightness())
        }
        readingView.requestData = this
        readingView.onMenuClick = { togglePanels() }
        slidingLayout.setScrollEvent(titleText)
        findViewById<View>(R.id.read_menu_brightness).setOnClickListener {
            BrightnessMenu(this, readingView) { ImmersiveUtils.applyImmersiveMode(window.decorView) }.showAtBottom()
        }
        findViewById<View>(R.id.read_menu_mode).setOnClickListener {
            ReadModeMenu(this, readingView) { ImmersiveUtils.applyImmersiveMode(window.decorView) }.showAtBottom()
        }
        (intent.getSerializableExtra(EXTRA_BOOK) as Book?)?.let { loadBook(it) }
    }

    private fun loadBook(book: Book) = launch {
        // 书架上的书先用保存的章节
        val saved = book.id?.let { Api.getLocalBookChapters(it) } ?: ArrayList()
        // ifEmpty fetches from the network only when nothing was saved or the book has no id;
        // Api::hasCachedContent is the per-chapter cache check.
        chapters.addAll(saved.ifEmpty { Api.getChapters(book, Api::hasCachedContent) })
        // getOrNull gives null for an empty list, so the toast shows instead of an exception.
        val chapter = chapters.getOrNull(chapterIndex)
        if (chapter == null) {
            AppUtils.showToast(this@ReadActivity, getString(R.string.read_no_chapters))
        } else {
            titleText.text = chapter.chapterName
            readingView.setData(Api.getChapterContent(chapter), chapter.chapterName, 0)
        }
    }

    private fun togglePanels() {
        // Both panels follow the top panel's state here, so they move together.
        if (slidingLayout.isTopHidden) {
            slidingLayout.showTopPanel()
            slidingLayout.showBottomPanel()
        } else {
            slidingLayout.hideTopPanel()
            slidingLayout.hideBottomPanel()
        }
    }

    /**
     * With chapterIndex 0 the previous index is -1, which prefetch reports as isOver.
     */
    override fun prefetchPrev(position: Int, callback: (content: String?, isOver: Boolean) -> Unit) =
        prefetch(chapterIndex - 1, callback)

    override fun prefetchNext(position: Int, callback: (content: String?, isOver: Boolean) -> Unit) =
        prefetch(chapterIndex + 1, callback)

    /**
     * 通过 Api 取第 index 章的内容（Api 会缓存它）；没有这一章时 isOver 为 true。
     */
    private fun prefetch(index: Int, callback: (content: String?, isOver: Boolean) -> Unit) {
        // getOrNull returns null for -1 or for an index past the end, so no request is made and
        // isOver is true.
        val chapter = chapters.getOrNull(index)
        if (chapter == null) {
            callback(null, true)
        } else {
            // The callback runs later, once the content arrives, not before prefetch returns.
            launch { callback(Api.getChapterContent(chapter), false) }
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_read
}
