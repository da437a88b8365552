package com.hzy.views.loading

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.app.exchangestation.R

/**
 * Modal "busy" dialog: a spinning ProgressBar above a message. Built only through [Builder];
 * shown with show() and closed with dismiss(). The back key does not cancel it: the code that
 * showed it dismisses it when the work ends.
 *
 * ```
 * val dialog = LoadingDialog.Builder(context).cancelOutside(false).setMessage("登录中...").create()
 * dialog.show()
 * ```
 */
class LoadingDialog private constructor(context: Context, themeResId: Int) :
    AlertDialog(context, themeResId) {

    class Builder(private val context: Context) {
        private var message: String? = null
        private var isCancelOutside = false

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        /** Whether a touch outside the dialog closes it (default false). */
        fun cancelOutside(isCancelOutside: Boolean): Builder {
            this.isCancelOutside = isCancelOutside
            return this
        }

        fun create(): LoadingDialog {
            // No parent: setView attaches the view to the dialog.
            val view = LayoutInflater.from(context).inflate(R.layout.hzy_loading_dialog, null)
            val dialog = LoadingDialog(context, R.style.LoadingDialogStyle)
            val text = message
            if (text != null) {
                view.findViewById<TextView>(R.id.hzy_loading_message)!!.text = text
            }
            dialog.setView(view)
            // An outside touch can only close it when the dialog is cancelable at all.
            dialog.setCancelable(isCancelOutside)
            dialog.setCanceledOnTouchOutside(isCancelOutside)
            return dialog
        }
    }
}
