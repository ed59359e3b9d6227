/*
 * Lays out text with FixedPaint on a 116 px wide page and checks the line breaks, page breaks,
 * indents and title lines made by PageBuilder, the callback-based TextPaginator and
 * PageElement.rePaging. build runs the suspending PageBuilder.handle under runBlocking and returns
 * its pages and the index of the page holding the given position. texts flattens each page's chars
 * into one string, so results from different paginators can be compared, and has looks for a char
 * index on body lines only.
 */
package com.selnolin.readlibrary

import com.selnolin.readlibrary.config.ReadConfig
import com.selnolin.readlibrary.entity.TextPage
import com.selnolin.readlibrary.page.PageBuilder
import com.selnolin.readlibrary.page.PageElement
import com.selnolin.readlibrary.page.PageResult
import com.selnolin.readlibrary.page.TextPaginator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Page rules at mdpi: margins 16, header 24, glyphs 10 x 20, so a body line is 30 high (40 opening a paragraph),
 * an indent is 20, and a 116 px wide page holds 6 chars on an indented line and 8 on the others.
 */
@RunWith(RobolectricTestRunner::class)
class PaginationTest {
    private val paint = FixedPaint()
    /**
     * The 100 letters repeat a to z, so joining every page's text back together shows that no char
     * was lost or duplicated.
     */
    private val letters = (0 until 100).map { 'a' + it % 26 }.joinToString("")

    private fun build(content: String, height: Int = 200, position: Int = 0, title: String = ""): PageResult =
        runBlocking { PageBuilder(paint, paint, 116, height, content, title, position).handle() }

    private fun texts(pages: List<TextPage>) = pages.map { page -> page.lines.joinToString("") { l -> l.chars.orEmpty().joinToString("") { it.text } } }

    /**
     * Body lines have type 1; titles are 2 and spacers 0, as the titled layout below shows.
     */
    private fun TextPage.has(index: Int) = lines.any { l -> l.type == 1 && l.chars.orEmpty().any { it.index == index } }

    @Test
    fun linesAndPagesOverflowAtTheEdges() {
        val pages = build(letters).pages
        // The split is 22 = 6 + 8 + 8 on the first page, where only the opening line is indented,
        // then four full 8-char lines twice (32 + 32), then the 14 left over, 100 in all.
        assertEquals(listOf(22, 32, 32, 14), texts(pages).map { it.length })
        assertEquals(letters, texts(pages).joinToString(""))
        val first = pages[0].lines
        assertEquals(listOf(6, 8, 8), first.map { it.chars!!.size })
        assertEquals(listOf(40, 30, 30), first.map { it.height })
        // the title comes first, then a spacer half a title high, then the body
        val titled = build("正文", title = "第一章").pages[0].lines
        assertEquals(listOf(2, 0, 1), titled.map { it.type })
        assertEquals("第一章", titled[0].chars!!.joinToString("") { it.text })
        // Title glyphs are also 20 px tall with FixedPaint, so the spacer is 10.
        assertEquals(10, titled[1].height)
    }

    @Test
    fun newlinesIndentAndSpaces() {
        // The empty line and the line holding one space give no lines, and U+3000 inside "cd e" is
        // dropped, leaving "ab" and "cde", each opening a paragraph at 36 = margin 16 + indent 20.
        val lines = build("ab\n\n \ncd\u3000e").pages.single().lines
        assertEquals(listOf("ab", "cde"), lines.map { l -> l.chars!!.joinToString("") { it.text } })
        assertEquals(listOf(36, 36), lines.map { it.startX })
        // In the unbroken letters only the first line opens a paragraph, so it starts at 36 and
        // the next one starts at the margin, 16.
        assertEquals(listOf(36, 16), build(letters).pages[0].lines.take(2).map { it.startX })
        // ReadConfig.isIndent is global and shared by every test, so the finally block restores it
        // even when an assertion fails.
        ReadConfig.isIndent = false
        try {
            assertEquals(listOf(16, 16), build("ab\ncd").pages[0].lines.map { it.startX })
        } finally {
            ReadConfig.isIndent = true
        }
    }

    @Test
    fun positionGivesThePageHoldingIt() {
        // These are the first char, the last char of page 0 (21), the first char of page 1 (22), a
        // char mid-text and the last char, under the 22/32/32/14 split.
        for (position in listOf(0, 21, 22, 60, 99)) {
            val result = build(letters, position = position)
            assertTrue("position $position", result.pages[result.pageIndex].has(position))
        }
        // Page 2 covers indices 54..85 (22 + 32 = 54), so position 60 gives pageIndex 2.
        assertEquals(2, build(letters, position = 60).pageIndex)

        // the older paginator reports the same through its callback
        for (position in listOf(0, 30, 60, 99)) {
            var found: Pair<ArrayList<TextPage>, Int>? = null
            // The test expects run to call back before it returns; otherwise found is still null
            // and found!! throws.
            TextPaginator(paint, paint, 116, 200, letters, "", position) { pages, index -> found = pages to index }.run()
            val (pages, index) = found!!
            assertEquals(letters, texts(pages).joinToString(""))
            assertTrue("position $position", pages[index].has(position))
        }
        // it keeps a blank line for every second newline in a row
        var lines: List<Int> = emptyList()
        // Traced: the two newlines after "ab" give no blank line and the three after "cd" give
        // one, hence sizes 2, 2, 0, 2.
        TextPaginator(paint, paint, 116, 400, "ab\n\ncd\n\n\nef", "", 0) { pages, _ -> lines = pages[0].lines.map { it.chars!!.size } }.run()
        assertEquals(listOf(2, 2, 0, 2), lines)
        // without indent a new paragraph starts again at the left margin
        ReadConfig.isIndent = false
        try {
            TextPaginator(paint, paint, 116, 400, "abcdefg\nhijklmnop", "", 0) { pages, _ -> lines = pages[0].lines.map { it.chars!!.size } }.run()
        } finally {
            ReadConfig.isIndent = true
        }
        // "abcdefg" fits in one 8-wide line; the 9 chars of "hijklmnop" wrap as 8 + 1, both
        // starting at the margin.
        assertEquals(listOf(7, 8, 1), lines)
    }

    @Test
    fun shortTitlesAndBodiesAreLaidOut() {
        // The cases are a one-char title with a body, a title with an empty body, and a one-char
        // body; spaces are removed before comparing, so only the title and body chars count.
        for ((title, content) in listOf("章" to "正文", "第一章" to "", "第一章" to "正")) {
            assertEquals(title + content, texts(build(content, title = title).pages).joinToString("").replace(" ", ""))
            var pages: ArrayList<TextPage>? = null
            TextPaginator(paint, paint, 116, 200, content, title, 0) { found, _ -> pages = found }.run()
            assertEquals(title + content, texts(pages!!).joinToString("").replace(" ", ""))
        }
    }

    @Test
    fun rePagingSplitsAtTheNewHeight() {
        // At height 400 the 100 letters fit on 2 pages, which rePaging must cut into the same
        // pages as a fresh 200-high layout.
        val tall = build(letters, height = 400).pages
        assertEquals(2, tall.size)
        // rePaging suspends, hence runBlocking here.
        val split = runBlocking { PageElement(paint, paint).rePaging(200, tall) }
        assertEquals(texts(build(letters).pages), texts(split))
        // The title height plus all line heights of each page must fit in 200 less two 16 px
        // margins, that is 168.
        assertTrue(split.all { page -> page.titleHeight + page.lines.sumOf { it.height } <= 200 - 32 })
        // the input pages keep their lines
        assertEquals(texts(build(letters, height = 400).pages), texts(tall))
    }
}
