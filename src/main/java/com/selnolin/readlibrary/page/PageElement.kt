/*
 * Lays out chapter text into screen pages off the main thread. setContent passes the size, text,
 * title and position to PageBuilder on the default dispatcher and returns its PageResult. rePaging
 * takes pages that were already built and repacks their lines for a new view height. It sets the
 * lines field only on copies of the input pages. Both functions are suspend functions, so callers
 * must run them inside a coroutine.
 */
package com.selnolin.readlibrary.page

import android.text.TextPaint
import com.selnolin.readlibrary.config.ReadConfig
import com.selnolin.readlibrary.entity.TextLine
import com.selnolin.readlibrary.entity.TextPage
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PageElement(
    private val textPaint: TextPaint,
    private val titlePaint: TextPaint
) {

    /**
     * 重新排列页面
     */
    suspend fun rePaging(h: Int, textPages: ArrayList<TextPage>): ArrayList<TextPage> {
        return withContext(Dispatchers.Default) {
            // This is the usable height between the configured paddings. For example, h of 1100
            // with 50 padding at top and bottom leaves 1000.
            val contentHeight = h - ReadConfig.paddingTop - ReadConfig.paddingBottom
            var curTextPage = TextPage(0f, 0, 0, 0, 0, ArrayList())
            val pages = ArrayList<TextPage>()
            var lines = ArrayList<TextLine>()
            // 当前页面已占用的高度
            var curPageHeight = 0
            for (textPage: TextPage in textPages) {
                val textPageLines = textPage.lines
                // This is true only before any line has been placed. The running height is never
                // reset between source pages, so lines from later source pages keep filling the
                // current output page. That page keeps the fields copied from the earlier source
                // page.
                if (curPageHeight == 0) {
                    curPageHeight = textPage.titleHeight
                    lines = ArrayList<TextLine>()
                    curTextPage = textPage.copy()
                }
                for (line: TextLine in textPageLines) {
                    // Each line is copied, so output pages do not share line objects with the
                    // input pages.
                    val curLine = line.copy()
                    // 当前行装不下了
                    if (curPageHeight + curLine.height > contentHeight) {
                        // The test is a strict greater-than. With 1000 available, a 100 title and
                        // 60-high lines, 15 lines reach exactly 1000 and still fit, and the 16th
                        // starts a new page.
                        Log.e(
                            "reader",
                            "newPage.lines:${curTextPage.lines}\n newLines:${lines}"
                        )
                        curTextPage.lines = lines
                        Log.e(
                            "reader",
                            "newPage.lines:${curTextPage.lines}\n newLines:${lines}"
                        )
                        pages.add(curTextPage)
                        // 初始化，对于一个一个 textPage 来说，第一页的起始位置必须都定位好
                        curPageHeight = textPage.titleHeight
                        // A fresh list is needed because the flushed page now owns the old one,
                        // and reusing it would add later lines to a stored page. The new page
                        // again reserves the title height of the source page whose line
                        // overflowed.
                        lines = ArrayList<TextLine>()
                        curTextPage = textPage.copy()

                    }
                    // 当前行够，拼接
                    curPageHeight += curLine.height
                    lines.add(curLine)
                }
            }
            // 最后一页剩余的行
            if (lines.isNotEmpty()) {
                // This flushes the partial last page. If the input has no lines at all, the result
                // is an empty list.
                curTextPage.lines = lines
                pages.add(curTextPage)
            }
            pages
        }
    }

    /**
     * All page building is done by PageBuilder.handle, which runs on the default dispatcher.
     */
    suspend fun setContent(
        w: Int,
        h: Int,
        content: String,
        title: String,
        position: Int
    ): PageResult {
        return withContext(Dispatchers.Default) {
            PageBuilder(
                textPaint,
                titlePaint,
                w,
                h,
                content,
                title,
                position,
            ).handle()
        }
    }
}
