/*
 * Lays text out on one line with BoringLayout at the given width, cut off at mTruncateAt when that
 * is set. The autosize bounds, height and maxLines are accepted but never read.
 */
package com.app.exchangestation.rolling

import android.text.BoringLayout
import android.text.Layout
import android.text.TextPaint
import android.text.TextUtils

class SingleLineStrategy : IStrategy {

    override fun getLayout(
        autoSizeMinTextSizeInPx: Float,
        autoSizeMaxTextSizeInPx: Float,
        autoSizeStepGranularityInPx: Float,
        wantTextSize: Int,
        width: Int,
        height: Int,
        paint: TextPaint,
        maxLines: Int,
        text: CharSequence,
        mTruncateAt: TextUtils.TruncateAt?
    ): VerticalRollingTextView.LayoutWithTextSize {
        // Line spacing is 1x with no extra space. The ellipsize width equals width, so text longer
        // than width is truncated instead of wrapped.
        val metrics = BoringLayout.isBoring(text, paint)
        // includePad 设为 false
        val layout = BoringLayout(
            text,
            paint,
            width,
            Layout.Alignment.ALIGN_NORMAL,
            1F,
            0F,
            metrics,
            false,
            mTruncateAt,
            width
        )

        val size = VerticalRollingTextView.LayoutWithTextSize()
        size.layout = layout
        // The size is passed through unchanged, since this strategy never scales the text.
        size.textSize = wantTextSize
        return size
    }

    /**
     * Nothing is kept between calls, so there is nothing to reset.
     */
    override fun reset() {
    }
}
