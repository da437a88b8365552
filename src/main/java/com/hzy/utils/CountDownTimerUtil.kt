package com.hzy.utils

import android.app.Activity
import android.os.CountDownTimer
import android.widget.TextView
import com.app.exchangestation.R

/**
 * Counts down inside a button-like TextView (e.g. "get code"): while it runs the view can't be
 * tapped and shows the remaining seconds followed by the suffix ("59s"); at the end, or on
 * [close], the view gets back its original text and is enabled again.
 *
 * ```
 * CountDownTimerUtil(activity, 60 * 1000, 1000, textView).onSuffixFinishText("s").start()
 * ```
 */
class CountDownTimerUtil(
    private val activity: Activity,
    private val millisInFuture: Long,
    private val countDownInterval: Long,
    private val textView: TextView
) {
    private var suffix: String = ""
    private var originalText: CharSequence? = null
    private var originalEnabled: Boolean = true
    private var running = false

    private val timer: CountDownTimer = object : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            if (activity.isFinishing) {
                cancel()
                running = false
                return
            }
            // Rounded, so a 60 s countdown shows 60, 59, ... 1.
            val seconds = (millisUntilFinished + 500) / 1000
            textView.text = "$seconds$suffix"
        }

        override fun onFinish() {
            restore()
        }
    }

    /** Text put after the remaining seconds while counting down. */
    fun onSuffixFinishText(suffix: String): CountDownTimerUtil {
        this.suffix = suffix
        return this
    }

    fun start() {
        if (!running) {
            // Another countdown still running on the same view hands over the view's real text.
            val previous = textView.getTag(R.id.hzy_count_down_timer) as? CountDownTimerUtil
            if (previous != null && previous !== this && previous.running) {
                previous.timer.cancel()
                previous.running = false
                originalText = previous.originalText
                originalEnabled = previous.originalEnabled
            } else {
                originalText = textView.text
                originalEnabled = textView.isEnabled
            }
            running = true
            textView.setTag(R.id.hzy_count_down_timer, this)
        }
        textView.isEnabled = false
        timer.cancel()
        timer.start()
    }

    /** Stops the countdown at once and restores the view. */
    fun close() {
        timer.cancel()
        restore()
    }

    private fun restore() {
        if (!running) return
        running = false
        if (textView.getTag(R.id.hzy_count_down_timer) === this) {
            textView.setTag(R.id.hzy_count_down_timer, null)
        }
        textView.text = originalText
        textView.isEnabled = originalEnabled
    }
}
