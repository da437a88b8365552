/*
 * Holds helpers for masking a character range with asterisks, showing any value as a toast, and
 * joining a collection with affixes.
 */
package com.hzy.utils

import android.content.Context
import android.widget.Toast

fun String.starDisplay(startIndex: Int, endIndex: Int): String {
    // endIndex is inclusive, so "12345".starDisplay(1, 3) gives "1***5". Out-of-range bounds
    // return the string unchanged.
    if (startIndex < 0 || endIndex > this.length - 1) {
        return this
    }
    val builder = StringBuilder()
    repeat(this.length) {
        builder.append(if (startIndex <= it && endIndex >= it) "*" else this[it])
    }
    return builder.toString()
}

fun Any.toast(context: Context, duration: Int = Toast.LENGTH_SHORT): Toast {
    val toast = Toast.makeText(context, this.toString(), duration)
    toast.show()
    return toast
}

fun <T> Collection<T>.joinToString(
    separator: String = ",",
    prefix: String = "",
    postfix: String = ""
): String {
    val builder = StringBuilder(prefix)
    forEachIndexed { index, element ->
        if (index > 0) builder.append(separator)
        builder.append(element)
    }
    builder.append(postfix)
    return builder.toString()
}
