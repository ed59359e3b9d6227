/*
 * Draws one laid-out TextPage onto a Canvas, line by line from the top. draw only forwards to
 * drawPageContent. drawPageContent walks the page's lines with a running y value and chooses the
 * paint and shape from each line's type. Text is drawn one character at a time, and x advances by
 * each character's stored width, so positions come from the layout rather than from the paint's
 * own measuring.
 */
package com.selnolin.readlibrary.page

import android.graphics.Canvas
import android.text.TextPaint
import com.selnolin.readlibrary.config.ReadConfig
import com.selnolin.readlibrary.entity.TextPage
import android.util.Log

/**
 * 页面绘制
 */
class PageRenderer(private val textPaint: TextPaint, private val titlePaint: TextPaint) {
    /**
     * This flag is never set to true in this class, so the log calls stay off.
     */
    private var isDebug = false

    // 绘制文字时基线相对于行底部的上移量
    private val textPaintDy by lazy {
        textPaint.fontMetrics.bottom
    }
    private val titlePaintDy by lazy {
        titlePaint.fontMetrics.bottom
    }

    private fun drawPageContent(canvas: Canvas, page: TextPage) {
        // y starts below the title area plus the page's own offset. Each line adds its height
        // before it is drawn, so startY is always that line's bottom edge.
        var startY = page.titleHeight + page.startY
        if (isDebug) {
            Log.e("reader", "该页的总行数：${page.lines.size}")
        }
        for (line in page.lines) {
            var startX = line.startX
            startY += line.height
            // Type 0 draws a filled bar with the title paint. The bar is textSize tall, ends at
            // the line bottom, and runs from startX to the same inset from the right edge.
            if (line.type == 0) {
                if (isDebug) {
                    Log.e("reader", "画标题的线")
                }
                canvas.drawRect(
                    startX.toFloat(),
                    startY - ReadConfig.textSize,

                    (page.width - line.startX).toFloat(),

                    startY.toFloat(),
                    titlePaint
                )
            } else {
                // Type 1 is body text drawn with textPaint, and type 2 is drawn with titlePaint.
                // Any other type only moves y down.
                if (line.type == 1) {
                    if (isDebug) {
                        Log.e("reader", "画正文")
                    }
                    val chars = line.chars
                    if (chars != null) {
                        for (textChar in chars) {
                            canvas.drawText(textChar.text, startX.toFloat(), startY - textPaintDy, textPaint)
                            startX += textChar.width
                        }
                    }
                } else if (line.type == 2) {
                    if (isDebug) {
                        Log.e("reader", "画标题")
                    }
                    val chars = line.chars
                    if (chars != null) {
                        for (textChar in chars) {
                            canvas.drawText(textChar.text, startX.toFloat(), startY - titlePaintDy, titlePaint)
                            startX += textChar.width
                        }
                    }
                }
            }
        }
    }

    fun draw(canvas: Canvas, page: TextPage) {
        drawPageContent(canvas, page)
    }

}
