package com.app.exchangestation.util

import android.content.Context

object StatusBarUtil {

    /**
     * 状态栏高度（像素）
     */
    fun getStatusBarHeight(context: Context): Int {
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
    }
}
