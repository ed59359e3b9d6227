package com.selnolin.readlibrary.annotation.animation

import androidx.annotation.IntDef

/**
 * 动画的状态：0 未在动画，1 手指拖动中，2 自动滑动中。
 */
@IntDef(0, 1, 2)
@Retention(AnnotationRetention.SOURCE)
annotation class AnimationMode
