package com.hzy.views.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * DialogFragment without a title whose content comes from [createView]. In onStart the window
 * gets the width [setWidth] returns (80% of the screen unless overridden), its content's height
 * and a transparent background, so the layout's own background shows.
 */
abstract class BaseDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return createView(inflater, container)
    }

    /** The dialog's content. */
    abstract fun createView(inflater: LayoutInflater, container: ViewGroup?): View

    /** Width of the dialog window in pixels. */
    open fun setWidth(): Int {
        return getScreenWidth() * 4 / 5
    }

    /** Screen width in pixels. */
    fun getScreenWidth(): Int {
        return resources.displayMetrics.widthPixels
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(setWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
