/*
 * Replaces a ViewPager's private scroller by reflection with a FixedSpeedScroller built from the
 * pager's context, passing canScroll on. If the field lookup or assignment throws, the exception
 * is swallowed and the pager keeps its existing scroller.
 */
package com.hzy.navigation.util

import androidx.viewpager.widget.ViewPager
import com.hzy.navigation.FixedSpeedScroller

object ViewPagerUtil {

    /**
     * 通过反射设置ViewPager滑动速度
     */
    fun setViewPagerScrollSpeed(viewPager: ViewPager, canScroll: Boolean) {
        try {
            // 获取ViewPager的mScroller字段
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            val scroller = FixedSpeedScroller(viewPager.context)
            // 是否可以滑动
            scroller.setCanScroll(canScroll)
            // 替换为自定义的Scroller
            field.set(viewPager, scroller)
        } catch (e: Exception) {
        }
    }

}
