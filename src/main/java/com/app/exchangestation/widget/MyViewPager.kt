/*
 * A ViewPager that ignores all touch, so pages change only when code sets them.
 */
package com.app.exchangestation.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * 禁止滑动的viewpager
 *
 */
class MyViewPager constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {
    /**
     * Returning false here and in the intercept method blocks swipe paging and leaves touches to
     * the child views.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
