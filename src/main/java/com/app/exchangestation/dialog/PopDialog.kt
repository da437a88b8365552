/*
 * Shows a popup whose content is an image loaded with Glide; the container with id popDialog is
 * made visible only once that image has arrived. setPopData must be called before the view is
 * created, because createView reads popData right away to load the image. setCancelCallback only
 * has to be set before the close icon is tapped. Tapping the image opens WebViewActivity on the
 * popup's link and closes the dialog. Closing through the icon reports the checkbox state instead.
 */
package com.app.exchangestation.dialog

import android.content.Intent
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.app.exchangestation.CheckboxCallback
import com.app.exchangestation.R
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.model.PopDialogData
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.hzy.views.dialog.BaseDialog

class PopDialog : BaseDialog() {

    /**
     * Receives the checkbox state when the dialog is closed through ivCancel; if it was never set,
     * that state is dropped.
     */
    private var callback: CheckboxCallback? = null
    /**
     * Read both in createView for the image and later in the image click handler for the link.
     */
    private var popData: PopDialogData? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(
            R.layout.dialog_pop, container, false
        )
        val ivBg = view.findViewById<ImageView>(
            R.id.ivBg
        )
        val ivCancel = view.findViewById<ImageView>(
            R.id.ivCancel
        )
        val cbClause = view.findViewById<CheckBox>(
            R.id.cbClause
        )
        val tvCancel = view.findViewById<TextView>(
            R.id.tvCancel
        )
        val popDialog = view.findViewById<LinearLayout>(
            R.id.popDialog
        )

        ivCancel.setOnClickListener {
            // The state is reported before dismiss so the caller sees it while the dialog still
            // exists.
            this.callback?.setCallback(cbClause.isChecked)
            dismiss()
        }
        // The text beside the checkbox toggles it, so tapping either one changes the same state.
        tvCancel.setOnClickListener {
            cbClause.isChecked = !cbClause.isChecked
        }

        // Layout settings and visibility are applied only inside this callback, so the popup's
        // content appears only after the drawable is ready.
        val target: SimpleTarget<Drawable> = object : SimpleTarget<Drawable>() {
            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                ivBg.scaleType = ImageView.ScaleType.FIT_CENTER
                ivBg.adjustViewBounds = true
                ivBg.setImageDrawable(resource)
                popDialog.visibility = View.VISIBLE
            }
        }
        // Keeps the memory cache enabled and caches both the source and the transformed image on
        // disk, so showing the same image again can avoid a network fetch.
        val requestOptions =
            RequestOptions().skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL)

        Glide.with(inflater.context)
            .load(popData?.imgSrc)
            .apply(requestOptions)
            .into(target)

        ivBg.setOnClickListener {
            // Debounces the tap so rapid double taps do not open two web pages.
            if (FastClickUtil.isFastClick())
                return@setOnClickListener
            // With a null or empty link the tap does nothing and the dialog stays open.
            if (!TextUtils.isEmpty(popData?.goToUrl)) {
                val intent =
                    Intent(activity!!, WebViewActivity::class.java)
                // The jwt is appended unless the link is marked with innerLink == 0
                intent.putExtra(
                    "url", (popData?.goToUrl ?: "") +
                            if (popData != null && popData!!.innerLink == 0) "" else "&jwt=${
                                CacheUtil.getString(
                                    activity!!, "jwt"
                                )
                            }"
                )
                // The activity is started before dismiss, while the fragment's activity is still
                // attached.
                startActivity(intent)
                dismiss()
            }
        }
        return view
    }

    fun setPopData(popDialogData: PopDialogData) {
        popData = popDialogData
    }

    override fun setWidth(): Int {
        // Dialog width is 60% of the screen, e.g. 1080 px gives 1080 * 3 / 5 = 648 px.
        return getScreenWidth() * 3 / 5
    }

    fun setCancelCallback(callback: CheckboxCallback) {
        this.callback = callback
    }
}
