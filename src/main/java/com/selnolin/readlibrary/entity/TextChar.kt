package com.selnolin.readlibrary.entity

/**
 * 一个字：在正文（或标题）中的下标、绘制宽度和文字。
 */
data class TextChar(val index: Int, val width: Int, val text: String)
