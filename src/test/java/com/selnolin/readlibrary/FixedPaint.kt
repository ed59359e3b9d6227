/*
 * Makes Robolectric text measurable: getTextWidths writes 10f into the first text.length slots, so
 * widths must be at least that long. getTextBounds spans 10 px per char, from y -20 to the
 * baseline at 0.
 */
package com.selnolin.readlibrary

import android.graphics.Rect
import android.text.TextPaint

/**
 * Every glyph 10 px wide and 20 px tall: Robolectric's Paint measures all text as 0 x 0.
 */
class FixedPaint : TextPaint() {
    override fun getTextWidths(text: String, widths: FloatArray): Int {
        widths.fill(10f, 0, text.length)
        return text.length
    }

    override fun getTextBounds(text: String, start: Int, end: Int, bounds: Rect) {
        bounds.set(0, -20, (end - start) * 10, 0)
    }
}
