/*
 * Sits between ReadingView, PageController and the page animations. It renders pages from
 * PageController through PageRenderer onto the background colour and caches bitmaps for the two
 * pages on each side of the current one. Every page turn goes through it, so the cache is always
 * rebuilt right after the turn.
 */
package com.selnolin.readlibrary.page

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.selnolin.readlibrary.ReadingView
import com.selnolin.readlibrary.config.ReadConfig

/**
 * 给翻页动画提供页面位图和尺寸，并执行翻页。
 */
class AnimationController(private val readingView: ReadingView) {

    val context: Context
        get() = readingView.context

    private val pageController = PageController(readingView)

    /**
     * Takes ReadConfig's paints when the controller is built, so ReadConfig.init has to come
     * first.
     */
    private val renderer = PageRenderer(ReadConfig.textPaint, ReadConfig.titlePaint)

    // 当前页前两页到后两页的位图，下标 2 为当前页
    private val bitmaps = arrayOfNulls<Bitmap>(5)

    fun pageLoader(): PageController = pageController

    fun getWidth(): Int = readingView.width

    fun getHeight(): Int = readingView.height

    /**
     * 画出相对当前页 offset 的页面（背景和文字）。
     */
    fun drawPage(canvas: Canvas, offset: Int) {
        canvas.drawColor(ReadConfig.backgroundColor)
        pageController.getPage(offset)?.let { renderer.draw(canvas, it) }
    }

    /**
     * 按当前页重画各页位图并刷新视图。
     */
    fun refreshCurrentPage() {
        // Before the view is measured, width or height is 0 and no bitmaps are made, though a
        // redraw is still posted.
        if (getWidth() > 0 && getHeight() > 0) {
            for (offset in -2..2) {
                val old = bitmaps[offset + 2]
                // Offset -2 maps to slot 0 and offset 2 to slot 4; when getPage returns null, the
                // slot becomes null and its old bitmap is dropped.
                bitmaps[offset + 2] = pageController.getPage(offset)?.let {
                    // A bitmap is reused only when its size matches the view; otherwise a new
                    // ARGB_8888 bitmap is created.
                    val bitmap = if (old?.width == getWidth() && old.height == getHeight()) old
                    else Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888)
                    drawPage(Canvas(bitmap), offset)
                    bitmap
                }
            }
        }
        readingView.postInvalidate()
    }

    fun turnToNextPage() {
        // turnPage takes true for the previous page and false for the next.
        pageController.turnPage(false)
        refreshCurrentPage()
    }

    fun turnToPreviousPage() {
        pageController.turnPage(true)
        refreshCurrentPage()
    }

    /**
     * Each getter can return null when no page exists at that offset or the view has not been
     * measured.
     */
    fun getBackwardBitmap(): Bitmap? = bitmaps[0]
    fun getPreviousBitmap(): Bitmap? = bitmaps[1]
    fun getCurrentBitmap(): Bitmap? = bitmaps[2]
    fun getNextBitmap(): Bitmap? = bitmaps[3]
    fun getForwardBitmap(): Bitmap? = bitmaps[4]

    // 覆盖翻页每页只用一张位图，副位图就是该页的位图
    fun getPreviousSecondaryBitmap(): Bitmap? = getPreviousBitmap()
    fun getCurrentSecondaryBitmap(): Bitmap? = getCurrentBitmap()
    fun getNextSecondaryBitmap(): Bitmap? = getNextBitmap()
}
