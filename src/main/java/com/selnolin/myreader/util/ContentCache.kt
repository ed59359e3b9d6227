/*
 * Resolves a Cache folder named by key under the app cache directory, then stores or reads the
 * entry whose file name is AppUtils.toCacheKey(name); key is used unchanged as the folder name.
 */
package com.selnolin.myreader.util

import com.selnolin.myreader.AppUtils
import com.selnolin.myreader.getCacheDir
import java.io.File

/**
 * 内容缓存：应用缓存目录下以 key 为文件夹，name 的缓存键为文件名
 */
object ContentCache {
    /**
     * Built anew on every read or save.
     */
    private fun folder(key: String): Cache = Cache.get(File(getCacheDir(AppUtils.getAppContext()), key))

    // 没有缓存时返回 null
    fun read(key: String, name: String): String? = folder(key).read(AppUtils.toCacheKey(name))

    fun save(key: String, name: String, text: String) = folder(key).put(AppUtils.toCacheKey(name), text)
}
