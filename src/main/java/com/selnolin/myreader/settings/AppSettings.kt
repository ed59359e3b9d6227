/*
 * Brightness settings kept in the app_settings preferences file. init must run before any getter
 * or setter. By default brightness follows the system, and the manual level is 128.
 */
package com.selnolin.myreader.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * 应用设置（屏幕亮度），保存在 SharedPreferences 中。
 */
object AppSettings {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    }

    /**
     * 是否跟随系统亮度。
     */
    fun isSystemBrightness(): Boolean = prefs.getBoolean("systemBrightness", true)

    fun setSystemBrightness(systemBrightness: Boolean) {
        // apply saves asynchronously; getters see the new value at once.
        prefs.edit().putBoolean("systemBrightness", systemBrightness).apply()
    }

    /**
     * 手动设置的亮度，0 到 255。
     */
    fun getBrightness(): Int = prefs.getInt("brightness", 128)

    fun setBrightness(brightness: Int) {
        prefs.edit().putInt("brightness", brightness).apply()
    }
}
