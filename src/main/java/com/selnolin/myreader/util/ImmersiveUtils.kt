/*
 * Hides the status and navigation bars on the given window's decor view, letting content lay out
 * beneath them.
 */
package com.selnolin.myreader.util

import android.view.View

object ImmersiveUtils {

    /**
     * 沉浸式窗口
     */
    fun applyImmersiveMode(decorView: View) {
        // Assignment replaces the view's whole previous flag set.
        decorView.systemUiVisibility = immersiveFlags()
    }

    private fun immersiveFlags(): Int {
        return (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }
}
