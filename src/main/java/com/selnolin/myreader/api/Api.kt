/*
 * Wraps the book library's network API and DAOs so callers get a fallback value (empty string,
 * false, empty list, -1 or a placeholder item) instead of an exception, with many failures also
 * sent to the crash reporter. Chapter text follows one path: check the local cache, otherwise
 * fetch from the network, save it under a source key taken from the URL, mark the chapter cached
 * through ChapterDao, then turn the HTML into text. The history lookup caches one JSON response
 * per day and samples items with distinct titles from it. Only some methods switch to the IO
 * dispatcher themselves; the others run on the caller's context.
 */
package com.selnolin.myreader.api

import android.text.Html
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.bugly.crashreport.CrashReport
import com.selnolin.booklibrary.api.BookApi
import com.selnolin.booklibrary.db.dao.ChapterDao
import com.selnolin.booklibrary.db.dao.BookDao
import com.selnolin.booklibrary.model.Book
import com.selnolin.booklibrary.model.Chapter
import com.selnolin.booklibrary.model.HistoryItem
import com.selnolin.booklibrary.model.callback.BookCallback
import com.selnolin.myreader.AppUtils
import com.selnolin.myreader.util.ContentCache
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.util.Log

object Api {
    /**
     * 获取书籍内容,若章节内容已经缓存到本地，则直接返回缓存的结果
     *
     * @param chapter 章节对象
     * @return 书籍内容
     */
    suspend fun getChapterContent(chapter: Chapter): String = withContext(Dispatchers.IO) {
        // Any failure becomes an empty string, so callers cannot tell a failed load from a chapter
        // with no text.
        return@withContext try {
            getChapterContentCached(chapter, true)
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            ""
        }
    }

    // 获取书籍内容，可指定是否先检查缓存
    suspend fun getChapterContentCached(chapter: Chapter, checkCache: Boolean = true): String = withContext(Dispatchers.IO) {
        // 章节的url
        val chapterUrl = chapter.chapterUrl
        val bookSource = extractSourceName(chapterUrl)
        var html: String? = null
        // With checkCache false the cache is never read, so the content is always fetched again
        // and the saved copy is overwritten.
        if (checkCache && hasCachedContent(chapterUrl)) {
            html = ContentCache.read(bookSource, chapterUrl)
        }
        // 如果缓存不存在，则通过网络获取网页源码并保存到本地
        if (html.isNullOrEmpty()) {
            html = BookApi.fetchContent(chapterUrl)
            ContentCache.save(bookSource, chapterUrl, html)
            // The cached flag is set and persisted only after the HTML has been saved.
            chapter.isCached = true
            ChapterDao.updateChapter(chapter)
        }
        // 将网页源码转换为纯文本
        return@withContext htmlToText(html)
    }

    // HTML转文本
    private fun htmlToText(html: String): String {
        return Html.fromHtml(html).toString().replace("\u00A0", "  ").replace(" ", "")
    }

    // 检查是否缓存了内容
    fun hasCachedContent(url: String): Boolean {
        return try {
            val bookSource = extractSourceName(url)
            val cachedHtml = ContentCache.read(bookSource, url)
            // Null or empty content counts as not cached, and so does any exception raised while
            // reading.
            cachedHtml != null && cachedHtml.isNotEmpty()
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            false
        }
    }

    // 从url中提取书源名
    fun extractSourceName(url: String): String {
        val split = url.split("/")
        val bookSource = if (split.size > 2) {
            split[split.size - 2]
        } else {
            // A URL with at most two segments is used whole as the source name before it becomes a
            // cache key.
            url
        }

        return AppUtils.toCacheKey(bookSource)
    }

    // 获取搜索关键词书籍
    suspend fun getBooksFromSearch(content: String, callback: BookCallback?) {
        try {
            BookApi.getBooksFromSearch(content, callback)
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
        }
    }

