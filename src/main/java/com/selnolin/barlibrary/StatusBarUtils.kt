/*
 * Sets an activity's status bar colour and its text tint. Only the light-status-bar bit of the
 * decor view's flags is set or cleared, and the other flags keep their values.
 */
package com.selnolin.barlibrary

import android.app.Activity
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt

object StatusBarUtils {

    /**
     * 设置状态栏颜色；darkFont 为 true 时状态栏文字用深色（API 23 起）
     */
    fun setStatusBarColor(activity: Activity, @ColorInt color: Int, darkFont: Boolean) {
        val window = activity.window
        // Without this flag the window ignores statusBarColor.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
        val decorView = window.decorView
        decorView.systemUiVisibility = if (darkFont) {
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
