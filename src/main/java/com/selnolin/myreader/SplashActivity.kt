/*
 * A full-screen splash screen that shows the current year, a message and a list of events fetched
 * from Api, then opens MainActivity after a ten-second countdown or when the user taps the screen
 * or the skip label. A Timer fires TickTask once a second, and each tick is posted to the
 * main-thread handler, which either updates the skip label or cancels the timer and opens the main
 * screen. onResume starts the tick task and the event fetch, onPause cancels the tick task, and
 * onDestroy cancels the coroutine scope and the timer.
 */
package com.selnolin.myreader

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.selnolin.myreader.activity.MainActivity
import com.selnolin.myreader.api.Api
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Delegating CoroutineScope to MainScope lets onResume call launch directly and lets onDestroy
 * cancel every such coroutine with one cancel().
 */
class SplashActivity: AppCompatActivity(), CoroutineScope by MainScope() {
    private val year: TextView by lazy { findViewById(R.id.activity_splash_year) }
    private val message: TextView by lazy { findViewById(R.id.activity_splash_message) }
    private val historyTitle: TextView by lazy { findViewById(R.id.activity_splash_history_title) }
    private val historyContent: TextView by lazy { findViewById(R.id.activity_splash_history_content) }
    private val historyTodayDate: TextView by lazy { findViewById(R.id.activity_splash_history_date) }
    private val historyTodaySkip: TextView by lazy { findViewById(R.id.activity_splash_history_skip) }
    private val adImageView: ImageView by lazy { findViewById(R.id.activity_splash_image) }

    private val mHandler = Handler()
    /**
     * Worked example: the first tick sets currentTime to 1000 and the label reads 9; the tenth
     * reaches 10000 and reads 0; the eleventh exceeds showTime and opens the main screen.
     */
    private val showTime = 10000L
    /**
     * Not reset in onResume, so the countdown resumes where it stopped after a pause.
     */
    private var currentTime = 0L
    private val mTimer = Timer()
    private var tickTask: TimerTask? = null
    private var isLoaded = false

    /**
     * finish() removes the splash from the back stack, and overridePendingTransition after it
     * applies the fade to this switch.
     */
    private fun openMainActivity() {
        val intent = Intent()
        intent.setClass(this, MainActivity::class.java)
        startActivity(intent)
        finish()
        //淡入淡出动画
        overridePendingTransition(R.anim.alpha_open_in, R.anim.alpha_open_out)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)  //隐藏状态栏
        val rootView = LayoutInflater.from(this).inflate(R.layout.activity_splash, null)
        window.setBackgroundDrawable(resources.getDrawable(R.color.backgroundColorDark))
        setContentView(rootView)
        rootView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE) //隐藏虚拟按键
        // A tap anywhere skips the countdown.
        rootView.setOnClickListener {
            mTimer.cancel()
            openMainActivity()
        }

        val attri = window.attributes
        // Display-cutout layout modes exist only from API 28 (P), hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attri.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        window.attributes = attri

        AppUtils.setupActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope coroutines so a pending history fetch cannot write into this
        // destroyed activity's views, and the timer so no tick opens the main screen from it.
        cancel()
        mTimer.cancel()
    }

    override fun onPause() {
        super.onPause()
        // The countdown stops while the screen is away; onResume schedules a new tick task.
        tickTask?.cancel()
    }

    override fun onResume() {
        super.onResume()

        year.text = Calendar.getInstance().get(Calendar.YEAR).toString()
        message.setText(R.string.splashText)

        // Zero delay makes the first tick fire at once, so the label updates right away.
        tickTask = TickTask().also { mTimer.schedule(it, 0, 1000) }

        /* historyToday */
          launch {
              val history = Api.getHistoryToday(5)
              val historyText = StringBuilder()

              // Sort by order so the events read in sequence.
              if(history.size > 1)
                  history.sortBy { it.order }

              history.forEachIndexed { index, events ->
                  historyText.append(events.content)
                  // The last event ends with one newline and the others with two, so events are
                  // separated by a blank line: three events give "a\n\nb\n\nc\n".
                  if (index >= (history.size -1)) {
                      historyText.append("\n")
                  } else {
                      historyText.append("\n").append("\n")
                  }
              }

              // Views are only touched on the main thread.
              withContext(Dispatchers.Main) {
                  historyContent.text = historyText.toString()
              }
          }

        historyTodaySkip.setOnClickListener {
            mTimer.cancel()
            openMainActivity()
        }
    }

    inner class TickTask: TimerTask() {
        override fun run() {
            // Timer runs run() on its own background thread; posting to mHandler moves the counter
            // update and UI work to the main thread, so currentTime only changes there.
            mHandler.post {
                currentTime += 1000
                if (currentTime <= showTime) {
                    mHandler.post {
                        //设置ui的方法
                        historyTodaySkip.text = "跳过(${ (showTime - currentTime)/1000 })"
                    }
                } else  {
                    // Cancelling first stops further ticks from calling openMainActivity again.
                    mTimer.cancel()
                    openMainActivity()
                }
            }
        }
    }
}
