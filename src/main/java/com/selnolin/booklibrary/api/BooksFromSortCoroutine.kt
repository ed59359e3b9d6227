/*
 * Builds one ranked list of books from every entry in a StorySort by running one async
 * BookApi.getBooksFromSort call per entry, each adding into the same list, then waiting for all of
 * them.
 */
package com.selnolin.booklibrary.api

import com.selnolin.booklibrary.model.BookInfo
import com.selnolin.booklibrary.model.callback.BookCallback
import com.selnolin.booklibrary.db.dao.BookDao
import com.selnolin.booklibrary.sources.StorySort
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun getBooksFromSort(storySort: StorySort, callback: BookCallback): ArrayList<BookInfo> {
	return coroutineScope {
		val urlList = storySort.list
		val books = ArrayList<BookInfo>()
		val deferred = ArrayList<Deferred<Unit>>()
		// Local books are read once, before any request starts, so every parallel call gets the
		// same snapshot.
		val localBooks = BookDao.getBooks()
		urlList.forEach { bookItem ->
			deferred.add(
				async {
					BookApi.getBooksFromSort(bookItem, books, localBooks, callback)
				}
			)
		}
		// An exception from an awaited call ends the waiting early and is swallowed.
		try {
			deferred.forEach { it.await() }
		} catch (e: java.lang.Exception) {
		}
		// Lists of zero or one book skip sorting.
		if (books.size > 1) {
			//排序
			books.sortWith(BookRankComparator())
		}
		books
	}
}
