/*
 * Loads the history-of-today JSON from an address kept in the app's shared preferences;
 * RemoteFetcher picks the charset.
 */
package com.selnolin.booklibrary.api

import android.content.Context
import com.selnolin.booklibrary.core.AppContextProvider
import com.selnolin.booklibrary.encoding.RemoteFetcher

/** SharedPreferences file and key of the history-of-today address. */
const val HISTORY_PREFS = "booklibrary"
/**
 * When nothing is stored under this key, fetchHistoryToday returns before any request is made.
 */
const val HISTORY_URL_KEY = "historyTodayUrl"

/**
 * Today's history as JSON from the address in the settings; "" when it is unset or the request fails.
 */
suspend fun fetchHistoryToday(): String {
	val url = AppContextProvider.getContext()
		.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE)
		.getString(HISTORY_URL_KEY, null) ?: return ""
	val response = RemoteFetcher.fetch(url)
	return if (response.code == 0) response.body else ""
}
