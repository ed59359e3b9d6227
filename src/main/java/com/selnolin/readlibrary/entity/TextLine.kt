package com.selnolin.readlibrary.entity

/**
 * 一行：行高、起始 x 坐标、类型（0 标题与正文间的空行，1 正文，2 标题）和行中的字。
 */
data class TextLine(val height: Int, val startX: Int, val type: Int, val chars: ArrayList<TextChar>?)
