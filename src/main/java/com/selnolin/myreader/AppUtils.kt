/*
 * Holds app-wide Android helpers: toasts, local broadcasts, permission checks, dp/sp/px
 * conversion, storage paths, navigation bar and notch detection, version lookup and MD5 hashing,
 * mostly as Context or Activity extensions. Shared state lives in top-level vars. mContext and
 * AppScope must be set through AppUtils.initContext and initHelpers before anything reads them.
 * notchRect and isNotch are filled later by the runnable that detectNotch posts. The AppUtils
 * object forwards to these functions so callers have one entry point.
 */
package com.selnolin.myreader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.os.Environment
import android.util.TypedValue
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.util.Log
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope

const val permissionRequestCode = 100
const val readToChapterCode = 200
/**
 * Being lateinit, reading this before initContext has run throws
 * UninitializedPropertyAccessException.
 */
lateinit var mContext : Context
lateinit var AppScope: CoroutineScope

fun Context.sendLocalBroadcast(action :String){
    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action))
}

fun Context.toastShort(msg:CharSequence){
    Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
}

fun Context.toastLong(msg:CharSequence){
    Toast.makeText(this,msg,Toast.LENGTH_LONG).show()
}


// 只要有一个权限未授予就返回 true
fun Context.checkPermission(permission:Array<String>):Boolean{
    // Once flag becomes true, !flag sends every later element to the else branch, so it stays
    // true. For example, [granted, denied, granted] gives false, true, true. An empty array
    // returns false.
    var flag = false
    (0 until permission.count()).forEach{
        flag = if(!flag && ContextCompat.checkSelfPermission(this, permission[it]) ==PackageManager.PERMISSION_GRANTED) {
            false
        }else{
            true
        }
    }
    return flag
}

/**
 * Activity申请权限
 */
fun Activity.applyPermission(permissions: Array<String>):Boolean{
    // Returns false when a request was started; the answer arrives asynchronously in the
    // activity's permission callback under permissionRequestCode. Returns true only when every
    // permission is already granted.
    return if (this.checkPermission(permissions)){
        ActivityCompat.requestPermissions(this, permissions, permissionRequestCode)
        false
    }else true
}


/**
 * 值 转换后的值
 */
fun Context.dip(dipValue: Float): Int {
    // toInt truncates rather than rounds, so 10dp at density 2.75 gives 27.5 and then 27.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dipValue,resources.displayMetrics).toInt()
}

fun Context.sp(spValue: Float): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,spValue,resources.displayMetrics).toInt()
}


/**
 * /sdcard/Android/data/<包名>/files/
 * @param content
 */
fun getCacheDir(content: Context): String {
    var dir = ""
    // From Android Q on, this is the root of the app's external files directory, or "" if that is
    // unavailable. Below Q, it is a cache subfolder created on demand, and only when external
    // storage is mounted; otherwise "".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        dir = content.getExternalFilesDir(null)?.absolutePath ?: ""
    } else {
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            val file = File(content.getExternalFilesDir(null).toString() + "/cache")
            if (!file.exists()) {
                file.mkdirs()
            }
            dir = file.absolutePath
        }
    }
    return dir
}

/**
 * 将px转换为dip
 */
fun Context.px2dp(pxValue:Float): Int{
    val scale = resources.displayMetrics.density
    // Adding 0.5 rounds positive values to the nearest integer: 55px at density 2.0 gives 27.5 +
    // 0.5, which becomes 28.
    return (pxValue/scale+0.5f).toInt()
}

fun Context.px2sp(pxValue:Float):Int{
    return (pxValue/resources.displayMetrics.scaledDensity+0.5f).toInt()
}


// 刘海区域及是否存在刘海
val notchRect = Rect()
/**
 * Written only inside detectNotch's posted runnable, so reads are meaningful only after the decor
 * view has been laid out.
 */
var isNotch = false

// 获取手机存在的导航栏高度,如果不存在该值为0
fun getNavigationBarBackgroundHeight(activity: Activity):Int{
    val view : View?= activity.findViewById(android.R.id.navigationBarBackground)
    // An absent, INVISIBLE or GONE background view all count as 0.
    return if(view != null && view.visibility == View.VISIBLE){
        view.height
    }else{
        0
    }
}

// 是否存在虚拟导航键
fun hasOnScreenNavigationBar(activity: Activity):Boolean{
    val hasMenuKey:Boolean = ViewConfiguration.get(activity).hasPermanentMenuKey()
    val hasBackKey:Boolean = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
    val resources:Resources = activity.resources

    val resourceId : Int = resources.getIdentifier("config_showNavigationBar","bool","android")
    if(resourceId > 0){
        val singleHugeSafeArea:Boolean = resources.getBoolean(resourceId)
        Log.e("sam","hasNavigation:$singleHugeSafeArea")
    }
    // The result depends only on the absence of a permanent menu key and a back key; the
    // config_showNavigationBar value is just logged.
    return !hasMenuKey && !hasBackKey
}

