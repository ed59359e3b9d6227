package com.selnolin.booklibrary.sources

/**
 * 书源网站记录：method 为 1 时搜索用 GET，其他值用表单 POST。
 */
data class BookSource(
    val id: Int,
    val name: String,
    val url: String,
    val baseUrl: String,
    val searchPath: String,
    val method: Int = 1,
    val sourceType: String = ""
)
