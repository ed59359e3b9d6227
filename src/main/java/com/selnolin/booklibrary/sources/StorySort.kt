package com.selnolin.booklibrary.sources

import java.io.Serializable

/**
 * 分类：名称和各书源的分类页。
 */
data class StorySort(val name: String, val list: ArrayList<BookItem>) : Serializable

/**
 * 分类页：url 为页面地址，key 为书源 id。
 */
data class BookItem(val url: String, val key: Int) : Serializable
