package com.app.exchangestation.rolling

import android.text.TextPaint
import android.text.TextUtils

/**
 * 文字排版策略：给出一行文字的Layout和字号
 */
interface IStrategy {

    fun getLayout(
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
    ): VerticalRollingTextView.LayoutWithTextSize

    fun reset()
}
