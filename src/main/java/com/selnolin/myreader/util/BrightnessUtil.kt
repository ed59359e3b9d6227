/*
 * Applies or clears a brightness override for one Activity's window only; both public calls go
 * through applyBrightness.
 */
package com.selnolin.myreader.util

import android.app.Activity
import android.view.WindowManager

object BrightnessUtil {

    /**
     * 把窗口亮度设为 value（0 到 255）。
     */
    fun setBrightness(activity: Activity, value: Int) {
        // Float division maps 0..255 onto 0..1, so 128 gives about 0.50 and 255 gives 1.0.
        applyBrightness(activity, value / 255f)
    }

    /**
     * 窗口亮度恢复为跟随系统。
     */
    fun resetBrightness(activity: Activity) {
        applyBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
    }

    private fun applyBrightness(activity: Activity, brightness: Float) {
        val attributes = activity.window.attributes
        attributes.screenBrightness = brightness
        // Editing the attributes object alone does not change the window; assigning it back
        // applies the new brightness.
        activity.window.attributes = attributes
    }
}
