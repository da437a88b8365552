package com.app.exchangestation.dialog

import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.app.exchangestation.R

/**
 * 协议与权限提示框：内容中的ClickableSpan可以点击
 */
class PermissionDialog : PromptDialog() {

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = super.createView(inflater, container)
        val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
        tvMessage.movementMethod = LinkMovementMethod.getInstance()
        tvMessage.highlightColor = Color.TRANSPARENT
        return view
    }
}
