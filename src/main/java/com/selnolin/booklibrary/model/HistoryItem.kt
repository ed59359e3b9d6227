package com.selnolin.booklibrary.model

/**
 * 历史上的今天的一条，由 Gson 填充。
 */
data class HistoryItem(val title: String, val order: Int, val content: String = "")
