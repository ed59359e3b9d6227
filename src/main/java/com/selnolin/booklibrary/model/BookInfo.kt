package com.selnolin.booklibrary.model

import java.io.Serializable

/**
 * 在书源网站上找到的书（搜索结果、分类列表）。
 */
data class BookInfo(
    var sourceName: String = "",
    var category: String = "",
    var name: String = "",
    var url: String = "",
    var coverUrl: String = "",
    var desc: String = "",
    var author: String = "",
    var newestChapterName: String = "",
    var newestChapterUrl: String = "",
    var chaptersUrl: String = "",
    var baseUrl: String = "",
    var updateTime: String = "",
    var status: String = "",
    var type: String = "",
    var isInShelf: Boolean = false
) : Serializable
