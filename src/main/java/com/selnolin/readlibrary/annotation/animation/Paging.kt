package com.selnolin.readlibrary.annotation.animation

import androidx.annotation.IntDef

/**
 * 动画结束后的翻页结果：0 上一页，1 留在本页，2 下一页。
 */
@IntDef(0, 1, 2)
@Retention(AnnotationRetention.SOURCE)
annotation class Paging
