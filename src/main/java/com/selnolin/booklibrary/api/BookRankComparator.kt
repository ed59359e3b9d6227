/*
 * Sorts BookInfo by name with String.compareTo, which is case-sensitive code-unit order and not
 * locale-aware.
 */
package com.selnolin.booklibrary.api

import com.selnolin.booklibrary.model.BookInfo

/**
 * 按书名排序
 */
class BookRankComparator : Comparator<BookInfo> {
	override fun compare(o1: BookInfo, o2: BookInfo): Int = o1.name.compareTo(o2.name)
}
