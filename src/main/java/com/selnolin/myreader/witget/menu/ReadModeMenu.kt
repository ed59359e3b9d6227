/*
 * A bottom popup offering four page-turn options, each tied to one ReadConfig animation mode: 3,
 * 1, 2 and 0 in view order. initViews selects the view that matches the stored mode. Each click
 * writes its mode and deselects the other three, so at most one view is ever selected. The mode
 * takes effect through ReadConfig alone; the menu keeps no state of its own.
 */
package com.selnolin.myreader.witget.menu

import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.selnolin.myreader.R
import com.selnolin.myreader.activity.ReadActivity
import com.selnolin.readlibrary.ReadingView
import com.selnolin.readlibrary.config.ReadConfig

/**
 * 翻页方式
 */
class ReadModeMenu(activity: ReadActivity, readView: ReadingView, onDismissListener: () -> Unit) :
    BaseMenu(activity, readView, onDismissListener) {
    override fun getLayoutId(): Int {
        return R.layout.menu_read_mode
    }

    /**
     * A stored mode outside 0..3 leaves all four views unselected until one of them is clicked.
     */
    override fun initViews() {
        val replicaAnimation = contentView.findViewById<TextView>(R.id.menu_read_mode_fangzhen)
        val coverAnimation = contentView.findViewById<TextView>(R.id.menu_read_mode_fugai)
        val slideAnimation = contentView.findViewById<TextView>(R.id.menu_read_mode_huadong)
        val noneAnimation = contentView.findViewById<TextView>(R.id.menu_read_mode_wu)

        // The mode is read again before each view. Only one value can match, so at most one view
        // starts selected.
        if (ReadConfig.getAnimationMode() == 3) {
            replicaAnimation.isSelected = true
        }
        // Each handler clears the other three by hand, so adding a fifth option means updating
        // every handler.
        replicaAnimation.setOnClickListener {
            ReadConfig.setAnimationMode(3)
            replicaAnimation.isSelected = true
            coverAnimation.isSelected = false
            slideAnimation.isSelected = false
            noneAnimation.isSelected = false
        }
        if (ReadConfig.getAnimationMode() == 1) {
            coverAnimation.isSelected = true
        }
        coverAnimation.setOnClickListener {
            ReadConfig.setAnimationMode(1)
            replicaAnimation.isSelected = false
            coverAnimation.isSelected = true
            slideAnimation.isSelected = false
            noneAnimation.isSelected = false
        }
        if (ReadConfig.getAnimationMode() == 2) {
            slideAnimation.isSelected = true
        }
        slideAnimation.setOnClickListener {
            ReadConfig.setAnimationMode(2)
            replicaAnimation.isSelected = false
            coverAnimation.isSelected = false
            slideAnimation.isSelected = true
            noneAnimation.isSelected = false
        }
        if (ReadConfig.getAnimationMode() == 0) {
            noneAnimation.isSelected = true
        }
        noneAnimation.setOnClickListener {
            ReadConfig.setAnimationMode(0)
            replicaAnimation.isSelected = false
            coverAnimation.isSelected = false
            slideAnimation.isSelected = false
            noneAnimation.isSelected = true
        }
    }

    /**
     * Hiding needs no cleanup, since each click has already written its mode.
     */
    override fun onHide() {
    }

    /**
     * Shown like the brightness menu, with immersive flags and hidden navigation, anchored to the
     * bottom of readView.
     */
    fun showAtBottom() {
        contentView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        showAtLocation(readView, Gravity.BOTTOM, 0, 0)
    }
}
