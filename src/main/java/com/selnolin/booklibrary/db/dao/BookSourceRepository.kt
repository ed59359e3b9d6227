package com.selnolin.booklibrary.db.dao

import com.selnolin.booklibrary.sources.BookSource2

/**
 * 书源解析规则的存取
 */
object BookSourceRepository {
    suspend fun loadBookSources(): ArrayList<BookSource2> = loadJsonRows("bookSource", BookSource2::class.java)

    suspend fun saveBookSources(list: List<BookSource2>): Boolean = saveJsonRows("bookSource", list)
}
