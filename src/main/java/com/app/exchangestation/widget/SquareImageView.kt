/*
 * An image view kept square. It measures with the width spec for both dimensions, so both sides
 * resolve to the same size and the height's own layout constraint is ignored.
 */
package com.app.exchangestation.widget

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/**
 * 自定义的正方形ImageView
 *
 */
class SquareImageView constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    override fun onMeasure(
        widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 高度使用宽度的测量规则
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
