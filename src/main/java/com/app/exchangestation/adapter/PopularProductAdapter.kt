/*
 * Binds Product rows that show an image, two titles and a divider, and opens WebViewActivity on
 * the product link when a row is tapped. The image is made square on every bind, with each side
 * worked out from the screen width.
 */
package com.app.exchangestation.adapter

import android.content.Context
import android.content.Intent
import android.view.View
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
import com.hzy.utils.AppUtil
import com.hzy.utils.DensityUtil

class PopularProductAdapter(
        var context: Context,
        resLayout: Int,
        var data: List<Product>
) : BaseAdapter<Product>(context, resLayout, data) {


    override fun convert(holder: BaseHolder, position: Int) {
        val ivLogo = holder.itemView.findViewById<SquareImageView>(R.id.ivLogo)
        val layoutParams = ivLogo.layoutParams
        // Both sides get the same value: screen width minus 100dp, divided by four, minus 20dp. If
        // the screen is 1080 px and dp2px turns 100dp into 300 px and 20dp into 60 px, each side
        // is (1080 - 300) / 4 - 60 = 135 px, using integer division.
        layoutParams.width = (AppUtil.getScreenWidth(context) - DensityUtil.dp2px(context, 100)) / 4 - DensityUtil.dp2px(context, 20)
        layoutParams.height = (AppUtil.getScreenWidth(context) - DensityUtil.dp2px(context, 100)) / 4 - DensityUtil.dp2px(context, 20)
        // Assigning layoutParams back, rather than only changing them, makes the view lay itself
        // out again at the new size.
        holder.itemView.findViewById<SquareImageView>(R.id.ivLogo).layoutParams = layoutParams
        GlideHelper.loadImage(context, data[position].imgUrl, holder.itemView.findViewById<SquareImageView>(R.id.ivLogo))
        holder.itemView.findViewById<TextView>(R.id.tvFirstTitle).text = data[position].firstTitle
        holder.itemView.findViewById<TextView>(R.id.tvSecondTitle).text = data[position].secondTitle

        // The last row hides its divider, and every other row sets it visible again, since a
        // recycled holder may have had it hidden.
        holder.itemView.findViewById<View>(R.id.dividerLine).visibility = if (position == data.size - 1) View.GONE else View.VISIBLE

        holder.itemView.setOnClickListener {
            if (!FastClickUtil.isFastClick()) {
                StatisticsUtil.statistics(context, data[position].id)
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("url", data[position].goToUrl + (if (data[position].innerLink == 0) "" else "&jwt=${CacheUtil.getString(context, "jwt")}"))
                context.startActivity(intent)
            }
        }

    }
}
