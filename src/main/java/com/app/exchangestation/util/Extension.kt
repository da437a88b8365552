/*
 * Small UI helpers: centred toasts that show a custom inflated layout, a masking extension for
 * strings, and two plain toast shortcuts.
 */
package com.app.exchangestation.util

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.app.exchangestation.R

/**
 * toast
 * */
fun centerShow(context: Context, msg: String) {
    val toast = Toast(context)
    toast.duration = Toast.LENGTH_SHORT
    toast.setGravity(Gravity.CENTER, 0, 0)
    val view: View = View.inflate(context, R.layout.toast, null)
    val tvMsg: TextView = view.findViewById(R.id.tv_msg)
    tvMsg.text = msg
    toast.view = view
    toast.show()
}

/**
 * Works like centerShow but inflates toast_with_grey_bg, which also has to contain a TextView with
 * id tv_msg.
 */
fun centerShowWithGreyBg(context: Context, msg: String) {
    val toast = Toast(context)
    toast.duration = Toast.LENGTH_SHORT
    toast.setGravity(Gravity.CENTER, 0, 0)
    val view: View = View.inflate(context, R.layout.toast_with_grey_bg, null)
    val tvMsg: TextView = view.findViewById(R.id.tv_msg)
    tvMsg.text = msg
    toast.view = view
    toast.show()
}

/**
 * 字符串加 * 号
 * */
fun String.starDisplay(startIndex: Int, endIndex: Int): String {
    // Masks the indices from startIndex to endIndex inclusive, so "13812345678".starDisplay(3, 6)
    // gives "138****5678". Bounds outside the string return it unchanged, and a startIndex greater
    // than endIndex masks nothing.
    return if (startIndex >= 0 &&
        endIndex <= this.length - 1
    ) {
        val builder = StringBuilder()
        for (i in this.indices) {
            builder.append(if ((startIndex <= i) && (endIndex >= i)) "*" else this[i])
        }
        builder.toString()
    } else {
        this
    }
}

/**
 * Shows the toString() of any receiver and returns the shown Toast, so the caller can cancel it.
 */
fun Any.toast(context: Context, duration: Int = Toast.LENGTH_SHORT): Toast {
    return Toast.makeText(context, this.toString(), duration).apply {
        show()
    }
}

fun toast(msg: String?, context: Context) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
