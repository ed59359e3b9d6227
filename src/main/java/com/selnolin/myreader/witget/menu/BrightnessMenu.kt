/*
 * A bottom popup where the reader either follows system brightness or sets a manual level from 0
 * to 255. The switch and the seek bar both write to AppSettings and then apply the result through
 * setBrightness. Dragging the bar unchecks the switch, and unchecking the switch reapplies the
 * stored level. Both views are lateinit and are only assigned in initViews, so they must not be
 * read before it runs.
 */
package com.selnolin.myreader.witget.menu

import android.view.Gravity
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import com.selnolin.myreader.R
import com.selnolin.myreader.activity.ReadActivity
import com.selnolin.myreader.settings.AppSettings
import com.selnolin.myreader.util.BrightnessUtil
import com.selnolin.readlibrary.ReadingView

/**
 * 屏幕亮度调节
 */
class BrightnessMenu(
    activity: ReadActivity, readView: ReadingView, onDismissListener: () -> Unit
) :
    BaseMenu(activity, readView, onDismissListener) {
    override fun getLayoutId(): Int {
        return R.layout.menu_read_brightness
    }

    /**
     * Nothing to undo on hide, because every change has already been stored and applied.
     */
    override fun onHide() {
    }

    private lateinit var mSwitchView: Switch

    private lateinit var mSeekBarView: SeekBar

    /**
     * Takes a seek bar level in 0..255, or the -1 the switch sends when system brightness is
     * chosen.
     */
    private fun setBrightness(value: Int) {
        //小于0时恢复系统亮度
        if (value < 0) {
            BrightnessUtil.resetBrightness(activity)
        } else {
            BrightnessUtil.setBrightness(activity, value)
        }
    }

    override fun initViews() {
        // A focusable popup that is touchable outside is dismissed by a tap outside it.
        isFocusable = true
        isOutsideTouchable = true
        animationStyle = R.style.popupWindowTranslateAnimation
        mSwitchView = contentView.findViewById(R.id.menu_read_brightness_system)
        mSeekBarView = contentView.findViewById(R.id.menu_read_brightness_progress)

        // This only ever checks the switch. It runs before the listener is attached, so it applies
        // no brightness.
        if (AppSettings.isSystemBrightness()) {
            mSwitchView.isChecked = true
        }
        mSwitchView.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                AppSettings.setSystemBrightness(true)
                setBrightness(-1)
            } else {
                AppSettings.setSystemBrightness(false)
                setBrightness(AppSettings.getBrightness())
                // A programmatic progress change reaches onProgressChanged with fromUser false,
                // which the bar's listener ignores.
                mSeekBarView.progress = AppSettings.getBrightness()
            }
        }

        // Max is set before progress so that a stored level such as 200 is not clamped to the
        // default max of 100.
        mSeekBarView.max = 255
        mSeekBarView.progress = AppSettings.getBrightness()
        mSeekBarView.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    AppSettings.setSystemBrightness(false)
                    // If the switch was checked, this fires its listener, which first reapplies
                    // the old stored level. The steps below then store and apply the new progress.
                    mSwitchView.isChecked = false

                    AppSettings.setBrightness(progress)
                    setBrightness(AppSettings.getBrightness())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    fun showAtBottom() {
        // Applies immersive, hidden-navigation flags to the popup content before showing it flush
        // with the bottom of readView.
        contentView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        showAtLocation(readView, Gravity.BOTTOM, 0, 0)
    }
}
