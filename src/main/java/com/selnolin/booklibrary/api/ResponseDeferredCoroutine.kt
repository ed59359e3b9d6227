/*
 * Fetches a URL relative to the given book source's base URL and returns the raw response
 * unparsed.
 */
package com.selnolin.booklibrary.api

import com.selnolin.booklibrary.model.ApiResponse
import com.selnolin.booklibrary.encoding.RemoteFetcher
import com.selnolin.booklibrary.sources.BookSourceRules

suspend fun responseDeferred(url: String, config: BookSourceRules): ApiResponse {
	return RemoteFetcher.fetch(url, config.baseUrl)
}
