package com.selnolin.myreader.activity

import android.graphics.Paint
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.selnolin.myreader.AppUtils
import com.selnolin.myreader.R
import java.util.Calendar

class AboutActivity : BaseActivity() {
    /**
     * The lazy lookups run on first use, so they only find views once super.onCreate has set the
     * content view.
     */
    private val backButton by lazy {
        findViewById<AppCompatImageView>(R.id.about_top_navigation_bar_back)
    }

    private val versionView by lazy {
        findViewById<TextView>(R.id.activity_about_version)
    }

    private val privacyPolicyView by lazy {
        findViewById<TextView>(R.id.activity_about_privacy_policy)
    }

    private val copyrightView by lazy {
        findViewById<TextView>(R.id.activity_about_copyright)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        backButton.setOnClickListener {
            finish()
        }

        // Assigning flags replaces every existing paint flag with the underline flag alone, rather
        // than adding to them.
        privacyPolicyView.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        privacyPolicyView.setOnClickListener {
            ProvisionActivity.start(this@AboutActivity,
                    ProvisionActivity.PRIVACY_POLICY_EXTRA
            )
        }

        versionView.text = AppUtils.getVersionName(this)
        val year = Calendar.getInstance().get(Calendar.YEAR)
        copyrightView.text = String.format(getString(R.string.copyright), year)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_about
    }
}
