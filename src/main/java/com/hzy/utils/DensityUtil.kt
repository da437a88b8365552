package com.hzy.utils

import android.content.Context
import android.util.TypedValue

object DensityUtil {

    /** dp to pixels, rounded. */
    fun dp2px(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /** sp to pixels (follows the user's font scale), rounded. */
    fun sp2px(context: Context, sp: Float): Int {
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics
        )
        return (px + 0.5f).toInt()
    }
}
