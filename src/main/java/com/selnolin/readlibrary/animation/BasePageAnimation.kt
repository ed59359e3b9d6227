/*
 * Base for page-turn animations drawn over a reading view. The setters store mode, direction and
 * paging; subclasses implement drawing, touch, gesture and scroll handling. The five bitmap
 * getters pick pages from the animation controller according to direction, so a subclass draws the
 * right pages for either turn. stopAnimation uses paging to turn or refresh the page, clears mode
 * and then calls onAnimationEnd.
 */
package com.selnolin.readlibrary.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.widget.Scroller
import com.selnolin.readlibrary.ReadingView
import com.selnolin.readlibrary.annotation.animation.AnimationMode
import com.selnolin.readlibrary.annotation.animation.Direction
import com.selnolin.readlibrary.annotation.animation.Paging
import com.selnolin.readlibrary.page.AnimationController

/**
 * 页面动画的基类。
 */
abstract class BasePageAnimation(
    /**
     * 阅读视图。
     */
    val readingView: ReadingView,
    /**
     * 动画控制器，提供各页面的位图和尺寸。
     */
    val animController: AnimationController
) {
    /**
     * 画笔。
     */
    val paint: Paint = Paint()
    /**
     * 动画翻页的最长时间。
     */
    internal val maxAnimationTime: Int = 500

    /**
     * 动画模式。
     */
    @AnimationMode
    internal var mode = 0

    /**
     * 翻页的方向。
     */
    @Direction
    internal var direction = 0

    /**
     * 翻页的模式。
     */
    @Paging
    internal var paging: Int = 1

    /**
     * 移动的最小距离。
     */
    internal val minDistance = 20.0f

    /**
     * 最小速度。
     */
    internal val minVelocity = 80.0f

    /**
     * 是否处于动画模式。
     */
    open fun isAnimating(): Boolean = this.mode != 0

    /**
     * 滑动器。
     */
    abstract fun getScroller(): Scroller

    /**
     * 按翻页方向取得的第一张位图。
     */
    internal fun getFirstBitmap(): Bitmap? =
        if (this.direction == 0 || this.direction == 3) {
            // For direction 0 or 3 the getters read forward, current, next, current secondary and
            // next secondary; any other direction shifts one page back to backward, previous,
            // current, previous secondary and current secondary.
            this.animController.getForwardBitmap()
        } else {
            this.animController.getBackwardBitmap()
        }

    /**
     * 按翻页方向取得的第二张位图。
     */
    internal fun getSecondBitmap(): Bitmap? =
        if (this.direction == 0 || this.direction == 3) {
            this.animController.getCurrentBitmap()
        } else {
            this.animController.getPreviousBitmap()
        }

    /**
     * 按翻页方向取得的第三张位图。
     */
    internal fun getThirdBitmap(): Bitmap? =
        if (this.direction == 0 || this.direction == 3) {
            this.animController.getNextBitmap()
        } else {
            this.animController.getCurrentBitmap()
        }

    /**
     * 按翻页方向取得的第四张位图。
     */
    internal fun getFourthBitmap(): Bitmap? =
        if (this.direction == 0 || this.direction == 3) {
            // Each secondary bitmap matches a primary getter's page: fourth goes with second
            // (current or previous) and fifth with third (next or current).
            this.animController.getCurrentSecondaryBitmap()
        } else {
            this.animController.getPreviousSecondaryBitmap()
        }

    /**
     * 按翻页方向取得的第五张位图。
     */
    internal fun getFifthBitmap(): Bitmap? =
        if (this.direction == 0 || this.direction == 3) {
            this.animController.getNextSecondaryBitmap()
        } else {
            this.animController.getCurrentSecondaryBitmap()
        }

    /**
     * 页面的高度。
     */
    internal val height: Int
        get() = this.animController.getHeight()

    /**
     * 页面的宽度。
     */
    internal val width: Int
        get() = this.animController.getWidth()

    /**
     * Only stores the value; isAnimating reads it on each call, so any nonzero mode counts as
     * animating.
     */
    fun setMode(@AnimationMode mode: Int) {
        this.mode = mode
    }

    /**
     * Every bitmap getter reads direction on each call, so changing it during an animation changes
     * which pages are drawn from then on.
     */
    fun setDirection(@Direction direction: Int) {
        this.direction = direction
    }

    /**
     * Only stopAnimation reads paging; the default 1 refreshes the current page without turning.
     */
    fun setPaging(@Paging paging: Int) {
        this.paging = paging
    }

    /**
     * 绘制翻页动画。
     */
    abstract fun drawAnimation(canvas: Canvas)

    /**
     * 处理Touch事件。
     */
    abstract fun onTouchEvent(event: MotionEvent)

    /**
     * 是否正在滑动。
     */
    abstract fun isScrolling(): Boolean

    /**
     * 开始滑动（自带动画）。
     */
    abstract fun startScroll(xMove: Float, yMove: Float)

    /**
     * 动画结束时调用。
     */
    abstract fun onAnimationEnd()

    // 监听手势操作。
    abstract fun onDown(e: MotionEvent)
    /**
     * Subclasses may compare the fling velocities with minVelocity and the gesture's movement with
     * minDistance.
     */
    abstract fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float)
    abstract fun onScroll(
        e1: MotionEvent, e2: MotionEvent, distanceX: Float,
        distanceY: Float
    )

    abstract fun onShowPress(e: MotionEvent)
    abstract fun onSingleTapUp(e: MotionEvent)

    /**
     * 开始动画。
     */
    internal fun startAnimation() {
        // Starting only refreshes the current page. mode is not set here.
        this.animController.refreshCurrentPage()
    }

    /**
     * 停止动画。
     */
    fun stopAnimation() {
        // The page change is applied before mode is cleared: 0 turns back, 1 refreshes, 2 turns
        // forward. Any other value changes no page but still ends the animation.
        when (this.paging) {
            0 -> this.animController.turnToPreviousPage()
            1 -> this.animController.refreshCurrentPage()
            2 -> this.animController.turnToNextPage()
        }
        // Because mode is cleared first, the base isAnimating already returns false inside
        // onAnimationEnd.
        this.mode = 0
        this.onAnimationEnd()
    }
}
