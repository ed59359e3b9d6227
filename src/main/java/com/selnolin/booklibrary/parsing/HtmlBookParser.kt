/*
 * Turns fetched HTML pages into book data by applying the CSS selectors from a book source's rules
 * with Jsoup. Search and explore pages become BookInfo lists. A table-of-contents page becomes
 * Chapter objects, and the Book passed in is updated in place. A chapter page becomes its body
 * HTML after the global replace rules run. The object keeps no state, and each method parses only
 * its own html string.
 */
package com.selnolin.booklibrary.parsing

import com.selnolin.booklibrary.model.Book
import com.selnolin.booklibrary.model.Chapter
import com.selnolin.booklibrary.model.BookInfo
import com.selnolin.booklibrary.sources.BookConfig
import com.selnolin.booklibrary.sources.BookSourceRules
import com.selnolin.booklibrary.sources.SourceManager
import android.util.Log
import org.jsoup.Jsoup

internal object HtmlBookParser : BookSourceParser {

    override suspend fun parseContent(
        html: String,
        bookSourceConfig: BookSourceRules
    ): String {
        val doc = Jsoup.parse(html)
        // Pretty printing is off, so the extracted body keeps its original whitespace and line
        // breaks instead of being reindented by Jsoup.
        doc.outputSettings().prettyPrint(false)
        // html() joins the inner HTML of every element the content selector matches, in document
        // order, so a selector hitting several nodes yields all their markup; no match gives an
        // empty string.
        var content = doc.select(bookSourceConfig.contentConfig.contentCss).html()
        //处理正文替换规则
        // Rules apply in list order and are case-sensitive. Each rule works on the previous rule's
        // output, so a later target can match text an earlier replacement produced.
        SourceManager.loadReplaceConfigs().forEach {
            content = content.replace(it.target, it.replacement, false)
        }
        return content
    }

    override fun searchBooks(
        html: String,
        bookSourceConfig: BookSourceRules,
        sourceName: String,
    ): ArrayList<BookInfo> {
        // Any exception thrown while parsing or selecting is swallowed and an empty list is
        // returned, so callers cannot tell a failed parse from a search with no hits.
        try {
            val books = ArrayList<BookInfo>()
            val document = Jsoup.parse(html)
            // Each element matched by listCss is one result, and every field selector below runs
            // relative to that element.
            val bodyElements = document.select(bookSourceConfig.searchConfig.listCss)
            for (bodyElement in bodyElements) {
                //详情
                val bookUrl = bodyElement.select(bookSourceConfig.searchConfig.detailUrlCss)
                    .attr("href")
                //封面
                val cover = bodyElement.select(bookSourceConfig.searchConfig.coverCss)
                    .attr("src")
                //描述
                val description = bodyElement.select(bookSourceConfig.searchConfig.descCss)
                    .text()
                //书名
                val title = bodyElement.select(bookSourceConfig.searchConfig.titleCss)
                    .text()
                //来源
                val type = bookSourceConfig.type

                val bookInfo = BookInfo(name = title, url = bookUrl, coverUrl = cover, desc = description, type = type)
                bookInfo.sourceName = sourceName

                val infoElements = bodyElement.select(bookSourceConfig.searchConfig.infoCss)
                for (infoElement in infoElements) {
                    val infoStr = infoElement.text()
                    // Only the first matching prefix is used, checked in the order author, newest
                    // chapter, update time, status. replace removes every occurrence of the
                    // prefix, not just a leading one; for example, with authorPrefix "by " the
                    // text "by Alice" becomes the author "Alice".
                    when {
                        //作者
                        infoStr.contains(bookSourceConfig.searchConfig.authorPrefix) ->{
                            bookInfo.author = infoStr.replace(bookSourceConfig.searchConfig.authorPrefix, "").trim()
                        }
                        //最新
                        infoStr.contains(bookSourceConfig.searchConfig.lastChapterPrefix) ->{
                            bookInfo.newestChapterName = infoStr.replace(bookSourceConfig.searchConfig.lastChapterPrefix, "").trim()
                        }
                        //时间
                        infoStr.contains(bookSourceConfig.searchConfig.updateTimePrefix) ->{
                            bookInfo.updateTime = infoStr.replace(bookSourceConfig.searchConfig.updateTimePrefix, "").trim()
                        }
                        //状态
                        infoStr.contains(bookSourceConfig.searchConfig.statusPrefix) ->{
                            bookInfo.status = infoStr.replace(bookSourceConfig.searchConfig.statusPrefix, "").trim()
                        }
                    }
                }
                books.add(bookInfo)
            }
            return books
        } catch (e: Exception) {
            return arrayListOf()
        }
    }

