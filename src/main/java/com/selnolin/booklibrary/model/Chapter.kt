package com.selnolin.booklibrary.model

import java.io.Serializable

/**
 * 一本书的章节；bookId 为书架上的书的 id。
 */
data class Chapter(
    var sourceName: String = "",
    var chapterName: String = "",
    var chapterUrl: String = "",
    var isCached: Boolean = false,
    var bookId: String = ""
) : Serializable
