/*
 * Loads a chapter's text by finding its book source from the URL, fetching the page and parsing
 * its content. Any failure gives an empty string.
 */
package com.selnolin.booklibrary.api

import com.selnolin.booklibrary.encoding.RemoteFetcher
import com.selnolin.booklibrary.parsing.HtmlBookParser
import com.selnolin.booklibrary.sources.SourceManager

suspend fun getChapterContent(url: String): String {
	return try {
		//书源
		val id = BookApi.getSourceId(url) ?: return ""
		val currentBookSource = SourceManager.loadBookSources().get(id)
		val response = RemoteFetcher.fetch(url, currentBookSource.baseUrl)
		return HtmlBookParser.parseContent(response.body, currentBookSource)
	} catch (e: java.lang.Exception) {
		""
	}
}
