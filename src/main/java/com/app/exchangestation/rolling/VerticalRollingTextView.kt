package com.app.exchangestation.rolling

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.text.BoringLayout
import android.text.Layout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/**
 * 垂直滚动的文字：adapter的每一行依次向上滚出
 */
class VerticalRollingTextView constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    class LayoutWithTextSize {
        var layout: Layout? = null
        var textSize: Int = 0
    }

    private val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
    private var textSize: Int
    private val strategy: IStrategy = SingleLineStrategy()
    private var adapter: VerticalRollingTextAdapter<*>? = null
    private var currentIndex = 0
    private var offset = 0f
    private var running = false
    private var animator: ValueAnimator? = null
    private val rollRunnable = Runnable { rollToNext() }

    init {
        // android:textSize / android:textColor may be given in the layout (ids in ascending order)
        val array = context.obtainStyledAttributes(
            attrs, intArrayOf(android.R.attr.textSize, android.R.attr.textColor)
        )
        textSize = array.getDimensionPixelSize(
            0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics).toInt()
        )
        paint.color = array.getColor(1, Color.parseColor("#333333"))
        array.recycle()
        paint.textSize = textSize.toFloat()
    }

    fun setAdapter(adapter: VerticalRollingTextAdapter<*>) {
        this.adapter = adapter
        currentIndex = 0
        offset = 0f
        animator?.cancel()
        strategy.reset()
        invalidate()
    }

    /**
     * 开始滚动：每隔一段时间滚到下一行
     */
    fun run() {
        running = true
        removeCallbacks(rollRunnable)
        if ((adapter?.getItemCount() ?: 0) > 1) {
            postDelayed(rollRunnable, INTERVAL)
        }
    }

    private fun rollToNext() {
        val count = adapter?.getItemCount() ?: 0
        if (!running || count < 2) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = DURATION
            addUpdateListener {
                offset = it.animatedValue as Float
                if (offset >= 1f) {
                    offset = 0f
                    currentIndex = (currentIndex + 1) % count
                }
                invalidate()
            }
            start()
        }
        postDelayed(rollRunnable, INTERVAL + DURATION)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (running) run()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(rollRunnable)
        animator?.cancel()
        offset = 0f
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val lineHeight = paint.fontMetricsInt.let { it.descent - it.ascent }
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(lineHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = adapter?.getItemCount() ?: 0
        if (count == 0) return
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        if (contentWidth <= 0 || contentHeight <= 0) return
        canvas.save()
        canvas.clipRect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        val index = currentIndex % count
        drawLine(canvas, adapter!!.getText(index), contentWidth, contentHeight, -offset * contentHeight)
        if (offset > 0f) {
            drawLine(canvas, adapter!!.getText((index + 1) % count), contentWidth, contentHeight, (1 - offset) * contentHeight)
        }
        canvas.restore()
    }

    private fun drawLine(canvas: Canvas, text: CharSequence, width: Int, height: Int, dy: Float) {
        val layout = makeLayout(text, width, height)
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop + (height - layout.height) / 2f + dy)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun makeLayout(text: CharSequence, width: Int, height: Int): Layout {
        // SingleLineStrategy needs "boring" text (one line, left to right); other text goes through StaticLayout
        if (BoringLayout.isBoring(text, paint) == null) {
            return StaticLayoutHelper.createStaticLayout(
                text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false,
                TextUtils.TruncateAt.END, width, 1
            )
        }
        val result = strategy.getLayout(
            textSize.toFloat(), textSize.toFloat(), 1f, textSize, width, height,
            paint, 1, text, TextUtils.TruncateAt.END
        )
        paint.textSize = result.textSize.toFloat()
        return result.layout!!
    }

    companion object {
        private const val INTERVAL = 3000L
        private const val DURATION = 500L
    }
}
