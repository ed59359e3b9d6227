package com.selnolin.readlibrary.annotation.animation

import androidx.annotation.IntDef

/**
 * 翻页的方向：0 翻向下一页，1 翻向上一页。
 */
@IntDef(0, 1)
@Retention(AnnotationRetention.SOURCE)
annotation class Direction
