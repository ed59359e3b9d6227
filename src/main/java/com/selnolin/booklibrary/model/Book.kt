package com.selnolin.booklibrary.model

import java.io.Serializable

/**
 * 书架上的书，对应数据表 book 的一行。
 */
data class Book(
    var id: String? = null,
    var sourceName: String? = null,
    var category: String = "",
    var name: String = "",
    var newestChapterName: String = "",
    var updateTime: String = "",
    var coverUrl: String = "",
    var author: String = "",
    var desc: String = "",
    var newestChapterUrl: String = "",
    var chapterBaseUrl: String = "",
    var readChapterUrl: String? = null,
    var baseUrl: String = "",
    var bookUrl: String = "",
    var moreChaptersUrl: String = "",
    var hasMoreChapters: Boolean = false,
    var isInShelf: Boolean = false,
    var stickyPost: Int = 0
) : Serializable
