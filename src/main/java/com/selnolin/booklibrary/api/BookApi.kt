/*
 * Fetches book data from the configured book sources and turns it into BookInfo and Chapter lists
 * for callers. SourceManager supplies the per-source configs and parse rules, RemoteFetcher
 * performs the HTTP requests, and HtmlBookParser turns the returned pages into book entries. Most
 * public entry points switch to Dispatchers.Main before doing their work. Search and category
 * results are tagged with their source, relative URLs are made absolute, and each entry is marked
 * as on the shelf when a local book has the same name and author.
 */
package com.selnolin.booklibrary.api

import com.selnolin.booklibrary.model.ApiResponse
import com.selnolin.booklibrary.model.Book
import com.selnolin.booklibrary.model.BookInfo
import com.selnolin.booklibrary.model.Chapter
import com.selnolin.booklibrary.model.callback.BookCallback
import com.selnolin.booklibrary.encoding.RemoteFetcher
import com.selnolin.booklibrary.parsing.HtmlBookParser
import com.selnolin.booklibrary.sources.BookItem
import com.selnolin.booklibrary.sources.SourceManager
import com.selnolin.booklibrary.sources.StorySort
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import java.net.URLEncoder

/**
 * 从小说网站获取小说
 */
object BookApi {


    /**
     * 从小说网站获取搜索返回（主线程），由于所有协程代码中的对象是主线程对象，所以只能在主线程中执行
     * @param content 搜索内容
     * @param callback 小说信息回调
     */
    suspend fun getBooksFromSearch(content: String, callback: BookCallback?) {
        // Any exception from the search is swallowed here, so the callback receives nothing at all
        // when the search throws.
        try {
            doSearch(content, callback)
        } catch (ignore: Exception) {
        }
    }

    /**
     * 从小说网站获取分类小说
     * @param storySort 分类
     * @param callback 小说信息回调
     */
    suspend fun getStoryBooks(storySort: StorySort, callback: BookCallback): ArrayList<BookInfo> {
        // The result is whatever the StorySort overload of getBooksFromSort produces, computed on
        // the main dispatcher.
        return withContext(Dispatchers.Main) { getBooksFromSort(storySort, callback) }//这里返回的是BooksFromSortCoroutine()的返回值
    }

    /**
     * 从小说网站获取内容
     * @param url 内容URL
     */
    suspend fun fetchContent(url: String): String {
        return withContext(Dispatchers.Main) { getChapterContent(url) }
    }

    /**
     * 获取章节列表
     * @param book 小说信息
     * @param isCache 判断是否来自缓存
     * @return 返回章节列表
     */
    suspend fun getChapters(book: Book, isCache: ((String) -> Boolean)?): List<Chapter> {
        return withContext(Dispatchers.Main) { getBookChapters(book, isCache) }
    }

    /**
     * 获取历史上的今天（JSON）
     */
    suspend fun getHistoryToday(): String {
        return withContext(Dispatchers.Main) { fetchHistoryToday() }
    }

    /**
     * 从 url 中查找书源ID
     * @param url 书源URL
     * @return 书源ID
     */
    internal suspend fun getSourceId(url: String): Int? {
        // Stays null when no config matches, so callers must handle an unknown source.
        var sourceId: Int? = null
        val bookSourceConfigs = SourceManager.loadBookSourceConfigs()
        // Configs are walked by position and the first one whose name or url appears anywhere in
        // the given URL wins, so overlapping names make the result depend on this order.
        for (i in 0 until bookSourceConfigs.size()) {
            val bookSourceConfig = bookSourceConfigs.valueAt(i)
            if (url.contains(bookSourceConfig.name) || url.contains(bookSourceConfig.url)) {
                sourceId = bookSourceConfig.id
                break
            }
        }
        return sourceId
    }

