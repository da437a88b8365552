/*
 * Lists Strategy entries in RecyclerView rows through the shared BaseAdapter, each with a
 * fixed-size square image, a title and a divider. The image view is resized on every bind with the
 * same screen-width formula as ShoppingOffersProductAdapter, the divider is hidden under the last
 * row, and a tap not flagged by FastClickUtil opens WebViewActivity on gotoUrl.
 */
package com.app.exchangestation.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.app.exchangestation.R
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.model.Strategy
import com.app.exchangestation.recyclerview.adapter.BaseAdapter
import com.app.exchangestation.recyclerview.holder.BaseHolder
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.GlideHelper
import com.app.exchangestation.widget.SquareImageView
import com.hzy.utils.AppUtil
import com.hzy.utils.DensityUtil

class StrategyAdapter(var context: Context, resLayout: Int, var data: List<Strategy>) : BaseAdapter<Strategy>(context, resLayout, data) {

    override fun convert(holder: BaseHolder, position: Int) {
        holder.itemView.findViewById<SquareImageView>(R.id.ivLogo).layoutParams.let {
            // Four columns from the width left after 100dp, less 20dp each: at 720px and 2x
            // density, (720 - 200) / 4 - 40 = 90px.
            val width = (AppUtil.getScreenWidth(context) - DensityUtil.dp2px(context, 100)) / 4 - DensityUtil.dp2px(context, 20)
            it.width = width
            it.height = width
            holder.itemView.findViewById<SquareImageView>(R.id.ivLogo).layoutParams = it
        }
        GlideHelper.loadImage(context, data[position].imgUrl, holder.itemView.findViewById<SquareImageView>(R.id.ivLogo))
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = data[position].title
        // Only the final row hides its divider; with one item, that single row has none.
        holder.itemView.findViewById<View>(R.id.dividerLine).visibility = if (position == data.size - 1) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener {
            if (!FastClickUtil.isFastClick()) {
                val intent = Intent(context, WebViewActivity::class.java)
                // innerLink of 0 passes gotoUrl unchanged; any other value appends "&jwt=" and the
                // cached "jwt" string.
                intent.putExtra("url", data[position].gotoUrl + (if (data[position].innerLink == 0) "" else "&jwt=${CacheUtil.getString(context, "jwt")}"))
                context.startActivity(intent)
            }
        }
    }
}
