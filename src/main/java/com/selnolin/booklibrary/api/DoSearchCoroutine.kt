package com.selnolin.booklibrary.api

import com.selnolin.booklibrary.model.callback.BookCallback
import com.selnolin.booklibrary.db.dao.BookDao
import com.selnolin.booklibrary.sources.SourceManager

/**
 * Searches every configured source site one after another, not in parallel, and hands each site's
 * results to the callback; a null callback still runs every search.
 */
suspend fun searchAllSources(content: String, callback: BookCallback?) {
	// Shelf books are read once, so every site marks its results against the same list.
	val books = BookDao.getBooks()
	val bookSourceConfigs = SourceManager.loadBookSourceConfigs()
	// Each site's results reach the callback as soon as that site has answered.
	for (i in 0 until bookSourceConfigs.size()) {
		val result = BookApi.searchBooksInSource(bookSourceConfigs.keyAt(i), content, books)
		callback?.onSuccess(result)
	}
}
