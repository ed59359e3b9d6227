/*
 * Reads the app's own label, version name and version code from the package manager for the
 * current package name. Each lookup prints the stack trace of a NameNotFoundException and then
 * falls back to an empty string or zero.
 */
package com.selnolin.myreader.util

import android.content.Context
import android.content.pm.PackageManager

object AppInfo {

    fun getAppName(context: Context): String {
        val packageManager = context.packageManager
        try {
            // The label is the labelRes resource id from applicationInfo, resolved through the
            // context's resources.
            return context.resources.getString(packageManager.getPackageInfo(context.packageName, 0).applicationInfo.labelRes)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return ""
    }

    fun getVersionName(context: Context): String {
        val packageManager = context.packageManager
        try {
            return packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return ""
    }

    fun getVersionCode(context: Context): Int {
        val packageManager = context.packageManager
        try {
            return packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return 0
    }
}
