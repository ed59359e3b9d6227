/*
 * Shows a bundled HTML asset as styled text on a screen with a title bar and a back button. start
 * puts a selector string in the intent, and onCreate passes it to initFromIntent, which picks the
 * asset name and the title. loadData then reads the asset off the main thread and shows it between
 * the loading dialog's show and dismiss. Only the privacy-policy selector is mapped, so any other
 * value leaves nothing to load.
 */
package com.selnolin.myreader.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.selnolin.myreader.R
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProvisionActivity : BaseActivity() {
    private val backButton: AppCompatImageView by lazy { findViewById(R.id.provision_top_navigation_bar_back) }
    private val titleView: TextView by lazy { findViewById(R.id.provision_top_navigation_bar_title) }
    private val messageView: TextView by lazy { findViewById(R.id.activity_provision_message) }
    private val handler = Handler()
    /**
     * Stays empty unless initFromIntent matches a selector, and onCreate loads only names longer
     * than three characters.
     */
    private var messageName: String = ""

    private fun initFromIntent() {
        if (intent.hasExtra(PARAM_EXTRA)) {
            // A missing extra or an unknown selector leaves messageName empty and the title
            // unchanged.
            when (intent.getStringExtra(PARAM_EXTRA)) {
                PRIVACY_POLICY_EXTRA -> {
                    messageName = "privacyPolicy.html"
                    titleView.setText(R.string.privacy_policy)
                }
            }
        }
    }

    private fun loadData() {
        launch(Dispatchers.Main) {
            showLoadingDialog()
            // readData does the file work on the IO dispatcher, and the conversion and view update
            // run on Main, so an asset line like "<b>Hi</b>" shows as bold "Hi".
            val spanned = readData().let {
                // The overload that takes flags exists only from API 24 (N).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(it, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    Html.fromHtml(it)
                }
            }
            messageView.text = spanned
            dismissLoadingDialog()
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_provision

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backButton.setOnClickListener { finish() }
        // Must run before the length check, because it sets messageName.
        initFromIntent()
        if (messageName.length > 3) {
            loadData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    // Reads the asset named by messageName; returns an empty string on failure.
    private suspend fun readData(): String = withContext(Dispatchers.IO) {
        try {
            val stringBuffer = StringBuffer()
            // Closing the reader closes the asset stream under it, on success or error.
            BufferedReader(InputStreamReader(assets.open(messageName))).use { bufferedReader ->
                var str = bufferedReader.readLine()
                while (str != null) {
                    Log.e("samLee", "line:${str}")
                    // Line breaks are dropped, so adjacent lines join with nothing between them.
                    stringBuffer.append(str)
                    str = bufferedReader.readLine()
                }
            }

            stringBuffer.toString()
        } catch (e: Exception) {
            Log.e("samLee", "错误:${e.message}");
            ""
        }
    }

    companion object {
        private const val PARAM_EXTRA = "extraParam"

        /**
         * Public value callers pass to start to open the privacy policy.
         */
        const val PRIVACY_POLICY_EXTRA = "extraPrivacyPolicy"

        fun start(context: Context, param: String) {
            val intent = Intent(context, ProvisionActivity::class.java)
            intent.putExtra(PARAM_EXTRA, param)
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

}
