package com.selnolin.readlibrary

import android.graphics.Rect
import com.selnolin.readlibrary.config.ReadConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @Test
    fun probe() {
        val p = ReadConfig.textPaint
        val w = FloatArray(2)
        p.getTextWidths("朱a", w)
        val r = Rect()
        p.getTextBounds("朱", 0, 1, r)
        println("PROBE widths=${w.toList()} bounds=$r size=${p.textSize} fm=${p.fontMetrics.bottom} density=${ReadConfig.paddingLeft}")
    }
}
