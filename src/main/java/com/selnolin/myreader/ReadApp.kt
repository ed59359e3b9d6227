/*
 * Sets up app-wide services when the process starts, and doubles as a coroutine scope bound to the
 * main thread. attachBaseContext installs multidex before other app code runs. onCreate then
 * initialises the utility context and helpers, read and app settings, the shared context provider,
 * crash reporting, activity statistics and MMKV storage. onTerminate cancels the scope.
 */
package com.selnolin.myreader

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV
import com.tencent.stat.StatService
import com.selnolin.booklibrary.core.AppContextProvider
import com.selnolin.myreader.settings.AppSettings
import com.selnolin.readlibrary.config.ReadConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

class ReadApp:Application(),CoroutineScope {

    private val scope= MainScope()

    /**
     * Uses MainScope's context, so coroutines launched on the app default to the main dispatcher
     * under a supervisor job.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        AppUtils.initContext(applicationContext)
        AppUtils.initHelpers(this)
        ReadConfig.init(this)
        AppSettings.init(this)
        AppContextProvider.init(this,this)
        CrashReport.initCrashReport(applicationContext,"YOUR_BUGLY_APP_ID",false)

        StatService.registerActivityLifecycleCallbacks(this)

        //初始化mmkv
        MMKV.initialize(AppUtils.mmkvDir(this))

    }

    override fun onTerminate() {
        super.onTerminate()
        scope.cancel()
    }
}
