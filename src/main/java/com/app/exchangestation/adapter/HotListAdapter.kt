/*
 * Binds a list of Product items to rows that show only each product's logo, loaded from imgUrl.
 * Tapping a row opens WebViewActivity with the product's goToUrl; for products whose innerLink is
 * not 0, the cached "jwt" value is appended as a query parameter. FastClickUtil stops rapid
 * repeated taps from opening more than one page.
 */
package com.app.exchangestation.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.app.exchangestation.R
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.model.Product
import com.app.exchangestation.recyclerview.adapter.BaseAdapter
import com.app.exchangestation.recyclerview.holder.BaseHolder
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.GlideHelper

/**
 * 热门界面适配器
 */
class HotListAdapter(context: Context, resLayout: Int, data: List<Product>) :
    BaseAdapter<Product>(context, resLayout, data) {

    /**
     * Kept alongside the base class's copy; convert reads images and click targets from this
     * field.
     */
    var context: Context = context
    var data: List<Product> = data

    override fun convert(holder: BaseHolder, position: Int) {
        GlideHelper.loadImage(context, data[position].imgUrl, holder.itemView.findViewById<ImageView>(R.id.ivLogo))

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A tap that FastClickUtil judges too soon after the last one is ignored.
                if (!FastClickUtil.isFastClick()) {
                    context.startActivity(Intent(context, WebViewActivity::class.java).apply {
                        putExtra(
                            "url", "${this@HotListAdapter.data[position].goToUrl}" +
                                    when (this@HotListAdapter.data[position].innerLink) {
                                        0 -> ""
                                        else -> "&jwt=${CacheUtil.getString(context,"jwt")}"
                                    }
                        )
                    })
                }
            }
        })
    }
}
