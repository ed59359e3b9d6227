/*
 * Splits a chapter title and its body text into pages of positioned characters for drawing, and
 * finds the page that holds a given body character index. run lays out the title first and then
 * the body, and both share one set of cursor state. currentX and currentY track the pen, words
 * collects the characters of the open line, and lines collects the open page's lines. Each time y
 * passes maxHeight, the open lines move into a new TextPage. Widths come from per-character
 * measurement with each width rounded up, heights come from glyph bounds, and spacing comes from
 * ReadConfig factors. The finished page list and the found page index go to the callback on the
 * thread that calls run.
 */
package com.selnolin.readlibrary.page

import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import com.selnolin.readlibrary.config.ReadConfig
import com.selnolin.readlibrary.entity.TextChar
import com.selnolin.readlibrary.entity.TextLine
import com.selnolin.readlibrary.entity.TextPage
import android.util.Log
import kotlin.math.ceil
import kotlin.math.max

/**
 * position is compared only with the content index of body characters that are stored in a line.
 * Title characters and newline characters are never compared, so a position on either one leaves
 * the reported page index at 0.
 */
class TextPaginator(
    private val textPaint: TextPaint,  //画笔
    private val titlePaint: TextPaint,  //画笔
    private val pageWidth: Int,  // 页面宽度
    val pageHeight: Int,  // 页面高度
    val content: String,    // 正文
    val title: String,      // 章节标题
    private val position: Int, // 需要定位的字符下标
    val callback: (pages: ArrayList<TextPage>, pageIndex: Int) -> Unit
) : Runnable {

    /**
     * True right after a newline that closed a paragraph. The next newline then only clears the
     * flag, so one blank line between paragraphs adds no extra line, while a third newline in a
     * row adds an empty one.
     */
    private var isNewlines = false // 是否连续换行
    /**
     * Stays 0 when the position character is never stored, for example when position is past the
     * end of content.
     */
    private var positionPageIndex = 0 // position 所在页的下标
    /**
     * Set when the character at position goes into words, and cleared when that line is committed.
     * At that moment the current page count fixes the page index.
     */
    private var isFindPosition = false //是否找到相等的位置
    /**
     * lineHeight is the tallest glyph bound measured so far. lineHeightPS and lineHeightRS scale
     * it by 1 plus ReadConfig.paragraphSpacing or lineSpacing and truncate the result, e.g. 40
     * with a spacing of 0.5 gives 60.
     */
    private var lineHeight = 0   //普通行高
    private var lineHeightPS = 0  // 段落行高
    private var lineHeightRS = 0 // 行间距行高

    private val pages: ArrayList<TextPage> = ArrayList() //页面数据
    private var currentX = 0  // 记录文本输出的坐标
    private var currentY = 0
    /**
     * Each committed line and stored page is given these list objects, which are then replaced
     * with new lists instead of being cleared. That way the stored lines and pages keep the
     * contents they were given.
     */
    private var words = ArrayList<TextChar>() // 记录每一行的字
    private var lines = ArrayList<TextLine>() // 记录每一页的行

    private val lineMaxWidth: Int  // 一行最大宽度
    private val maxHeight: Int     // 一页最大高度
    private var lineX = 0  // 每一行的开头的x坐标
    private var currentLineHeight = 0 //当前行的行高
    private var isParagraphStart = true // 每一段的第一行
    private var isPageStart = true   // 每一页的第一行
    /**
     * Gates the verbose y traces. It turns false once the first wrap-driven page break dumps that
     * page's lines, which silences those traces for the rest of the run.
     */
    private var isDebug = true

    init {

        ReadConfig.run {
            currentX = paddingLeft   // 记录文本输出的坐标
            // x轴原始记录 头部文字和章节标题都记录
            currentY = headerHeight + paddingTop
            // Only the left padding is subtracted. A character whose right edge passes this x
            // moves to the next line.
            lineMaxWidth = (pageWidth - paddingLeft) // 一行最大宽度
            // y轴只有内容这块 页面减去下 预留高度和 内容上下的间距
            maxHeight = (pageHeight - paddingTop - paddingBottom) // 一页最大高度
            lineX = paddingLeft
        }

        // lineHeightPS is still 0 at this point, so this starts at 0. The first paragraph start in
        // layoutContent sets a measured value.
        currentLineHeight = lineHeightPS
    }

    /**
     *  测量文本边界的高度
     */
    private fun measureTextHeight(str: String, paint: Paint): Int {
        // The bounds enclose only the drawn glyphs, so short glyphs give less than the font's full
        // height, and blank characters can give 0.
        val bounds = Rect()
        paint.getTextBounds(str, 0, str.length, bounds)
        return bounds.height()
    }

    /**
     *  获取文本宽度，每个字的宽度向上取整防止文字去边
     */
    private fun measureTextWidth(str: String, paint: Paint): Int {
        val widths = FloatArray(str.length)
        paint.getTextWidths(str, widths)
        var index = 0
        var sum = 0
        // Each width is rounded up before it is added. For example, two widths of 10.2 sum to 22
        // here instead of 20.4, so lines wrap slightly earlier but every glyph gets whole pixels.
        while (index <  widths.size) {
            sum += ceil(widths[index].toDouble()).toInt()
            index ++
        }
        return sum
    }

    /**
     * 功能：解析章节正文
     *1）计算每一个字的宽度尺寸，组成一个字对象，便于绘制文本；
     * 2）记录当前文本，并将一段文本拆分为多行，记录每一行文本所占的高度；
     * 3）根据当前文本输出当前高度，并判断是否已经到页面的底部，若已经到底部则分页
     */
    private fun layoutContent() {
        // With no content and no title lines none of this runs. Title lines over an empty body
        // still become a page below.
        if (content.isNotEmpty() || lines.isNotEmpty()) {
            // 遍历每个汉字
            for (i in content.indices) {
                /*****************************计算文本宽高*************************************/
                // 文本的宽度
                val c = content[i]
                // The width is measured for newline characters too, because a paragraph start
                // takes its indent from this width.
                val charWidth = measureTextWidth(c.toString(), textPaint)
                // 文本高度
                if (lineHeight < 10 || i < 5) {
                    // Only the first five characters, or any character while the height is still
                    // below 10, can raise lineHeight. Taller glyphs later in the chapter do not
                    // change the spacing.
                    lineHeight = max(
                        lineHeight,
                        measureTextHeight(c.toString(), textPaint) // 需要重新刷新尺寸
                    )
                    lineHeightPS = (lineHeight * (1 + ReadConfig.paragraphSpacing)).toInt()
                    lineHeightRS = (lineHeight * (1 + ReadConfig.lineSpacing)).toInt()
                }
                /***************************如果是段落开头*******************************/
                if (isParagraphStart) { // 如果段落头  记录一下坐标 统统到下一行记录位置
                    if (ReadConfig.isIndent) {
                        // The indent is twice the width of the paragraph's first character.
                        lineX = ReadConfig.paddingLeft + charWidth * 2
                        currentX = ReadConfig.paddingLeft + charWidth * 2   // 预留2个字
                    } else {
                        lineX = ReadConfig.paddingLeft
                        currentX = ReadConfig.paddingLeft
                    }
                    // A paragraph's first line uses the larger of the two spaced heights. Lines
                    // that wrap later in the same paragraph fall back to lineHeightPS.
                    currentLineHeight = max(lineHeightRS, lineHeightPS)
                    //  开头 以下重新计算一下 但是 只是 常规大小 正常形状的
                    if (currentLineHeight > 10) {
                        // The flag stays set until the measured height is above 10. Until then the
                        // next character repeats this setup, which moves currentX back to the line
                        // start.
                        isParagraphStart = false
                    }
                }
                /************************换段落*******************************/
                if ('\n' == c) { // 换段落了
                    // This is the second newline of a pair, which only clears the flag. Traced:
                    // "a\n\nb" gives lines "a" and "b", while "a\n\n\nb" adds an empty line
                    // between them.
                    if (isNewlines) {
                        isNewlines = false
                    } else {
                        isNewlines = true
                        isParagraphStart = true

                        if (isDebug) Log.e("pager", "y的坐标1:$currentY")
                        // y advances by the height of the line being closed: lineHeight for a
                        // page's first line, otherwise currentLineHeight. The check below
                        // therefore tests the bottom of that line.
                        currentY += if (isPageStart) {
                            if (isDebug) Log.e("pager", "y的坐标2:$currentY  height:$lineHeight")
                            lineHeight
                        } else {
                            if (isDebug) Log.e("pager", "y的坐标3:$currentY  height:$currentLineHeight")
                            currentLineHeight
                        }

                        // 当前页面文字所占的高度 大于了最大高度需要换页
                        if (currentY > maxHeight) {
                            // On overflow, the full page is stored first and the line being closed
                            // goes to the new page. y restarts at the content top plus lineHeight
                            // because that line becomes the first line of the new page.
                            Log.e(
                                "pager",
                                "y:$currentY " + " lineHeight:$lineHeight"
                            )
                            Log.e("pager", "换页3:")
                            /********************** 只是为了下面换页后的第一行计算y值  以上是存储上一页计算结果************************/
                            currentY =
                                ReadConfig.headerHeight + ReadConfig.paddingTop + lineHeight // 本行是页面的第一行
                            // 添加剩余文本和页面信息到 page对象
                            pages.add(
                                TextPage(
                                    0f,
                                    pageWidth,
                                    pageHeight,
                                    ReadConfig.paddingLeft,
                                    ReadConfig.headerHeight + ReadConfig.paddingTop,
                                    lines
                                )
                            )
                            lines = ArrayList()
                            isPageStart = true
                        }
                        // The newline character itself is never stored. An empty paragraph still
                        // gets an empty line, but that empty line leaves isPageStart unchanged.
                        if (words.size > 0) {
                            // 添加剩余文本到lines
                            if (isPageStart) {
                                lines.add(TextLine(lineHeight, lineX, 1, words))
                                isPageStart = false
                            } else {
                                lines.add(TextLine(currentLineHeight, lineX, 1, words))
                            }
                        } else {
                            lines.add(TextLine(currentLineHeight, lineX, 1, ArrayList()))
                        }
                        // 文本有变化需要修改行的开始位置  即首行有缩进要改这里
                        words = ArrayList()
                        currentLineHeight = lineHeightPS
                        lineX = ReadConfig.paddingLeft

                        if (isFindPosition) {
                            // The line holding position lands on the page that is not stored yet,
                            // whose index equals the current page count. For example, 3 stored
                            // pages means index 3.
                            positionPageIndex = pages.size
                            isFindPosition = false
                        }
                    }
                } else {    //********************* 内容中换行
                    //  X 坐标 累加 并判断是否需要换行 正常换行累加方式
                    if (isNewlines) {  // 并且避免连续换行
                        isNewlines = false
                    }
                    isNewlines = false
                    // x now marks this character's right edge. If it passes lineMaxWidth, the
                    // character starts a new line.
                    currentX += charWidth
                    // 超出右边界 此时记录的是前一件  切换行
                    if (currentX > lineMaxWidth) {
                        // words still holds only the earlier characters, which are committed
                        // below, and this character is added to the fresh list afterwards.
                        currentX = ReadConfig.paddingLeft + charWidth   // 记录新的开始坐标  第一个字 特意调整一下  前的需要重新放到容器
                        // 根据 是否是页面的首行 计算y坐标 这个和 "/n"是一样的
                        currentY += if (isPageStart) {
                            // This follows the same height choice and page-break steps as the
                            // newline branch, but the closed line always holds characters.
                            if (isDebug) Log.e(
                                "pager",
                                "y的坐标41:$currentY  height:$currentLineHeight"
                            )
                            lineHeight
                        } else {
                            if (isDebug) Log.e(
                                "pager",
                                "y的坐标42:$currentY  height:$currentLineHeight"
                            )
                            currentLineHeight
                        }
                        // 注意一点 这个y值 是经过行间距的  这个lineHeight是上一行的
                        if (currentY > maxHeight) { //y  下一行换页 但是这里需要加上行上间距差不多就不用加了 由于换行了 这个行高不需要加
                            Log.e(
                                "pager",
                                "y:$currentY " + " lineHeight:$currentLineHeight" + "  lines.size:" + lines.size
                            )
                            Log.e("pager", "换页4:")
                            if (isDebug) {
                                isDebug = false
                                for (line in lines) {
                                    var text = ""
                                    line.chars?.forEach {
                                        text += it.text
                                    }
                                    Log.e(
                                        "pager",
                                        "一行 ${line.height}:$text"
                                    )
                                }
                            }

                            // 添加剩余文本和页面信息到 page对象
                            currentY =
                                ReadConfig.headerHeight + ReadConfig.paddingTop + lineHeight // 本行是下一个页面的第一行
                            pages.add(
                                TextPage(
                                    0f,
                                    pageWidth,
                                    pageHeight,
                                    ReadConfig.paddingLeft,
                                    ReadConfig.headerHeight + ReadConfig.paddingTop,
                                    lines
                                )
                            )
                            lines = ArrayList() // 先清空buffer 下面正常添加一突行 正常换行
                            isPageStart = true  // 页面的第一行
                        }
                        // 这里呢 一行数据记录完毕 
                        // ps的行高
                        if (isPageStart) {
                            lines.add(TextLine(lineHeight, lineX, 1, words))
                            isPageStart = false
                        } else {
                            lines.add(TextLine(currentLineHeight, lineX, 1, words))
                        }
                        currentLineHeight =
                            lineHeightPS // 下面的一行 还是需要给第一个字符 按开头来 接着上面 换页正常轨迹
                        lineX = ReadConfig.paddingLeft
                        // 下一行第0个字 里面写继续下面的
                        words = ArrayList() //  上面已经赋值完毕 行里面的内容一类 需要重新开始一行
                        // This check runs after any page break above, so the index already counts
                        // the page that was just stored.
                        if (isFindPosition) {
                            positionPageIndex = pages.size  // 获取保存书籍时的是哪一页
                            isFindPosition = false
                        }
                    }
                    // 这里才是填充内容
                    words.add(TextChar(i, charWidth, c.toString())) // 具体填充字符 上左右
                    if (position == i) {
                        isFindPosition = true
                    }
                } // 内容判断
            }// 遍历结束

            /*********************到这里计算完正文所有内容*****************************/
            // 处理结尾数据
            if (words.size > 0) {
                // Text that does not end in a newline leaves its last line open, and this block
                // closes it. The y check uses currentLineHeight, while the stored line uses
                // lineHeightPS.
                if (isDebug) Log.e(
                    "pager",
                    "y的坐标5:$currentY  height:$currentLineHeight"
                )
                currentY += currentLineHeight
                // 添加剩余文本和页面信息到 page对象
                if (currentY > maxHeight) {
                    Log.e(
                        "pager",
                        "y:$currentY " + " lineHeight:$lineHeight"
                    )
                    Log.e("pager", "换页5:")

                    pages.add(
                        TextPage(
                            0f,
                            pageWidth,
                            pageHeight,
                            ReadConfig.paddingLeft,
                            ReadConfig.headerHeight + ReadConfig.paddingTop,
                            lines
                        )
                    )
                    // After this break, currentY and isPageStart are not reset, and nothing in
                    // this method reads them again.
                    lines = ArrayList()
                }

                lines.add(TextLine(lineHeightPS, lineX, 1, words))
                if (isFindPosition) {
                    positionPageIndex = pages.size
                    isFindPosition = false
                }
            }
            // 构造当前章节所有页面
            if (lines.size > 0) { //执行这块 全部计算结束 直接存入 上个页面 此时已经记录最后一行 章节最后一页
                // Stores whatever page is still open, including a page that holds only title
                // lines.
                pages.add(
                    TextPage(
                        0f,
                        pageWidth,
                        pageHeight,
                        ReadConfig.paddingLeft,
                        ReadConfig.headerHeight + ReadConfig.paddingTop,
                        lines
                    )
                )
            }
        }
    }

    /**
     * 功能：解析章节标题
     *1）计算每一个字的宽度尺寸，组成一个字对象，便于绘制文本；
     * 2）记录当前文本，并将一段文本拆分为多行，记录每一行文本所占的高度；
     * 3）根据当前文本输出当前高度，并判断是否已经到页面的底部，若已经到底部则分页
     */
    private fun layoutTitle() {
        // 说明有标题段落
        if (title.isNotEmpty()) {
            /*********************计算title高度**********************************/
            val height = measureTextHeight(title, titlePaint)
            // height is the glyph bound of the whole title string and sizes the filler lines and
            // the gap below the title. Each title line instead uses lineHeight from per-character
            // measurement.
            if (isDebug) Log.e("pager", "y的坐标6:$currentY  height:$height")
            // An empty title skips all of this. Here y advances for the filler line added next.
            currentY += height            // 上一页的 这块高度快优先存入 本页的y坐标

            // This is a filler line holding one three-space character of width 10, placed above
            // the title text with kind 2, the same kind used for the title lines.
            lines.add(TextLine(height, lineX, 2, arrayListOf(TextChar(0, 10, "   "))))
            // 以下全是标题的内容
            for (i in 0 until title.length) {
                val c: Char = title[i]              // 获取每一个字符
                val charWidth: Int = measureTextWidth(c.toString(), titlePaint)     // 获取当前字符宽度
                // 同一章 字体大小不会变化
                lineHeight = max(lineHeight, measureTextHeight(c.toString(), titlePaint))
                // 判断超出屏幕，换行处理
                currentX += charWidth
                // Title lines have no indent and wrap the way body lines do. The overflowing
                // character starts the next line and the earlier characters are committed.
                if (currentX > lineMaxWidth) {
                    currentX = ReadConfig.paddingLeft + charWidth    // 不是首行 正常缩进
                    // 行间距已经计算 所以 直接相加 一样的
                    if (isDebug) Log.e(
                        "pager",
                        "y的坐标7:$currentY  height:$lineHeight"
                    )
                    // Title lines advance y by lineHeight, the tallest title glyph measured so
                    // far, and no spacing factor is applied.
                    currentY += lineHeight
                    // A title line that overflows moves to a new page, and y restarts at the
                    // content top plus that line's height.
                    if (currentY > maxHeight) {
                        Log.e("pager", "y:$currentY  lineHeight:$lineHeight")
                        Log.e("pager", "换页1:")
                        // 下一行是第一行 重置y坐标 会赋值两遍  无所谓
                        currentY =
                            ReadConfig.headerHeight + ReadConfig.paddingTop + lineHeight // 本行是下一个页面的第一行
                        pages.add(
                            TextPage(
                                0f,
                                pageWidth,
                                pageHeight,
                                ReadConfig.paddingLeft,
                                ReadConfig.headerHeight + ReadConfig.paddingTop,
                                lines
                            )
                        )
                        lines = ArrayList()
                    }
                    lines.add(TextLine(lineHeight, lineX, 2, words))
                    words = ArrayList() // 这里开启了一行复制 记录内存地址  以上是处理上一行
                }
                // 默认在左边 且对齐
                words.add(TextChar(i, charWidth, c.toString()))
            }
            // 收尾部分 直接存入上 currentY 以上是处理上一行数据 //标题结尾位置 空字符串控制
            if (words.size > 0) {
                // Closes the last partial title line with the same page-break check. An empty
                // words list here only happens when the title has no characters left over.
                if (isDebug) Log.e(
                    "pager",
                    "y的坐标8:$currentY  height:$lineHeight"
                )
                currentY += lineHeight
                if (currentY > maxHeight) {
                    Log.e("pager", "y:$currentY  lineHeight:$lineHeight")
                    Log.e("pager", "换页2:")
                    // 下一行是第一行 重置y坐标 会赋值两遍  无所谓
                    currentY =
                        ReadConfig.headerHeight + ReadConfig.paddingTop + lineHeight // 本行是下一个页面的第一行
                    pages.add(
                        TextPage(
                            0f,
                            pageWidth,
                            pageHeight,
                            ReadConfig.paddingLeft,
                            ReadConfig.headerHeight + ReadConfig.paddingTop,
                            lines
                        )
                    )
                    lines = ArrayList()
                }
                lines.add(TextLine(lineHeight, lineX, 2, words))
            }
            words = ArrayList()
            // This uses integer division, so a title height of 45 gives a gap of 22.
            val halfHeight = height / 2

            // 标题与内容间距
            lines.add(TextLine(halfHeight, lineX, 0, null))
            // The gap line has no characters and kind 0. It and the filler line below are added
            // without an overflow check, so a page break they cause is only found at the next
            // check in layoutContent.
            currentY += halfHeight
            // 在加一行
            lines.add(TextLine(height, lineX, 2, arrayListOf(TextChar(0, 10, "   "))))
            currentY += height
            currentX = ReadConfig.paddingLeft // 新段落 大家统统靠左  没有行间距
            // lineHeight is reset so the body measures its own height with textPaint. Otherwise
            // the title's taller height would survive the max() in layoutContent.
            lineHeight = 0
        }
    }

    /**
     * The order matters: the body continues from the title's y, its open lines and the lineHeight
     * reset. The callback then receives the page list this object built, on the thread that runs
     * this method.
     */
    override fun run() {
        val s = System.currentTimeMillis()
        Log.e(
            "pager", "w:" + pageWidth + "  h:" + pageHeight + "  TBSpace:" +
                    ReadConfig.paddingTop + "   footerHeight:" + ReadConfig.paddingBottom
        )
        layoutTitle()    // 先解析标题
        layoutContent()
        Log.e(
            "pager",
            "解析完成 用时:${System.currentTimeMillis() - s}\n height:$maxHeight"
        )

        // 当前页面数据 传递出去
        callback.invoke(pages, positionPageIndex)
    }
}
