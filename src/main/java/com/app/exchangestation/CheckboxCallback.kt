/*
 * Declares a single callback that receives a checkbox's checked state.
 */
package com.app.exchangestation

interface CheckboxCallback {
    fun setCallback(checked: Boolean)
}
