package com.selnolin.booklibrary.api

import com.selnolin.booklibrary.data.Book
import com.selnolin.booklibrary.data.LocalBook
import com.selnolin.booklibrary.data.callback.BookCallback
import com.selnolin.booklibrary.encoding.RemoteFetcher
import com.selnolin.booklibrary.parsing.HtmlBookParser
import com.selnolin.booklibrary.sources.BookItem
import com.selnolin.booklibrary.sources.SourceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BookApi {

    fun getBooksFromSort(
        url: BookItem,
        result: ArrayList<Book>,
        localBooks: ArrayList<LocalBook>,
        callback: BookCallback
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            val temp = async {
                //网络 IO 操作
                try {
                    val response = RemoteFetcher.fetch(url.url)
                    if (response.code != 0) {
                        withContext(Dispatchers.Main) { callback.onError(response.content) }
                    } else {
                        // url.id indexes both source lists, so they must share order; an index out
                        // of range throws and is reported through onError below.
                        val config = SourceManager.loadBookSources()[url.id].config
                        val bookSource = SourceManager.loadBookSourceConfigs()[url.id]
                        //解析的网络返回数据
                        val list = HtmlBookParser.fetchContent(response.content, config)
                        val books = ArrayList<Book>()
                        list.forEach {
                            it.siteUrl = bookSource.baseUrl
                            it.sourceName = bookSource.name
                            var bookUrl = it.url
                            // Relative links get the source's base URL prepended; for example,
                            // baseUrl plus "/b/1" yields baseUrl + "/b/1", while links already
                            // starting with "http" are kept.
                            if (!bookUrl.startsWith("https") && !bookUrl.startsWith("http")) {
                                bookUrl = bookSource.baseUrl + bookUrl
                            }
                            it.url = bookUrl
                            //查重索引，如果之前数据已经存在，则跳过
                            val isExist = result.firstOrNull { ff ->
                                ff.rank == it.rank && ff.author == it.author
                            }
                            // The downloaded flag matches a book's rank against a local book's
                            // title, plus author.
                            if (isExist == null) {
                                val isDownloaded =
                                    localBooks.firstOrNull { f -> it.rank == f.title && it.author == f.author }
                                it.downloaded = isDownloaded != null
                                books.add(it)
                            }
                        }
                        // result accumulates across calls, which is what the duplicate check
                        // relies on.
                        result.addAll(books)
                        //进行排序
                        if (list.size > 1) {
                            // Sorting happens after result is filled, so result keeps parse order,
                            // while the callback gets the whole parsed list, including entries
                            // skipped as duplicates.
                            list.sortWith(compareBy { it.rank })
                        }
                        withContext(Dispatchers.Main) {
                            callback.onBooksLoaded(list)
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        // A null exception message is reported as an empty string.
                        callback.onError(e.message ?: "")
                    }
                }
            }
            temp.await()
        }
    }
}
