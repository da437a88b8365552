/*
 * Binds Product items to popular-product cells that show a logo resized from the screen width,
 * plus two title lines. Tapping a cell, unless FastClickUtil judges it too quick, first reports
 * the product id through StatisticsUtil and then opens WebViewActivity. Each product's goToUrl is
 * passed as the page address, with the cached jwt appended when innerLink is not 0.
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

/**
 * 热门界面-热门产品适配器
 */
class HotListPopularProductAdapter(context: Context, resLayout: Int, data: List<Product>) :
    BaseAdapter<Product>(context, resLayout, data) {

    /**
     * Copies of the constructor arguments that convert uses for sizing, text and click targets.
     */
    var context: Context = context
    var data: List<Product> = data

    override fun convert(holder: BaseHolder, position: Int) {
        val layoutParams = holder.itemView.findViewById<SquareImageView>(R.id.ivLogo).layoutParams
        // Splits the screen width, less 100dp, into four columns and takes 20dp off each. For
        // example, a 1080 px screen at 3x density gives (1080 − 300) / 4 − 60 = 135 px.
        layoutParams.width =
            ((AppUtil.getScreenWidth(context) - DensityUtil.dp2px(context, 100)) / 4) -  DensityUtil.dp2px(context, 20)
        // Same formula as the width, so the logo is always laid out square.
        layoutParams.height =
            ((AppUtil.getScreenWidth(context) - DensityUtil.dp2px(context, 100)) / 4) - DensityUtil.dp2px(context, 20)

        holder.itemView.findViewById<SquareImageView>(R.id.ivLogo)
            .apply {
                // Assigning the params back through the setter makes the view request a new
                // layout, so the new size takes effect.
                this.layoutParams = layoutParams
            }
        GlideHelper.loadImage(context, data[position].imgUrl, holder.itemView.findViewById<SquareImageView>(R.id.ivLogo))
        holder.itemView.findViewById<TextView>(R.id.tvFirstTitle).text = data[position].firstTitle
        holder.itemView.findViewById<TextView>(R.id.tvSecondTitle).text = data[position].secondTitle

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!FastClickUtil.isFastClick()) {
                    // The statistics call runs before navigation, so it is reported even if
                    // starting the page fails.
                    StatisticsUtil.statistics(context, data[position].id)
                    context.startActivity(Intent(context, WebViewActivity::class.java).apply {
                        // Uses the same rule as the hot list: "&jwt=" plus the cached value is
                        // added only when innerLink is non-zero; innerLink 0 passes goToUrl as it
                        // is.
                        putExtra(
                            "url", "${this@HotListPopularProductAdapter.data[position].goToUrl}" +
                                    when (this@HotListPopularProductAdapter.data[position].innerLink) {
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
