/*
 * Binds Strategy items to rows that show a logo through GlideHelper and a title, and opens
 * WebViewActivity on tap. Only position 0 gets view type 1, which viewHolder inflates with a
 * separate first-item layout. convert fills either layout the same way and attaches the click
 * handler.
 */
package com.app.exchangestation.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import com.app.exchangestation.R
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.model.Strategy
import com.app.exchangestation.recyclerview.adapter.BaseAdapter2
import com.app.exchangestation.recyclerview.holder.BaseHolder
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.GlideHelper

class StrategyAdapter2(var context: Context, var data: MutableList<Strategy>) :
    BaseAdapter2<Strategy>(context, data) {

    override fun convert(holder: BaseHolder, position: Int) {
        GlideHelper.loadImage(context, data[position].imgUrl, holder.itemView.findViewById(R.id.ivLogo))
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = data[position].title

        holder.itemView.setOnClickListener {
            if (!FastClickUtil.isFastClick()) {
                val intent = Intent(context, WebViewActivity::class.java)
                // When innerLink is 0, gotoUrl is sent unchanged. Any other value appends the jwt
                // cached by CacheUtil as a further query parameter, so gotoUrl "page?id=5" with
                // jwt "abc" becomes "page?id=5&jwt=abc".
                intent.putExtra(
                    "url", data[position].gotoUrl + if(data[position].innerLink == 0) "" else "&jwt=${CacheUtil.getString(context, "jwt")}"
                )
                context.startActivity(intent)
            }
        }
    }

    override fun viewHolder(parent: ViewGroup, viewType: Int): BaseHolder =
        BaseHolder(
            LayoutInflater.from(context).inflate(if(viewType == 1) R.layout.item_first_strategy2 else R.layout.item_strategy2, parent, false)
        )

    /**
     * Returns 1 for position 0 and 2 for every later position; viewHolder checks only for 1.
     */
    override fun itemViewType(position: Int): Int {
        return if(position == 0) {
            1
        }else{
            2
        }
    }

}
