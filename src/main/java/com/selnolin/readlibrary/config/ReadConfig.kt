/*
 * Holds layout and page-turn settings in a singleton. Sizes are derived from a dp helper on every
 * read, so they follow the density set by init. init must run before any page is drawn: it loads
 * the preferences, reads the density and builds both text paints.
 */
package com.selnolin.readlibrary.config

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint

/**
 * 阅读排版和翻页的设置。尺寸以像素计，init 时按屏幕密度换算。
 */
object ReadConfig {
    private var prefs: SharedPreferences? = null
    /**
     * Stays 1 until init, so sizes read earlier come out as plain dp values.
     */
    private var density = 1f

    /**
     * At density 3, dp(16) gives 48 pixels; the result is truncated toward zero.
     */
    val paddingLeft get() = dp(16)
    val paddingRight get() = dp(16)
    val paddingTop get() = dp(16)
    val paddingBottom get() = dp(16)

    /**
     * 页头（章节名等）预留的高度。
     */
    val headerHeight get() = dp(24)
    val textSize get() = dp(18)
    var isIndent = true
    var lineSpacing = 0.5f
    var paragraphSpacing = 1f
    var backgroundColor = Color.rgb(0xF5, 0xEB, 0xD5)

    lateinit var textPaint: TextPaint
    lateinit var titlePaint: TextPaint

    /**
     * AnimationController reads textPaint and titlePaint when it is constructed, so this must run
     * before any ReadingView is created, or the lateinit access throws.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("read_config", Context.MODE_PRIVATE)
        density = context.resources.displayMetrics.density
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = this@ReadConfig.textSize.toFloat()
            color = Color.rgb(0x33, 0x33, 0x33)
        }
        titlePaint = TextPaint(textPaint).apply {
            // Title text is 1.3 times the body size: at density 2, body 36 pixels gives a title of
            // 46.8.
            textSize = this@ReadConfig.textSize * 1.3f
            isFakeBoldText = true
        }
    }

    private fun dp(value: Int) = (value * density).toInt()

    fun shadowWidth() = dp(20)
    fun startColor() = 0x66000000
    fun endColor() = 0x00000000

    /**
     * 翻页方式：0 无，1 覆盖，2 滑动，3 仿真；保存在 SharedPreferences 中。
     */
    fun getAnimationMode(): Int = prefs?.getInt("animationMode", 1) ?: 1

    fun setAnimationMode(mode: Int) {
        // Has no effect until init has set prefs; before that getAnimationMode reports mode 1.
        prefs?.edit()?.putInt("animationMode", mode)?.apply()
    }
}
