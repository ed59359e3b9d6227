/*
 * Keeps each string value as a file named by its key under one directory; get builds a fresh
 * instance on every call, so instances share nothing but the files.
 */
package com.selnolin.myreader.util

import java.io.File

/**
 * 简单的文件缓存：每个 key 存为 dir 下的一个文件
 */
class Cache private constructor(private val dir: File) {

    companion object {
        fun get(dir: File): Cache = Cache(dir)
    }

    fun put(key: String, value: String) {
        // The directory is created only on the first write, so reads before any put find no file
        // and return null.
        dir.mkdirs()
        File(dir, key).writeText(value)
    }

    // 没有缓存时返回 null
    fun read(key: String): String? {
        val file = File(dir, key)
        return if (file.exists()) file.readText() else null
    }
}