fun hasNavigationBarConfig(context: Context): Boolean {
    val resources = context.resources
    var hasNavigationBar: Boolean

    /* 1、首先检查系统是否配置了导航栏*/
    val resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android")
    // The framework's boolean is the default; the system property read below may override it.
    hasNavigationBar = if (resourceId > 0) {
        resources.getBoolean(resourceId)
    } else {
        false
    }

    try {
        /* 2、 读取系统属性 qemu.hw.mainkeys */
        val systemPropertiesClass = Class.forName("android.os.SystemProperties")
        val m = systemPropertiesClass.getMethod(
            "get", String::class.java
        )
        val navBarOverride = m.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
        // "1" forces false and "0" forces true. Any other value, or any reflection failure
        // swallowed by the catch, keeps the framework value.
        if ("1" == navBarOverride) { // 没静态栏
            hasNavigationBar = false
        } else if ("0" == navBarOverride) { // 有静态栏
            hasNavigationBar = true
        }
    } catch (e: Exception) {
    }
    return hasNavigationBar
}

fun getNavigationBarHeight(activity: Activity):Int{
    // The background height is only logged. The returned size is the navigation_bar_height
    // dimension when hasOnScreenNavigationBar agrees, otherwise 0.
    val backgroundHeight = getNavigationBarBackgroundHeight(activity)
    Log.e("samLin","获取高度:$backgroundHeight")
    val resources:Resources = activity.resources
    val resourceId = resources.getIdentifier("navigation_bar_height","dimen","android")
    if(resourceId > 0)Log.e("samLin","获取到的高:${resources.getDimensionPixelSize(resourceId)}")
    return if(resourceId > 0 && hasOnScreenNavigationBar(activity)){
        resources.getDimensionPixelSize(resourceId)
    }else{
        0
    }
}

fun detectNotch(activity: Activity){
    val decorView = activity.window.decorView
    // Display cutouts are only exposed from API 28, so older devices are treated as having no
    // notch.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
        isNotch = false
        return
    }

    // Posting defers the check until the view is attached, when rootWindowInsets can be non-null.
    // When the conditions fail, isNotch and notchRect keep their previous values.
    decorView.post {
        // 只有一个遮挡区域，高度不超过状态栏高度且宽度小于屏幕三分之一时视为刘海
        val cutout = decorView.rootWindowInsets?.displayCutout
        val rects = cutout?.getBoundingRects()
        if(rects != null && rects.size == 1){
            val rect = rects[0]
            val width = rect.right - rect.left
            val height = rect.bottom - rect.top

            val resources = activity.resources
            val resourceId : Int = resources.getIdentifier("status_bar_height","dimen","android")
            if(resourceId > 0){
                val statusBarHeight = resources.getDimensionPixelSize(resourceId)

                // Example: a status bar of 80px, a cutout 80 tall and 300 wide, and a decor view
                // 1080 wide gives 300 < 360, so it counts as a notch.
                if(statusBarHeight >= height && width < (decorView.width / 3) ){
                    isNotch = true
                    notchRect.set(rect)
                }
            }
        }
    }
}


fun Context.getVersionName():String{
    return try {
        // Falls back to "1.0" only when the package lookup throws NameNotFoundException.
        packageManager.getPackageInfo(packageName,0).versionName
    }catch (e: PackageManager.NameNotFoundException){
        "1.0"
    }
}


//MD5
fun md5(plain: String):String{
    return try {
        val digest = MessageDigest.getInstance("MD5").apply {
            update(plain.toByteArray())
        }.digest()

        // Signum 1 makes the digest read as positive. Hex output drops leading zeros, so the loop
        // pads it back to 32 characters.
        BigInteger(1,digest).toString(16).run {
            var result = this
            while (result.length < 32) {
                result = "0$result"
            }
            result
        }
    }catch (e:Exception){
        ""
    }
}

/**
 * 应用级工具入口，转调本文件中的函数
 */
object AppUtils {
    fun initContext(context: Context) {
        mContext = context
    }

    fun initHelpers(scope: CoroutineScope) {
        AppScope = scope
    }

    /**
     * Only builds the path string; it does not create the directory.
     */
    fun mmkvDir(context: Context): String = context.filesDir.absolutePath + "/mmkv"

    fun getVersionName(context: Context): String = context.getVersionName()

    fun showToast(context: Context, msg: String) = context.toastShort(msg)

    fun setupActivity(activity: Activity) = detectNotch(activity)

    /**
     * Throws if initContext has not been called first.
     */
    fun getAppContext(): Context = mContext

    fun toCacheKey(s: String): String = md5(s)
}
