/*
 * Declares how fetched HTML becomes book data: search and explore pages yield BookInfo lists, a
 * book page yields its Chapter list, and a chapter page yields its text.
 */
package com.selnolin.booklibrary.parsing

import com.selnolin.booklibrary.model.Book
import com.selnolin.booklibrary.model.BookInfo
import com.selnolin.booklibrary.model.Chapter
import com.selnolin.booklibrary.sources.BookConfig
import com.selnolin.booklibrary.sources.BookSourceRules

interface BookSourceParser {
    /**
     * 按书名搜索书籍列表
     */
    fun searchBooks(html: String, bookSourceConfig: BookSourceRules,sourceName:String): ArrayList<BookInfo>

    /**
     * 获取发现页书籍列表
     */
    fun exploreBooks(html: String, config: BookConfig): ArrayList<BookInfo>

    /**
     * 获取章节列表
     */
    suspend fun getChapters(book: Book,html: String, bookSourceConfig: BookSourceRules): List<Chapter>

    /**
     * 获取章节内容
     */
    suspend fun parseContent(html: String, bookSourceConfig: BookSourceRules): String

}
