package com.selnolin.readlibrary.entity

/**
 * 一页：y 偏移、页宽、页高、左边距、正文起始高度（页头与上边距）和页中的行。
 */
data class TextPage(
    val startY: Float,
    val width: Int,
    val height: Int,
    val startX: Int,
    val titleHeight: Int,
    var lines: ArrayList<TextLine>
)