    override fun exploreBooks(html: String, config: BookConfig): ArrayList<BookInfo> {
        try {
            val books = ArrayList<BookInfo>()
            val document = Jsoup.parse(html)
            // Unlike searchBooks, each field here comes from its own CSS selector instead of being
            // matched by prefix, and the stripped values are not trimmed.
            val bodyElements = document.select(config.listCss)
            for (bodyElement in bodyElements) {
                //封面
                val cover = bodyElement.select(config.coverCss).attr("src")
                //名字
                val title = bodyElement.select(config.titleCss).text()
                //详情
                val url = bodyElement.select(config.urlCss).attr("href")
                //作者
                val author = bodyElement.select(config.authorCss).text()

                val sAuthor = author.replace(config.authorPrefix, "")
                val sUpdateTime = bodyElement.select(config.updateCss).text().replace(config.updatePrefix, "")
                val sDescription = bodyElement.select(config.descCss).text().replace(config.descPrefix, "")
                val bookInfo = BookInfo("", "", title, url, cover, sDescription, sAuthor, updateTime = sUpdateTime)
                books.add(bookInfo)
            }
            return books
        } catch (ex: Exception) {
            // BookApi.getBooksFromSort reports this through the callback's onError.
            throw ex
        }
    }


    override suspend fun getChapters(
        book: Book,
        html: String,
        bookSourceConfig: BookSourceRules
    ): List<Chapter> {
        Log.e("booklog", "getChapters html:${Thread.currentThread().id}")
        val chapters = ArrayList<Chapter>()
        val doc = Jsoup.parse(html)
        //更多目录链接
        var moreChaptersUrl = doc.select(bookSourceConfig.chapterConfig.moreChaptersUrlCss).attr("href")
        // hasMoreChapters is rewritten on every call, so a page without the link clears a flag
        // left by an earlier page.
        if (moreChaptersUrl.isNotEmpty()) {
            // A link not starting with http is treated as relative and joined to book.baseUrl by
            // plain concatenation, so base "B" and link "/list/2" give "B/list/2".
            if (!moreChaptersUrl.startsWith("http") && !moreChaptersUrl.startsWith("https")) {
                moreChaptersUrl = book.baseUrl + moreChaptersUrl
            }
            book.moreChaptersUrl = moreChaptersUrl
            book.hasMoreChapters = true
        } else {
            book.hasMoreChapters = false
        }

        val newElement = doc.select(bookSourceConfig.chapterConfig.newestChapterCss)
        //最新章节url
        val lastChapterDetailUrl = newElement.attr("href")
        //最新章节名称
        val lastChapterName = newElement.text()
        // The newest chapter name, its URL and the update time only overwrite the book's fields
        // when the page yields a non-empty value, so earlier values survive a page that lacks
        // them.
        if (lastChapterName.isNotEmpty()) {
            book.newestChapterName = lastChapterName
        }
        if (lastChapterDetailUrl.isNotEmpty()) {
            book.newestChapterUrl = lastChapterDetailUrl
        }

        //更新时间
        val sUpdateTime =
            doc.select(bookSourceConfig.chapterConfig.updateTimeCss)
                .text()
                .replace(bookSourceConfig.chapterConfig.updateTimePrefix, "")
        if (sUpdateTime.isNotEmpty()) {
            book.updateTime = sUpdateTime
        }

        val chapterList = doc.select(
            bookSourceConfig.chapterConfig.chapterListCss,
        )
        for (element in chapterList) {
            //获取章节名称
            val chapterName = element.select(
                bookSourceConfig.chapterConfig.chapterNameCss,
            ).text()
            //获取章节链接
            val chapterUrl = element.select(
                bookSourceConfig.chapterConfig.chapterUrlCss,
            ).attr("href")
            // Entries missing either a name or a link are skipped, and every kept link is prefixed
            // with chapterBaseUrl as it stands, even when it is already absolute.
            if (chapterName.isNotEmpty()) {
                if (chapterUrl.isNotEmpty()) {
                    val chapter = Chapter(sourceName = book.sourceName ?: "", chapterName = chapterName, chapterUrl = book.chapterBaseUrl + chapterUrl)
                    chapters.add(chapter)
                }
            }
        }
        return chapters
    }

}
