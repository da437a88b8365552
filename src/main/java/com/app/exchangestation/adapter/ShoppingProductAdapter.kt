/*
 * Shows Product items in RecyclerView rows through the shared BaseAdapter, setting the title and
 * loading the image into a SquareImageView. Tapping a row, unless FastClickUtil reports a fast
 * click, records a statistics event with the product id and opens WebViewActivity on the product's
 * goToUrl.
 */
package com.app.exchangestation.adapter

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.app.exchangestation.R
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.model.Product
import com.app.exchangestation.recyclerview.adapter.BaseAdapter
import com.app.exchangestation.recyclerview.holder.BaseHolder
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.GlideHelper
import com.app.exchangestation.util.StatisticsUtil
import com.app.exchangestation.widget.SquareImageView

class ShoppingProductAdapter(var context: Context, resLayout: Int, var data: List<Product>) : BaseAdapter<Product>(context, resLayout, data) {

    override fun convert(holder: BaseHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = data[position].firstTitle
        GlideHelper.loadImage(context, data[position].imgUrl, holder.itemView.findViewById<SquareImageView>(R.id.ivLogo))
        // The listener reads data[position] with the position captured when this row was bound.
        holder.itemView.setOnClickListener {
            if (!FastClickUtil.isFastClick()) {
                StatisticsUtil.statistics(context, data[position].id)
                val intent = Intent(context, WebViewActivity::class.java)
                // When innerLink is 0 the URL is passed as is; any other value appends "&jwt="
                // plus the string cached under "jwt".
                intent.putExtra("url", data[position].goToUrl + (if (data[position].innerLink == 0) "" else "&jwt=${CacheUtil.getString(context, "jwt")}"))
                context.startActivity(intent)
            }
        }
    }
}
