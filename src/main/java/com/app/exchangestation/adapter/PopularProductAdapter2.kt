/*
 * Binds Product rows that show only an image from imgUrl, and a tap on a row opens WebViewActivity
 * on that product's link.
 */
package com.app.exchangestation.adapter

import android.content.Context
import android.content.Intent
import android.widget.ImageView

import com.app.exchangestation.R
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.model.Product
import com.app.exchangestation.recyclerview.adapter.BaseAdapter
import com.app.exchangestation.recyclerview.holder.BaseHolder
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.GlideHelper
import com.app.exchangestation.util.StatisticsUtil

class PopularProductAdapter2(
        var context: Context,
        resLayout: Int,
        var data: List<Product>
) : BaseAdapter<Product>(context, resLayout, data) {


    override fun convert(holder: BaseHolder, position: Int) {
        GlideHelper.loadImage(context, data[position].imgUrl, holder.itemView.findViewById<ImageView>(R.id.ivLogo))
        holder.itemView.setOnClickListener {
            // The body runs only when FastClickUtil.isFastClick() returns false, and the product
            // id goes to StatisticsUtil before the page opens.
            if (!FastClickUtil.isFastClick()) {
                StatisticsUtil.statistics(context, data[position].id)
                val intent = Intent(context, WebViewActivity::class.java)
                // An innerLink of 0 keeps goToUrl as it is; any other value appends &jwt= and the
                // string cached under the key jwt.
                intent.putExtra("url", data[position].goToUrl + (if (data[position].innerLink == 0) "" else "&jwt=${CacheUtil.getString(context, "jwt")}"))
                context.startActivity(intent)
            }
        }
    }
}
