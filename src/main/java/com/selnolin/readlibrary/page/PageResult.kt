package com.selnolin.readlibrary.page

import com.selnolin.readlibrary.entity.TextPage

/**
 * 分页结果：所有页面和要定位的字所在页的下标。
 */
data class PageResult(val pages: ArrayList<TextPage>, val pageIndex: Int)
