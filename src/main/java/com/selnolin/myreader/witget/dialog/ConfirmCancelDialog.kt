/*
 * Shows a modal dialog with a title, a message, and cancel and confirm buttons; callers set the
 * labels, colors and callbacks through the setters before showing it. Construction inflates the
 * layout and wires both buttons to onClick, which runs the matching callback and then dismisses.
 * Back presses and outside touches are ignored, so only the two buttons close it.
 */
package com.selnolin.myreader.witget.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.selnolin.myreader.R

class ConfirmCancelDialog(context: Context)
    : Dialog(context, R.style.DefaultDialog), View.OnClickListener {

    private var confirmListener: ConfirmCallback? = null
    private var cancelListener: CancelCallback? = null

    /**
     * Each view is resolved on first access, which must come after setContentView or findViewById
     * finds nothing.
     */
    private val titleView by lazy {
        findViewById<TextView>(R.id.dialog_confirm_cancel_title)
    }
    private val contentView by lazy {
        findViewById<TextView>(R.id.dialog_confirm_cancel_content)
    }
    private val cancelButton by lazy {
        findViewById<TextView>(R.id.dialog_confirm_cancel_cancel)
    }
    private val confirmButton by lazy {
        findViewById<TextView>(R.id.dialog_confirm_cancel_confirm)
    }

    /**
     * This block sits after the lazy properties so their delegates exist when initView touches the
     * buttons.
     */
    init {
        initView(context)
    }

    private fun initView(context: Context) {
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_confirm_cancel, null))
        cancelButton.setOnClickListener(this)
        confirmButton.setOnClickListener(this)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    /**
     * The default color is read from the dialog's context each time the argument is omitted, and
     * the callback replaces any earlier one.
     */
    fun setCancelButton(cancel: String, @ColorInt buttonColor: Int = ContextCompat.getColor(context, R.color.fontColor7), callback: CancelCallback) {
        cancelListener = callback
        cancelButton.text = cancel
        cancelButton.setTextColor(buttonColor)
    }

    fun setConfirmButton(confirm: String, @ColorInt buttonColor: Int = ContextCompat.getColor(context, R.color.fontColor8), callback: ConfirmCallback) {
        confirmListener = callback
        confirmButton.text = confirm
        confirmButton.setTextColor(buttonColor)
    }

    fun setContentText(content: String, @ColorInt contentColor: Int = ContextCompat.getColor(context, R.color.fontColor4)) {
        contentView.text = content
        contentView.setTextColor(contentColor)
    }

    fun setTitleText(title: String, @ColorInt titleColor: Int = ContextCompat.getColor(context, R.color.fontColor4)) {
        titleView.text = title
        titleView.setTextColor(titleColor)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.dialog_confirm_cancel_cancel -> {
                // A missing callback is skipped but the dialog still dismisses. The callback runs
                // first, while the dialog is still showing.
                cancelListener?.cancel()
                dismiss()
            }
            R.id.dialog_confirm_cancel_confirm -> {
                confirmListener?.onConfirm()
                dismiss()
            }
            else -> {

            }
        }
    }

    interface CancelCallback {
        fun cancel()
    }

    interface ConfirmCallback {
        fun onConfirm()
    }
}
