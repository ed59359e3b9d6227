/*
 * Drives a page turn in which the top page slides over a fixed bottom page. Gesture callbacks set
 * the direction and mode and track offsetX, the top page's horizontal offset. On release or fling
 * they start mScroller so the page settles at one end or the other. onScroll and startScroll both
 * clamp offsetX to [-width, 0] and rebuild the edge shadow shader. drawAnimation then paints both
 * bitmaps and the shadow from that shared state. Every settle animation first checks isScrolling,
 * which asks the page loader whether a turn in the current direction is allowed.
 */
package com.selnolin.readlibrary.animation

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import com.selnolin.readlibrary.ReadingView
import com.selnolin.readlibrary.config.ReadConfig
import com.selnolin.readlibrary.page.AnimationController
import kotlin.math.abs

/**
 * 滑动覆盖翻页动画的实现
 */
internal class SlidePageAnimation (readingView: ReadingView, animController: AnimationController) : BasePageAnimation(readingView, animController) {


    private var offsetX: Float = 0f//距离原点的偏移
    private var gradientX: Float = 0f//渐变的起始点
    private var touchX: Float = 0f // 触摸点的X坐标
    /**
     * Assigned only in onScroll and startScroll, which also install it on paint.
     */
    private lateinit var shader: LinearGradient
    private var isFling = false;
    private var isScroll = false;
    private val mScroller: Scroller by lazy{
        Scroller(animController.context,
                DecelerateInterpolator())
    }

    override fun getScroller(): Scroller {
        return mScroller
    }

    override fun onTouchEvent(e: MotionEvent) {

    }

    override fun onDown(e: MotionEvent) {
        setDirection(1)
        if (isScrolling()) {
            setMode(2)
            touchX = 0f
            // With width 1000 the scroller runs from 0 to 1000 over the full maxAnimationTime.
            animateScroll(0, width)
            setPaging(0)
        }
    }

    override fun onShowPress(e: MotionEvent) {
        setDirection(0)
        if (isScrolling()) {
            setMode(2)
            touchX = 0f
            animateScroll(width, -width)
            setPaging(2)
        }
    }

    override fun onSingleTapUp(e: MotionEvent) {
        isScroll = false
        isFling = false
        // Does nothing when no drag is animating or a settle is already running (mode 2).
        if (!isAnimating() || mode == 2) {
            println("onUpOrCancle else")
            return
        }
        setMode(2)
        val distance = Math.abs(offsetX).toInt()
        if (direction == 1) {
            // Example with width 900 and offsetX -400: distance 400 is above 300, so the scroll
            // starts at 500 with dx -500, ends at 0 and uses paging 1. At distance 200 it starts
            // at 700 with dx 200 and ends at 900.
            if (distance > width / 3) {
                animateScroll(width - distance, distance - width)
                setPaging(1)
            } else {
                animateScroll(width - distance, distance)
                setPaging(0)
            }
        } else {
            if (distance > width / 3) {
                animateScroll(width - distance, -width + distance)
                setPaging(2)
            } else {
                animateScroll(width - distance, distance)
                setPaging(1)
            }
        }
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float) {
        if (!isAnimating()) {
            // A positive value means the finger moved left, which selects direction 0; the drag
            // must exceed minDistance either way.
            val minDistanceX = e1.x - e2.x
            if (minDistanceX > minDistance) {
                setDirection(0)
                setMode(1)
                touchX = e1.x
                isScroll = true
            } else if (minDistanceX < -minDistance) {
                setDirection(1)
                setMode(1)
                touchX = e1.x
                isScroll = true
            }
        } else {
            // In direction 1 the top page's left edge sits at the finger; in direction 0 the
            // offset is the raw drag distance.
            offsetX = if (direction == 0) {
                (e2.x - e1.x)
            } else {
                e2.x - width
            }
            if (offsetX >= 0) {
                offsetX = 0f
            }
            if (offsetX < -width){
                offsetX = -width.toFloat()
            }
            // This is the top page's right edge: width 1000 and offsetX -300 give 700.
            gradientX = width.toFloat()-abs(offsetX)
            shader = LinearGradient(gradientX, 0f,gradientX + ReadConfig.shadowWidth(), 0f, intArrayOf(ReadConfig.startColor(), ReadConfig.endColor()), null, Shader.TileMode.CLAMP);
            paint.shader = shader;
        }
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float) {
        isFling = true
        touchX = e1.x
        var distance = Math.abs(offsetX).toInt()
        // Example: distance 200 needs a horizontal speed above 400 before a fling settles the
        // page.
        if ((distance * 2).toFloat() < Math.abs(velocityX)) {//要小于X的2倍速，抬手才有效果
            if (velocityX > 0) {
                // A rightward fling uses paging 1 in direction 0 and 0 otherwise; a leftward fling
                // uses 2 or 1.
                beginScroll(width - distance, distance, if (direction == 0) 1 else 0)
            } else {
                beginScroll(width - distance, -width + distance, if (direction == 0) 2 else 1)
            }
        }
    }

    private fun beginScroll(sx: Int, dx: Int, paging: Int) {
        // The settle starts only if the page loader allows a turn, so a blocked turn leaves the
        // offset where it is.
        if (isScrolling()) {
            setMode(2)
            animateScroll(sx, dx)
            setPaging(paging)
        }
    }

    private fun animateScroll(startX: Int, dx: Int) {
        // Duration scales with the share of the width still to travel. With maxAnimationTime 500,
        // width 1000 and dx -250, the duration is 125. A dx of 0 gives 0.
        val duration = maxAnimationTime * Math.abs(dx) / width;
        mScroller.startScroll(startX, 0, dx, 0, duration)
        startAnimation()
    }

    override fun startScroll(x: Float, y: Float) {
        // x comes from the caller; an x equal to width gives offset 0, and an x of 0 gives -width.
        offsetX = x - width
        if (offsetX >= 0) {
            offsetX = 0f
        }
        if (offsetX < -width){
            offsetX = -width.toFloat()
        }
        gradientX = width.toFloat()-abs(offsetX)
        shader = LinearGradient(gradientX, 0f,gradientX + ReadConfig.shadowWidth(), 0f, intArrayOf(ReadConfig.startColor(), ReadConfig.endColor()), null, Shader.TileMode.CLAMP);
        paint.shader = shader;
    }

    override fun isScrolling(): Boolean {
        // Direction 1 is passed as true.
        return animController.pageLoader().canTurnPage(direction == 1)
    }

    override fun drawAnimation(canvas: Canvas) {
        val bottomBitmap = getFifthBitmap()
        val topBitmap = getFourthBitmap()
        // Nothing is drawn unless both bitmaps are present.
        if (bottomBitmap != null && topBitmap != null) {
            canvas.drawBitmap(bottomBitmap, 0f, 0f, paint)
            canvas.drawBitmap(topBitmap, offsetX, 0f, paint)
            // The shadow strip spans shadowWidth from gradientX and uses the gradient set on the
            // shared paint.
            canvas.drawRect(gradientX, 0f, (gradientX + ReadConfig.shadowWidth()), height.toFloat(), paint);
        }
    }

    override fun onAnimationEnd() {
        // Clears the drag state so the next gesture starts from offset 0.
        offsetX = 0f
        gradientX = 0f
        touchX = 0f
    }

}
