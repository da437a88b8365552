package com.app.exchangestation.dialog

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.app.exchangestation.R
import com.hzy.views.dialog.BaseDialog

/**
 * 提示框：标题、内容、取消和确定按钮
 */
open class PromptDialog : BaseDialog() {

    private var titleText: CharSequence = ""
    private var messageText: CharSequence = ""
    private var cancelText: CharSequence = "取消"
    private var confirmText: CharSequence = "确定"
    private var centerShowMessage = false
    private var cancelClickListener: View.OnClickListener? = null
    private var confirmClickListener: View.OnClickListener? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.dialog_prompt, container, false)
        view.findViewById<TextView>(R.id.tvTitle).text = titleText
        val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
        tvMessage.text = messageText
        tvMessage.gravity = if (centerShowMessage) Gravity.CENTER else Gravity.START
        val tvCancel = view.findViewById<TextView>(R.id.tvCancel)
        tvCancel.text = cancelText
        tvCancel.setOnClickListener { cancelClickListener?.onClick(it) ?: dismiss() }
        val tvConfirm = view.findViewById<TextView>(R.id.tvConfirm)
        tvConfirm.text = confirmText
        tvConfirm.setOnClickListener { confirmClickListener?.onClick(it) ?: dismiss() }
        return view
    }

    fun setTitle(title: CharSequence) {
        titleText = title
    }

    fun setMessage(message: CharSequence) {
        messageText = message
    }

    fun setCancel(cancel: CharSequence) {
        cancelText = cancel
    }

    fun setConfirm(confirm: CharSequence) {
        confirmText = confirm
    }

    fun isCenterShowMessage(center: Boolean) {
        centerShowMessage = center
    }

    fun setCancelClickListener(listener: View.OnClickListener) {
        cancelClickListener = listener
    }

    fun setConfirmClickListener(listener: View.OnClickListener) {
        confirmClickListener = listener
    }
}
