/*
 * A GridView that, when its height is wrap_content, measures tall enough to show every row instead
 * of scrolling.
 */
package com.app.exchangestation.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.GridView

/**
 * Grid布局
 *
 */
class MyGridView constructor(
    context: Context, attrs: AttributeSet? = null
) : GridView(context, attrs) {
    override fun onMeasure(
        widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // The value Int.MAX_VALUE shr 2 leaves the two mode bits of a MeasureSpec clear.
                // AT_MOST with this bound lets the grid take the full height of its rows.
                MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
            } else {
                heightMeasureSpec
            }
        )
    }
}
