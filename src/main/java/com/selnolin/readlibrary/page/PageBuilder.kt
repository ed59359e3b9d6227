/*
 * Lays out a chapter title and its body text, one character at a time, into lines and pages that
 * fit the given width and height, using margins and spacing from ReadConfig. paginateTitle runs
 * before paginateContent, and both share the cursor fields x and y, the current line and the lines
 * list, so the body continues on the page where the title ends. Each character's rounded-up width
 * is added to x, and the line wraps when x passes maxX. When y passes maxY, the gathered lines
 * become a TextPage and a fresh list starts. PageResult carries the pages together with the index
 * of the page holding the character at position.
 */
package com.selnolin.readlibrary.page

import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import com.selnolin.readlibrary.config.ReadConfig
import com.selnolin.readlibrary.entity.TextChar
import com.selnolin.readlibrary.entity.TextLine
import com.selnolin.readlibrary.entity.TextPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.max

/**
 * position is a character index into content; the index of the page that receives that character
 * is reported in the result.
 */
class PageBuilder(
    private val textPaint: TextPaint,
    private val titlePaint: TextPaint,
    // 页面宽
    private val width: Int,
    // 页面高
    private val height: Int,
    val content: String,
    val title: String,
    private val position: Int
) {
    /**
     * Finished pages in order; each TextPage keeps the lines list that was current when its page
     * closed.
     */
    private val pages: ArrayList<TextPage>
    /**
     * Set to pages.size at the moment the character at position is placed, which is the index of
     * the page then being built; it stays 0 if that index is never placed.
     */
    private var page = 0
    /**
     * Lines for the page under construction; it is replaced by a new list after each page closes,
     * so earlier pages keep their own list.
     */
    private var lines: ArrayList<TextLine>
    private var x = 0
    /**
     * Vertical cursor; it grows by each new line's height, so it marks the bottom of the current
     * line and is compared with maxY.
     */
    private var y = 0
    /**
     * Left padding is removed from both sides of the width and the top and bottom padding from the
     * height.
     */
    private val maxX: Int
    private val maxY: Int

    private var baseLineHeight = 0
    private var lineHeight = 0
    private var paragraphLineHeight = 0
    private var charHeight = 0
    private var paddingLeft = 0
    private var isPassage = false
    private var isFirstParagraph = false
    private var isDebug = false
    private var isPosition = false

    // 上一个换行已经处理过，连续的换行只换一次行
    private var paginate = false

    /**
     * Assigned by paginateTitle or paginateContent before it is first read.
     */
    private lateinit var line: TextLine

    init {
        pages = arrayListOf<TextPage>()

        val config = ReadConfig
        x = config.paddingLeft
        y = config.headerHeight + config.paddingTop
        lines = arrayListOf<TextLine>()
        maxX = this.width - config.paddingLeft
        maxY = this.height - config.paddingTop - config.paddingBottom
        paddingLeft = config.paddingLeft
        charHeight = lineHeight
        isPassage = true
        isFirstParagraph = true
        isDebug = true
    }

    /**
     * Uses the bounding box of the drawn glyphs, so the result depends on the sample text rather
     * than on the font's full ascent and descent.
     */
    private fun measureTextHeight(text: String, paint: Paint): Int {
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)
        return rect.height()
    }

    /**
     * Each glyph width is rounded up before summing, so 10.2 plus 10.2 gives 22 rather than 20.4.
     */
    private fun measureTextWidth(text: String, paint: Paint): Int {
        var w = 0
        val widths = FloatArray(text.length)
        paint.getTextWidths(text, widths)
        for (i in text.indices) {
            w += ceil(widths[i]).toInt()
        }
        return w
    }

    private fun paginateContent() {

        // With no content and no title lines there is nothing to lay out.
        if (content.isEmpty() && lines.isEmpty()) {
            return
        }
        val config = ReadConfig
        var iw = 0
        val indentation = config.isIndent
        if (indentation) {
            // The indent is two widths of the sample character; a glyph 16.3 wide rounds to 17,
            // giving 34.
            iw = 2 * measureTextWidth("朱", textPaint)
        }
        val charHeight = measureTextHeight("朱", textPaint).toFloat()
        // Example: a charHeight of 20 with lineSpacing 0.5 gives a lineHeight of 30.
        lineHeight = ((1 + config.lineSpacing) * charHeight).toInt()
        paragraphLineHeight = (charHeight * (1 + config.paragraphSpacing)).toInt()
        x = config.paddingLeft + iw
        line = TextLine(max(lineHeight, paragraphLineHeight), x, 1, ArrayList())
        y += line.height

        content.forEachIndexed { index, currentChar ->
            // 行首的空格和换行忽略
            if ((line.chars?.size ?: 0) < 1 && (currentChar == ' ' || currentChar == '\n')) {
                return@forEachIndexed
            }

            val word = currentChar.toString()

            val wordWidth = measureTextWidth(word, textPaint)
            // Ideographic and plain spaces anywhere in the text are dropped without being stored
            // or advancing x.
            if ((currentChar == '　' || currentChar == ' ').not()) {
                if (currentChar == '\n') {
                    // A newline closes the current line and opens an indented paragraph line, and
                    // paginate stops a directly following newline from opening another.
                    if (!paginate) {
                        paginate = true
                        x = config.paddingLeft + iw
                        lines.add(line)
                        line = TextLine(
                            max(lineHeight, paragraphLineHeight),
                            x,
                            1,
                            ArrayList()
                        )
                        y += line.height
                        if (y > maxY) {
                            // The just-closed line stays on the finished page, while the new line
                            // starts the next page, so y restarts at the top plus that line's
                            // height.
                            y = config.headerHeight + config.paddingTop
                            y += line.height
                            pages.add(
                                TextPage(
                                    0F,
                                    width,
                                    height,
                                    config.paddingLeft,
                                    config.headerHeight + config.paddingTop,
                                    lines
                                )
                            )
                            lines = arrayListOf()
                        }
                    }
                } else {
                    paginate = false
                    x += wordWidth
                    // Example: with maxX at 1000, x at 990 and a character 20 wide, x becomes 1010
                    // and wraps to paddingLeft plus 20, because that character starts the new
                    // line, which has no indent.
                    if (x > maxX) {
                        x = config.paddingLeft + wordWidth
                        lines.add(line)
                        line = TextLine(lineHeight, config.paddingLeft, 1, ArrayList())
                        y += line.height
                        if (y > maxY) {
                            y = config.headerHeight + config.paddingTop
                            y += line.height
                            pages.add(
                                TextPage(
                                    0F,
                                    width,
                                    height,
                                    config.paddingLeft,
                                    config.headerHeight + config.paddingTop,
                                    lines
                                )
                            )
                            lines = arrayListOf()
                        }
                    }
                    line.chars?.add(TextChar(index, wordWidth, word))
                    if (position == index) {
                        page = pages.size
                    }
                }
            }
        }

        // The last partly filled line and any remaining lines form the final page, which also
        // covers a title with empty content.
        if ((line.chars?.size ?: 0) > 0) {
            lines.add(line)
        }
        if (lines.size > 0) {
            pages.add(
                TextPage(
                    0F,
                    width,
                    height,
                    config.paddingLeft,
                    config.headerHeight + config.paddingTop,
                    lines
                )
            )
        }
    }

    private fun paginateTitle() {
        // An empty title is not laid out.
        if (title.isEmpty()) {
            return
        }

        val config = ReadConfig
        // The cursor restarts at the top of the first page, and the title lines are left in lines
        // so the body continues after them.
        x = config.paddingLeft
        y = config.headerHeight + config.paddingTop
        val titleHeight = measureTextHeight(title, titlePaint)

        // lineHeight comes from the title's height here; paginateContent later recomputes it from
        // the body paint.
        lineHeight = (titleHeight * (1 + config.lineSpacing)).toInt()

        line = TextLine(lineHeight, paddingLeft, 2, ArrayList())
        y += line.height

        title.forEachIndexed { index, currentChar ->
            val word = currentChar.toString()
            val wordWidth = measureTextWidth(word, titlePaint)
            x += wordWidth
            if (x > maxX) {
                x = config.paddingLeft + wordWidth
                lines.add(line)
                line = TextLine(lineHeight, config.paddingLeft, 2, ArrayList())
                y += line.height
                if (y > maxY) {
                    y = config.headerHeight + config.paddingTop
                    y += line.height
                    pages.add(
                        TextPage(
                            0F,
                            width,
                            height,
                            config.paddingLeft,
                            config.headerHeight + config.paddingTop,
                            lines
                        )
                    )
                    lines = arrayListOf()
                }
            }
            line.chars?.add(TextChar(index, wordWidth, word))
        }
        if ((line.chars?.size ?: 0) > 0) {
            lines.add(line)
        }
        // 标题与正文之间留半个标题高度的空行
        val spaceHeight = titleHeight / 2
        lines.add(TextLine(spaceHeight, paddingLeft, 0, null))
        // Moves y past the gap so the body's first line starts below it.
        y += spaceHeight
        x = config.paddingLeft
    }

    /**
     * 先排版标题，再排版正文，返回分页结果。
     */
    suspend fun handle(): PageResult = withContext(Dispatchers.Default) {
        // The title must come first because the body layout continues from the shared y, lines and
        // pages; neither list is cleared, so a second call would add to the results of the first.
        paginateTitle()
        paginateContent()
        PageResult(pages, page)
    }
}
