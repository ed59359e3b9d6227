/*
 * Loads and saves BookSourceRules as Gson JSON rows in the bookSource table; a save replaces every
 * stored rule.
 */
package com.selnolin.booklibrary.db.dao

import com.selnolin.booklibrary.sources.BookSourceRules

/**
 * 书源解析规则的存取
 */
object BookSourceRepository {
    suspend fun loadBookSources(): ArrayList<BookSourceRules> = loadJsonRows("bookSource", BookSourceRules::class.java)

    suspend fun saveBookSources(list: List<BookSourceRules>): Boolean = saveJsonRows("bookSource", list)
}
