package com.hzy.navigation

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

/**
 * Scroller for a ViewPager (see util.ViewPagerUtil): with setCanScroll(false) every scroll
 * finishes at once (duration 0), so page changes are not animated; otherwise it scrolls over
 * the duration it is given (or [DEFAULT_DURATION] when started without one).
 */
class FixedSpeedScroller @JvmOverloads constructor(
    context: Context,
    interpolator: Interpolator? = null
) : Scroller(context, interpolator) {

    private var canScroll = true

    fun setCanScroll(canScroll: Boolean) {
        this.canScroll = canScroll
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
        startScroll(startX, startY, dx, dy, DEFAULT_DURATION)
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, if (canScroll) duration else 0)
    }

    companion object {
        const val DEFAULT_DURATION = 250
    }
}
