/*
 * Dialog in the DefaultDialog style that shows the dialog_loading layout; the setters restyle its
 * root view or its message TextView at any time after construction.
 */
package com.selnolin.myreader.witget.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import com.selnolin.myreader.R

/**
 * 加载中对话框：转圈加一行提示文字
 */
class LoadingDialog(context: Context) : Dialog(context, R.style.DefaultDialog) {

    /**
     * Inflated without a parent, so layout params declared on the layout's root element are not
     * applied.
     */
    private val rootView: View = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
    /**
     * Looked up on the first setter call that needs it, after init has set the content view.
     */
    private val messageView by lazy {
        rootView.findViewById<TextView>(R.id.dialog_loading_message)
    }

    init {
        setContentView(rootView)
    }

    fun setBgColor(@ColorInt color: Int) {
        rootView.setBackgroundColor(color)
    }

    fun setMessageColor(@ColorInt color: Int) {
        messageView.setTextColor(color)
    }

    fun setMessage(msg: String) {
        messageView.text = msg
    }

    fun setTextSize(size: Float) {
        // TextView.textSize takes its value in sp.
        messageView.textSize = size
    }
}
