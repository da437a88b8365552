package com.app.exchangestation.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.app.exchangestation.R

/**
 * 确认框：标题、内容和一个确定按钮
 */
class ConfirmDialog : PromptDialog() {

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = super.createView(inflater, container)
        view.findViewById<View>(R.id.tvCancel).visibility = View.GONE
        view.findViewById<View>(R.id.vButtonDivider).visibility = View.GONE
        return view
    }
}