    // 保存书籍到书架
    suspend fun saveBookToShelf(book: Book): Boolean = withContext(Dispatchers.IO) {
        // The DAO result is returned as is; only an exception is turned into false.
        return@withContext try {
           BookDao.saveBook(book)
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            false
        }
    }

    // 添加书籍到书架
    suspend fun addBookToShelf(book: Book): Boolean {
        return try {
           BookDao.addBook(book)
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            e.printStackTrace()
            Log.e("readerDb", "add book e:$e")
            false
        }
    }

    // 获取书架
    suspend fun getBookShelf(): List<Book> {
        return try {
            BookDao.getBooks()
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            ArrayList<Book>()
        }
    }

    // 删除书籍
    suspend fun deleteBook(book: Book): Boolean {
        return try {
            BookDao.deleteBook(book)
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            false
        }
    }

    suspend fun updateStickyPost(book: Book, stickyPost: Boolean): Int {
        return try {
            BookDao.updateStickyPost(book, stickyPost)
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            -1
        }
    }

    // 获取章节列表
    suspend fun getChapters(book: Book, isCache: ((url: String) -> Boolean)?): List<Chapter> {
        return try {
            BookApi.getChapters(book, isCache)
        } catch (e: Exception) {
            // Unlike most methods here, this failure is not reported to the crash reporter and
            // simply yields an empty list.
            ArrayList<Chapter>()
        }
    }

    // 获取本地书籍章节
    suspend fun getLocalBookChapters(bookId: String): ArrayList<Chapter> {
        return try {
            ChapterDao.getChapters(bookId)
        } catch (e: Exception) {
            ArrayList<Chapter>()
        }
    }

    // 获取本地书籍章节分页
    suspend fun getLocalBookChaptersPaging(bookId: String, page: Int, orderBy: String): ArrayList<Chapter> {
        return try {
            ChapterDao.getChaptersPaging(bookId, page, orderBy)
        } catch (e: Exception) {
            ArrayList<Chapter>()
        }
    }

    // 获取历史上的今天
    suspend fun getHistoryToday(num: Int): ArrayList<HistoryItem> = withContext(Dispatchers.IO) {
        return@withContext try {
            // The key uses only month and day, so the same calendar day in any year reads the same
            // cache entry.
            val dateFormat = SimpleDateFormat("MMdd", Locale.CHINA)
            val today = dateFormat.format(System.currentTimeMillis())
            val key = AppUtils.toCacheKey("historyToday")
            var historyJson: String? = ContentCache.read(key, today)

            if (historyJson.isNullOrEmpty()) {
                historyJson = BookApi.getHistoryToday()
                // The freshly fetched JSON is cached under today's key, so later calls on the same
                // day skip the network.
                ContentCache.save(key, today, historyJson)
            }

            val historyItems: ArrayList<HistoryItem> = Gson().fromJson(historyJson, object : TypeToken<List<HistoryItem>>() {}.type)

            // When num covers the whole list, every item is returned, including any items that
            // share a title.
            if (num >= historyItems.size) {
                return@withContext historyItems
            }

            val filteredItems = ArrayList<HistoryItem>()
            // The loop stops at the number of distinct titles so that it always ends: with 10
            // items, 8 distinct titles and num 9, it collects 8 items.
            val titles = historyItems.map { it.title }.distinct().size
            while (minOf(num, titles) > filteredItems.size) {
                // Draws random positions until num distinct titles, or all there are, are
                // collected; an item whose title is already present is skipped and another draw
                // is made.
                val position = (Math.random() * historyItems.size).toInt()
                val item = historyItems[position]

                // 检查是否已存在
                var exists = false
                // Uniqueness is checked with a linear scan of the items already picked, comparing
                // by title.
                for (existingItem in filteredItems) {
                    if (existingItem.title == item.title) {
                        exists = true
                        break
                    }
                }

                if (!exists) {
                    filteredItems.add(item)
                }
            }

            return@withContext filteredItems
        } catch (e: Exception) {
            // On failure a single placeholder item is returned instead of an empty list.
            return@withContext arrayListOf(HistoryItem("", 0))
        }
    }


}
