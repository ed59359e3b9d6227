/*
 * Fetches a book's chapter list from its source site one page at a time. Each chapter is marked
 * cached through the caller's check, and the list is saved when the book is on the shelf.
 */
package com.selnolin.booklibrary.api

import com.selnolin.booklibrary.db.dao.ChapterDao
import com.selnolin.booklibrary.model.Book
import com.selnolin.booklibrary.model.Chapter
import com.selnolin.booklibrary.parsing.HtmlBookParser
import com.selnolin.booklibrary.sources.SourceManager

suspend fun getBookChapters(book: Book, isCache: ((String) -> Boolean)?): List<Chapter> {
	val id = BookApi.getSourceId(book.bookUrl) ?: return ArrayList()
	val config = SourceManager.loadBookSources().get(id)
	val chapters = ArrayList<Chapter>()
	var url = book.bookUrl
	val visited = HashSet<String>()
	// The book's page, then each "more chapters" page it links to, until a page has no new link.
	while (visited.add(url)) {
		val response = responseDeferred(url, config)
		// A failed page ends the walk, and chapters from earlier pages are kept.
		if (response.code != 0) {
			break
		}
		chapters.addAll(HtmlBookParser.getChapters(book, response.body, config))
		// Only the parser call sits between these reads of hasMoreChapters and moreChaptersUrl, so
		// it picks the next address; a page linking back to an address already seen stops through
		// visited.
		if (!book.hasMoreChapters) {
			break
		}
		url = book.moreChaptersUrl
	}
	chapters.forEach {
		it.isCached = isCache?.invoke(it.chapterUrl) ?: false
	}
	// A shelf book keeps its chapter list in the database; a failed fetch leaves the kept list alone.
	val bookId = book.id
	if (book.isInShelf && bookId != null && chapters.isNotEmpty()) {
		ChapterDao.saveChapters(bookId, chapters)
	}
	return chapters
}
