/*
 * Parsing rules for one book-source site, stored by BookSourceRepository as Gson JSON, so these
 * field names are the stored keys.
 */
package com.selnolin.booklibrary.sources

/**
 * 书源网站的解析规则。
 */
data class BookSourceRules(
    val id: Int,
    val type: String,
    val encoding: String,
    val baseUrl: String,
    val searchConfig: SearchConfig,
    val chapterConfig: ChapterConfig,
    val contentConfig: ContentConfig,
    val config: BookConfig
)

/**
 * CSS selectors, as the DefaultSources values show, and label prefixes for a site's search
 * results.
 */
data class SearchConfig(
    val listCss: String,
    val detailUrlCss: String,
    val coverCss: String,
    val descCss: String,
    val titleCss: String,
    val infoCss: String,
    val authorPrefix: String,
    val lastChapterPrefix: String,
    val updateTimePrefix: String,
    val statusPrefix: String
)

/**
 * Rules for a book's page: the link to further chapter pages, the newest chapter, the update time
 * and the chapter list.
 */
data class ChapterConfig(
    val moreChaptersUrlCss: String,
    val newestChapterCss: String,
    val updateTimeCss: String,
    val updateTimePrefix: String,
    val chapterListCss: String,
    val chapterNameCss: String,
    val chapterUrlCss: String
)

/**
 * Selector for a chapter's text.
 */
data class ContentConfig(val contentCss: String)

/**
 * 分类页的解析规则。
 */
data class BookConfig(
    val listCss: String,
    val coverCss: String,
    val titleCss: String,
    val urlCss: String,
    val authorCss: String,
    val authorPrefix: String,
    val updateCss: String,
    val updatePrefix: String,
    val descCss: String,
    val descPrefix: String
)
