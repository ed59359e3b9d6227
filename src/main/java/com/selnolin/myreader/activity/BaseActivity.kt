/*
 * Gives activities a shared base: onCreate sets the window background and status bar colour, then
 * inflates getLayoutResId() into rootView as the content view. Each activity is also a
 * CoroutineScope backed by a main-thread scope that onDestroy cancels, so launched work cannot
 * outlive it. Subclasses also get a logging exception handler to add to their coroutines and a
 * loading dialog that is built on first use.
 */
package com.selnolin.myreader.activity

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.selnolin.barlibrary.StatusBarUtils
import com.selnolin.myreader.AppUtils
import com.selnolin.myreader.R
import com.selnolin.myreader.witget.dialog.LoadingDialog
import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class BaseActivity : AppCompatActivity(), CoroutineScope {

    /**
     * MainScope pairs a SupervisorJob with Dispatchers.Main, so coroutines launched here run on
     * the main thread and one child's failure does not cancel its siblings.
     */
    private val scopeDelegate = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scopeDelegate.coroutineContext

    private val loadingDialog by lazy { LoadingDialog(this) }

    companion object {
        /**
         * Shared request code 1100 for permission requests made from these activities.
         */
        val permissionRequestCode = 1100
    }

    lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passes the application context rather than the activity itself.
        AppUtils.initContext(applicationContext)


        window.setBackgroundDrawable(resources.getDrawable(R.color.backgroundColor))
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        StatusBarUtils.setStatusBarColor(
            this, resources.getColor(
                R.color.backgroundColorDark
            ), darkFont = false
        )
        // Inflating with a null parent means the layout root's XML layout params are not resolved
        // against any parent.
        rootView = LayoutInflater.from(this).inflate(getLayoutResId(), null)
        setContentView(rootView)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the scope's job, stopping every coroutine still running in this activity's
        // scope.
        cancel()
    }

    /**
     * This handler is not part of coroutineContext, so only coroutines that add
     * getExceptionHandler() to their own context get this logging.
     */
    private val exceptionHandler: CoroutineExceptionHandler = CoroutineErrorHandler()

    // 异常捕获
    private class CoroutineErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        // Logs the exception under the devlog tag and does nothing else with it.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e("devlog", "异常 $exception")
        }
    }

    fun getExceptionHandler(): CoroutineExceptionHandler {
        return exceptionHandler
    }

    protected abstract fun getLayoutResId(): Int


    /********************************
     * loading dialog
     *********************************/
    fun showLoadingDialog(
        msg: String = "", @ColorInt bColor: Int = Color.WHITE, @ColorInt mColor: Int = Color.BLACK, textSize: Float = 0f
    ) {
        loadingDialog.setBgColor(bColor)
        loadingDialog.setMessageColor(mColor)
        loadingDialog.setMessage(msg)
        // The default of 0, or any value up to 1, keeps the dialog's current text size, while 14f,
        // for example, is applied.
        if (textSize > 1) {
            loadingDialog.setTextSize(textSize)
        }

        // Colours and message are updated either way, but the dialog is not shown once the
        // activity is finishing.
        if (!isFinishing) {
            loadingDialog.show()
        }
    }

    /**
     * Skips dismissing while the activity is finishing.
     */
    fun dismissLoadingDialog() {
        if (!isFinishing) {
            loadingDialog.dismiss()
        }
    }


}
