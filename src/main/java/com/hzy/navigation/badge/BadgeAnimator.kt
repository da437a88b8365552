/*
 * Breaks a badge bitmap into a grid of coloured circles and animates them drifting and shrinking
 * over 500 ms to form a burst. The constructor samples the bitmap once into fragments and then
 * recycles it. Each frame asks the badge view to redraw. draw paints every fragment for the
 * current animated fraction onto the canvas it is given. When the animation ends, the badge is
 * reset.
 */
package com.hzy.navigation.badge

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import java.lang.ref.WeakReference
import java.util.Random

class BadgeAnimator(badgeBitmap: Bitmap, center: PointF, badge: BadgeView) :
    ValueAnimator() {

    private lateinit var mFragments: Array<Array<BitmapFragment>>
    /**
     * Held weakly so the running animation does not keep the view alive; once the reference is
     * cleared, the next frame cancels the animation.
     */
    private var mWeakBadge: WeakReference<BadgeView> = WeakReference(badge)

    init {
        // 最小值0 最大值1
        setFloatValues(0f, 1f)
        duration = 500
        mFragments = getFragments(badgeBitmap, center)

        // 炸裂动画更新
        addUpdateListener {
            val badgeView = mWeakBadge.get()
            if (badgeView != null && badgeView.isShown) {
                badgeView.invalidate()
            } else {
                // Stops frame updates once the badge is gone or hidden; cancelling still triggers
                // onAnimationEnd, so reset runs if the view is still there.
                cancel()
            }
        }

        // 炸裂动画结束恢复原状
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                val badgeView = mWeakBadge.get()
                badgeView?.reset()
            }
        })
    }

    private class BitmapFragment {
        var mColor = -1
        var x = 0f
        var y = 0f
        var mSize = 0f
        private val mRandom: Random = Random()
        private val mPaint: Paint = Paint()
        var maxSize = 0

        init {
            mPaint.isAntiAlias = true
            mPaint.style = Paint.Style.FILL
        }

        fun update(value: Float, canvas: Canvas) {
            mPaint.color = mColor
            // Random drift on each call is nextInt(maxSize) * 0.1 * (-0.5 to 0.5), so with maxSize
            // 60 each axis moves by less than 3 pixels either way.
            x += mRandom.nextInt(maxSize) * 0.1f * (mRandom.nextFloat() - 0.5f)
            y += mRandom.nextInt(maxSize) * 0.1f * (mRandom.nextFloat() - 0.5f)
            // Radius falls linearly from mSize at fraction 0 to nothing at fraction 1.
            canvas.drawCircle(x, y, mSize - mSize * value, mPaint)
        }
    }

    fun draw(canvas: Canvas) {
        // 遍历炸裂数组开始画
        for (i in mFragments.indices) {
            for (j in mFragments[i].indices) {
                mFragments[i][j].update(animatedValue.toString().toFloat(), canvas)
            }
        }
    }

    private fun getFragments(badgeBitmap: Bitmap, center: PointF): Array<Array<BitmapFragment>> {
        val width = badgeBitmap.width
        val height = badgeBitmap.height
        // The unit is one sixth of the shorter side, so a 30x60 bitmap gives unit 5, 12 rows and 6
        // columns.
        val unit = Math.min(width, height) / 6f
        val minX = center.x - width / 2f
        val minY = center.y - height / 2f

        // 按单位长度把图像分成 行 x 列 个碎片
        val fragments = Array((height / unit).toInt()) { Array((width / unit).toInt()) { BitmapFragment() } }
        for (i in fragments.indices) {
            for (j in fragments[i].indices) {
                val fragment = BitmapFragment()
                // 列*单位长度 行*单位长度
                val fragmentX = j * unit
                val fragmentY = i * unit
                // 获取单位个数图像上的单位颜色
                fragment.mColor = badgeBitmap.getPixel(fragmentX.toInt(), fragmentY.toInt())
                fragment.x = fragmentX + minX
                fragment.y = fragmentY + minY
                fragment.mSize = unit
                fragment.maxSize = Math.max(width, height)
                fragments[i][j] = fragment
            }
        }
        // Recycled only after every pixel is read; the caller's bitmap must not be used after
        // constructing the animator.
        badgeBitmap.recycle()
        return fragments
    }
}