    /**
     * 根据书源ID搜索小说
     * @param sourceId 书源ID
     * @param content 搜索内容
     * @return 小说列表
     */
    internal suspend fun searchBooksInSource(
        sourceId: Int,
        content: String,
        books: ArrayList<Book>
    ): ArrayList<BookInfo> {
        try {
            // The same sourceId keys both the config and the parse rules; a missing key is
            // expected to throw and ends in the empty list below.
            val bookSourceConfig = SourceManager.loadBookSourceConfigs().get(sourceId)
            val bookSource = SourceManager.loadBookSources().get(sourceId)

            var baseResponse: ApiResponse
            // A method value of 1 means GET, with searchPath used as a format string for the
            // URL-encoded query; any other value sends a form POST.
            if (bookSourceConfig.method == 1) {
                //get请求
                var url: String = bookSourceConfig.url + String.format(
                    bookSourceConfig.searchPath,
                    URLEncoder.encode(content, "UTF-8")
                )
                // An empty source encoding falls back to UTF-8 for decoding the page.
                if (bookSource.encoding.isNotEmpty()) {
                    //如果书源的编码格式不是空，按照编码
                    baseResponse = RemoteFetcher.fetchHtml(url, bookSource.encoding)
                } else {
                    baseResponse = RemoteFetcher.fetchHtml(url, "UTF-8")
                }
            } else {
                //post请求
                Log.e("avery", "post请求")
                val url = bookSourceConfig.url + bookSourceConfig.searchPath
                val body = FormBody.Builder()
                    .add("action", "search")
                    .add("q", content)
                    .build()
                // The encoding is passed through as is here, even when it is empty.
                baseResponse = RemoteFetcher.postForm(url, bookSource.encoding, body)
            }
            // Only a code of 0 is treated as success; any other code falls through to the empty
            // list.
            if (baseResponse.code == 0) {
                val bookInfos =
                    HtmlBookParser.searchBooks(
                        baseResponse.body,
                        bookSource,
                        bookSourceConfig.sourceType
                    )
                //遍历搜索到的小说
                for (bookInfo in bookInfos) {
                    bookInfo.baseUrl = bookSourceConfig.url
                    bookInfo.sourceName = bookSourceConfig.name
                    //处理小说的URL，不以http开头时拼接书源地址
                    var url = bookInfo.url
                    // Any URL not starting with "http" is treated as relative, so "/b/12/" becomes
                    // the source url followed by "/b/12/".
                    if (!url.startsWith("https") && !url.startsWith("http")) {
                        url = bookSourceConfig.url + url
                    }
                    bookInfo.url = url

                    // Each result scans the whole shelf list, so the cost grows with results times
                    // shelf books.
                    val iterator = books.listIterator()
                    var isContainer = false
                    //判断该小说是否缓存到数据库中
                    while (iterator.hasNext()) {
                        val book = iterator.next()
                        // A book counts as on the shelf when name and author match, so the same
                        // title from another source is also marked.
                        if (bookInfo.name == book.name && bookInfo.author == book.author) {
                            isContainer = true
                            break
                        }
                    }
                    bookInfo.isInShelf = isContainer
                }
                return bookInfos
            }
        } catch (ignore: Exception) {
        }
        // Failures and empty searches both return an empty list, so callers cannot tell them
        // apart.
        return ArrayList()
    }

    /**
     * 搜索小说（主线程）
     * @param content
     * @param callback
     */
    private suspend fun doSearch(content: String, callback: BookCallback? = null) {
        withContext(Dispatchers.Main) { searchAllSources(content, callback) }
    }

    /**
     * async followed by an immediate await inside coroutineScope means this call suspends until
     * the fetch and parse finish. Failures are reported through the callback rather than thrown.
     */
    suspend fun getBooksFromSort(
        bookItem: BookItem,
        result: ArrayList<BookInfo>,
        localBooks: ArrayList<Book>,
        callback: BookCallback
    ) {
        coroutineScope {
            async {
                //网络 IO 操作
                try {
                    val response = RemoteFetcher.fetch(bookItem.url)
                    if (response.code != 0) {
                        // A non-zero response code passes the response body to onError as the
                        // message.
                        withContext(Dispatchers.Main) { callback.onError(response.body) }
                    } else {
                        // bookItem.key indexes both source lists, so they must share order; an index out
                        // of range throws and is reported through onError below.
                        val config = SourceManager.loadBookSources()[bookItem.key].config
                        val bookSource = SourceManager.loadBookSourceConfigs()[bookItem.key]
                        //解析的网络返回数据
                        val list = HtmlBookParser.exploreBooks(response.body, config)
                        val books = ArrayList<BookInfo>()
                        list.forEach {
                            // Relative URLs here are resolved against baseUrl, not against the url
                            // field used in search.
                            it.baseUrl = bookSource.baseUrl
                            it.sourceName = bookSource.name
                            var bookUrl = it.url
                            if (!bookUrl.startsWith("https") && !bookUrl.startsWith("http")) {
                                bookUrl = bookSource.baseUrl + bookUrl
                            }
                            it.url = bookUrl
                            //查重索引，如果之前数据已经存在，则跳过
                            val isExist = result.firstOrNull { ff ->
                                ff.name == it.name && ff.author == it.author
                            }
                            // The shelf flag matches a book's name against a local book's
                            // name, plus author.
                            if (isExist == null) {
                                val isDownloaded =
                                    localBooks.firstOrNull { f -> it.name == f.name && it.author == f.author }
                                it.isInShelf = isDownloaded != null
                                books.add(it)
                            }
                        }
                        // Only new pairs are added to result, while onSuccess below receives the
                        // whole parsed list, repeats included.
                        result.addAll(books)
                        //进行排序
                        if (list.size > 1) {
                            // The sort orders the list handed to onSuccess; the order of entries
                            // already added to result is not affected.
                            list.sortWith(compareBy { it.name })
                        }
                        withContext(Dispatchers.Main) {
                            callback.onSuccess(list)
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        // A null exception message becomes an empty string, so onError always
                        // receives a non-null text.
                        callback.onError(e.message ?: "")
                    }
                }
            }.await()
        }
    }
}
