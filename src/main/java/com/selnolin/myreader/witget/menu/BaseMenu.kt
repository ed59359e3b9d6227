/*
 * Base for pop-up menus on the reading screen: the constructor inflates the subclass layout at
 * full width, lets the subclass bind its views, then routes every dismissal to onHide and the
 * caller's listener.
 */
package com.selnolin.myreader.witget.menu

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import com.selnolin.myreader.activity.ReadActivity
import com.selnolin.readlibrary.ReadingView

/**
 * 阅读页底部弹出的菜单：内容取自 getLayoutId()，关闭时调用 onHide() 和 onDismissListener。
 */
abstract class BaseMenu(
    val activity: ReadActivity,
    val readView: ReadingView,
    onDismissListener: () -> Unit
) : PopupWindow(activity) {

    /**
     * This runs in the superclass constructor, before any subclass property initializers, so
     * getLayoutId and initViews must not read subclass fields.
     */
    init {
        contentView = LayoutInflater.from(activity).inflate(getLayoutId(), null)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        initViews()
        // onHide always runs before the caller's listener.
        setOnDismissListener {
            onHide()
            onDismissListener()
        }
    }

    abstract fun getLayoutId(): Int

    abstract fun initViews()

    abstract fun onHide()
}
