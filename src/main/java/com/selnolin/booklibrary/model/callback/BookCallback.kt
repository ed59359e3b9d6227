/*
 * Receives the result list of one search, or an error message.
 */
package com.selnolin.booklibrary.model.callback

import com.selnolin.booklibrary.model.BookInfo

interface BookCallback {
    fun onSuccess(result: ArrayList<BookInfo>)

    fun onError(msg: String)
}
