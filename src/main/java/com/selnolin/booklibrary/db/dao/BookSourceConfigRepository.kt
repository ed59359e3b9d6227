/*
 * Loads and saves BookSource site records as Gson JSON rows in bookSourceConfig; a save replaces
 * all stored records.
 */
package com.selnolin.booklibrary.db.dao

import com.selnolin.booklibrary.sources.BookSource

/**
 * 书源网站记录的存取
 */
object BookSourceConfigRepository {
    suspend fun loadBookSourceConfigs(): ArrayList<BookSource> = loadJsonRows("bookSourceConfig", BookSource::class.java)

    suspend fun saveBookSourceConfigs(list: List<BookSource>): Boolean = saveJsonRows("bookSourceConfig", list)
}
