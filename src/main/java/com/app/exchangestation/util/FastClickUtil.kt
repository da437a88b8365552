package com.app.exchangestation.util

import android.os.SystemClock

/**
 * 防止重复点击
 */
object FastClickUtil {

    private const val MIN_CLICK_DELAY_TIME = 500L
    private var lastClickTime = 0L

    /**
     * 距上一次有效点击不到500毫秒时返回true
     */
    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return true
        }
        lastClickTime = now
        return false
    }
}
