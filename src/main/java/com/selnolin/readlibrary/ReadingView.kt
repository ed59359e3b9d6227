/*
 * Draws the current page and turns touches into page turns. Taps and drags go through a
 * GestureDetector to the slide animation; AnimationController supplies page bitmaps and the
 * PageController that holds the laid-out pages. computeScroll feeds scroller positions into the
 * animation until it ends. A new touch first ends any running turn and rebuilds the bitmaps. In
 * animation mode 0 every turn completes at once and onDraw paints the page directly.
 */
package com.selnolin.readlibrary

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.selnolin.readlibrary.animation.BasePageAnimation
import com.selnolin.readlibrary.animation.SlidePageAnimation
import com.selnolin.readlibrary.config.ReadConfig
import com.selnolin.readlibrary.page.AnimationController

/**
 * 阅读视图：画出当前页，点击左右两侧、拖动或快速滑动翻页，点击中间回调 onMenuClick。
 */
class ReadingView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * 取相邻章节的内容；callback 收到内容和是否已没有相邻章节。
     */
    interface RequestData {
        fun prefetchPrev(position: Int, callback: (content: String?, isOver: Boolean) -> Unit)
        fun prefetchNext(position: Int, callback: (content: String?, isOver: Boolean) -> Unit)
    }

    var requestData: RequestData? = null

    var onMenuClick: (() -> Unit)? = null

    val animController = AnimationController(this)

    private val animation: BasePageAnimation = SlidePageAnimation(this, animController)

    /**
     * Tap zones split the width in thirds with integer math: at width 1080, x below 360 goes to
     * animation.onDown, x above 720 goes to animation.onShowPress, and the middle opens the menu.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            when {
                e.x < width / 3 -> animation.onDown(e)
                e.x > width * 2 / 3 -> animation.onShowPress(e)
                else -> onMenuClick?.invoke()
            }
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // 没有可翻的页时不开始拖动
            if (e1 != null && (animation.isAnimating() || animController.pageLoader().canTurnPage(e1.x < e2.x))) {
                animation.onScroll(e1, e2, distanceX, distanceY)
            }
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 != null) {
                animation.onFling(e1, e2, velocityX, velocityY)
            }
            return true
        }
    })

    /**
     * 设置章节内容，排版后定位到 position 所在的页。
     */
    fun setData(content: String, title: String, position: Int) {
        animController.pageLoader().setData(content, title, position)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Changing the view size changes the page area, so the pages are laid out again.
        animController.pageLoader().onFormatChange()
    }

    override fun onDraw(canvas: Canvas) {
        // With mode 0 the static page is drawn even while the animation reports it is running.
        if (animation.isAnimating() && ReadConfig.getAnimationMode() != 0) {
            animation.drawAnimation(canvas)
        } else {
            animController.drawPage(canvas, 0)
        }
    }

    override fun computeScroll() {
        val scroller = animation.getScroller()
        if (scroller.computeScrollOffset()) {
            animation.startScroll(scroller.currX.toFloat(), scroller.currY.toFloat())
            postInvalidate()
        }
        // Once the scroller has finished, an animation in mode 2 is stopped here.
        if (scroller.isFinished && animation.mode == 2) {
            animation.stopAnimation()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // 新的触摸先结束还在进行的翻页
            animation.getScroller().abortAnimation()
            computeScroll()
            // Rebuilds the five page bitmaps around whatever page is current once the running turn
            // has ended.
            animController.refreshCurrentPage()
        }
        gestureDetector.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // Every lift or cancel, tap or drag alike, reaches animation.onSingleTapUp after the
            // detector has handled it.
            animation.onSingleTapUp(event)
        }
        if (ReadConfig.getAnimationMode() == 0) {
            // 无动画：立即翻页
            animation.getScroller().abortAnimation()
            computeScroll()
        }
        // Redraws after every touch event, whatever the gesture did.
        invalidate()
        return true
    }
}
