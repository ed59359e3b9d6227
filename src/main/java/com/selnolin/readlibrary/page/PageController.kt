/*
 * Holds one chapter laid out as a list of pages, plus an index for the page on screen. setData,
 * onFormatChange and rePaging rebuild the list through PageElement on a main-thread coroutine,
 * then redraw the view. When the current page is within two pages of either end, they post a
 * delayed prefetch request to readingView.requestData. Page turns only move pageIndex, and callers
 * read pages relative to it through getPage.
 */
package com.selnolin.readlibrary.page

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import com.selnolin.readlibrary.ReadingView
import com.selnolin.readlibrary.config.ReadConfig
import com.selnolin.readlibrary.entity.TextPage
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PageController(private val readingView: ReadingView) {

    /**
     * The layouter uses the shared paints from ReadConfig, so every layout follows whatever paint
     * settings are current when it runs.
     */
    private val pageLayouter = PageElement(ReadConfig.textPaint, ReadConfig.titlePaint)

    // 所有页面缓存列表（用于快速访问）
    private val pages = ArrayList<TextPage>()

    // 当前页面索引
    private var pageIndex = 0

    private val handler = Handler(Looper.getMainLooper())

    private var content: String = ""

    private var title: String = ""

    /**
     * prefetchingNext stays true from sending a request until its callback runs; nextPageOver
     * keeps the isOver flag that callback reports.
     */
    private var prefetchingNext = false
    private var nextPageOver = false

    /**
     * These mirror the next-page pair for backward requests.
     */
    private var prefetchingPrev = false
    private var prevPageOver = false

    private val contentRect by lazy { RectF(0F, 0F, 0F, 0F) }

    private val tempRect by lazy { RectF(0F, 0F, 0F, 0F) }

    private val timeFormat by lazy { SimpleDateFormat("HH:mm") }

    fun setData(content: String, title: String, position: Int) {
        // Content is stored before the coroutine starts, while title is stored only after the
        // layout finishes.
        this.content = content
        // The coroutine runs on the main thread, which alone reads and changes pages and pageIndex;
        // the layout itself runs on a worker inside setContent.
        GlobalScope.launch(Dispatchers.Main) {
            val result = pageLayouter.setContent(
                readingView.width,
                readingView.height,
                content,
                title,
                position
            )
            pageIndex = result.pageIndex
            pages.clear()
            pages.addAll(result.pages)
            this@PageController.title = title
            // 接近开头时预取前面的内容
            if (pageIndex < 2) {
                // The runnable reads getCurrentPagePosition when it runs 500 ms later, not when it
                // is posted, and it passes a page index rather than a character index.
                handler.postDelayed({
                    prefetchingPrev = true
                    readingView.requestData?.prefetchPrev(getCurrentPagePosition()) { _, isOver ->
                        prefetchingPrev = false
                        prevPageOver = isOver
                    }
                }, 500L)
            }
            // 接近末尾时预取后面的内容
            if (pageIndex > pages.size - 3) {
                handler.postDelayed({
                    prefetchingNext = true
                    readingView.requestData?.prefetchNext(getCurrentPagePosition()) { _, isOver ->
                        prefetchingNext = false
                        nextPageOver = isOver
                    }
                }, 500L)
            }
            readingView.postInvalidate()
        }
    }

    fun onFormatChange() {
        GlobalScope.launch(Dispatchers.Main) {
            // Lays out the stored text again from the first body character of the current page, so
            // the reader stays on the same text after a format change.
            val result = pageLayouter.setContent(
                readingView.width,
                readingView.height,
                content,
                title,
                getCurrentPosition()
            )
            pageIndex = result.pageIndex
            pages.clear()
            pages.addAll(result.pages)
            // 接近开头时预取前面的内容
            if (pageIndex < 2) {
                handler.postDelayed({
                    prefetchingPrev = true
                    readingView.requestData?.prefetchPrev(getCurrentPagePosition()) { _, isOver ->
                        prefetchingPrev = false
                        prevPageOver = isOver
                    }
                }, 500L)
            }
            // 接近末尾时预取后面的内容
            if (pageIndex > pages.size - 3) {
                handler.postDelayed({
                    prefetchingNext = true
                    readingView.requestData?.prefetchNext(getCurrentPagePosition()) { _, isOver ->
                        prefetchingNext = false
                        nextPageOver = isOver
                    }
                }, 500L)
            }
            readingView.postInvalidate()
        }
    }

    /**
     * 按新高度重新分页
     */
    fun rePaging(newHeight: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            // The worker gets a copy of the pages; pageIndex moves to the new page holding the
            // current position.
            val position = getCurrentPosition()
            val pages = pageLayouter.rePaging(newHeight, ArrayList(this@PageController.pages))
            this@PageController.pages.clear()
            this@PageController.pages.addAll(pages)
            // For example, if position 120 appears in a type-1 line on new page 3, pageIndex
            // becomes 3. If no page holds it, indexOfFirst gives -1 and coerceAtLeast turns that
            // into 0.
            pageIndex = pages.indexOfFirst { page -> page.lines.any { l -> l.type == 1 && l.chars.orEmpty().any { it.index == position } } }.coerceAtLeast(0)
            withContext(Dispatchers.Main) {
                readingView.postInvalidate()
            }
        }
    }

    /**
     * 当前页第一个正文字的下标，重新排版时按它定位。
     */
    fun getCurrentPosition(): Int =
        pages.getOrNull(pageIndex)?.lines?.firstOrNull { it.type == 1 && !it.chars.isNullOrEmpty() }?.chars?.first()?.index ?: 0

    /**
     * On an empty list both checks fail, because 0 > 0 and 0 < -1 are false.
     */
    fun canTurnPage(backward: Boolean): Boolean =
        if (backward) pageIndex > 0 else pageIndex < pages.size - 1

    /**
     * Only the index moves; redrawing and prefetching are left to the caller.
     */
    fun turnPage(backward: Boolean) {
        if (canTurnPage(backward)) {
            pageIndex += if (backward) -1 else 1
        }
    }

    /**
     * 相对当前页 offset 的页面，没有时为 null。
     */
    fun getPage(offset: Int): TextPage? = pages.getOrNull(pageIndex + offset)

    /**
     * Gives -1 for an empty list or an index past the end; otherwise it gives the page index
     * itself.
     */
    fun getCurrentPagePosition() = when {
        (pages.isEmpty()) -> -1
        (pageIndex >= pages.size) -> -1
        else -> pageIndex
    }
}
