/*
 * Binds Product rows in a RecyclerView-based list, showing an image from imgUrl and three title
 * texts. The row has two click targets that both open WebViewActivity on the product's link. The
 * row layout comes from resLayout, which is handed to the shared BaseAdapter, and convert fills
 * each row by its position.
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

class LowLoanProductAdapter(
        var context: Context,
        resLayout: Int,
        var data: List<Product>
) : BaseAdapter<Product>(context, resLayout, data) {


    override fun convert(holder: BaseHolder, position: Int) {
        GlideHelper.loadImage(context, data[position].imgUrl, holder.itemView.findViewById<SquareImageView>(R.id.ivLogo))
        holder.itemView.findViewById<TextView>(R.id.tvFirstTitle).text = data[position].firstTitle
        holder.itemView.findViewById<TextView>(R.id.tvSecondTitle).text = data[position].secondTitle
        holder.itemView.findViewById<TextView>(R.id.tvThirdTitle).text = data[position].thirdTitle

        // The tvCommit button and the whole row get the same handler. Its body runs only when
        // FastClickUtil.isFastClick() returns false, and it records the product id through
        // StatisticsUtil before navigating.
        holder.itemView.findViewById<TextView>(R.id.tvCommit).setOnClickListener {
            if (!FastClickUtil.isFastClick()) {
                StatisticsUtil.statistics(context, data[position].id)
                val intent = Intent(context, WebViewActivity::class.java)
                // With innerLink 0, goToUrl is passed unchanged; any other value appends &jwt= and
                // the string cached under the key jwt, so a goToUrl ending in ?id=5 becomes
                // ?id=5&jwt= followed by that value.
                intent.putExtra("url", data[position].goToUrl + (if (data[position].innerLink == 0) "" else "&jwt=${CacheUtil.getString(context, "jwt")}"))
                context.startActivity(intent)
            }
        }

        // A tap anywhere on the row follows the same path as a tap on tvCommit.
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
