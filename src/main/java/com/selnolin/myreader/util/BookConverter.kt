/*
 * Maps a BookInfo from the book library onto a new Book.
 */
package com.selnolin.myreader.util

import com.selnolin.booklibrary.model.Book
import com.selnolin.booklibrary.model.BookInfo

object BookConverter {

    /**
     * Passes null as the first and twelfth positional arguments and an empty string as the sixth,
     * and sets bookUrl by name from bookInfo.url.
     */
    fun convert(bookInfo: BookInfo): Book {
        // Remaining fields keep their defaults
        return Book(
            null,
            bookInfo.sourceName,
            bookInfo.category,
            bookInfo.name,
            bookInfo.newestChapterName,
            "",
            bookInfo.coverUrl,
            bookInfo.author,
            bookInfo.desc,
            bookInfo.newestChapterUrl,
            bookInfo.chaptersUrl,
            null,
            bookInfo.baseUrl,
            bookUrl = bookInfo.url
        )
    }

}
