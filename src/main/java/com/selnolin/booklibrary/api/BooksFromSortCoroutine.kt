package com.selnolin.booklibrary.api

import com.selnolin.booklibrary.model.BookInfo
import com.selnolin.booklibrary.model.callback.BookCallback
import com.selnolin.booklibrary.db.dao.BookDao
import com.selnolin.booklibrary.sources.StorySort
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun getBooksFromSort(storySort: StorySort, callback: BookCallback): ArrayList<BookInfo> {
	// coroutineScope returns only after every async child has finished.
	return coroutineScope {
		val urlList = storySort.list
		val vlist = ArrayList<BookInfo>()
		val deferred = ArrayList<Deferred<Unit>>()
		// Read once before any fetch starts, so every async task shares the same local book list.
		val list = BookDao.getBooks()
		urlList.forEach { url ->
			deferred.add(
				async {
					BookApi.getBooksFromSort(url, vlist, list, callback)
				}
			)
		}
		try {
			deferred.forEach { it.await() }
		} catch (e: java.lang.Exception) {
		}
		// An empty or single-item list is returned unsorted.
		if (vlist.size > 1) {
			//排序
			vlist.sortWith(BookRankComparator())
		}
		vlist
	}
}
