/*
 * Fills RecyclerView rows for a list of ScoreRecord entries through the shared BaseAdapter, whose
 * convert callback is given each holder and position. Each row shows the record's detail and time,
 * a signed score whose colour depends on its sign, and an icon chosen from the record's numeric
 * type by parseType.
 */
package com.app.exchangestation.adapter

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.app.exchangestation.R
import com.app.exchangestation.model.ScoreRecord
import com.app.exchangestation.recyclerview.adapter.BaseAdapter
import com.app.exchangestation.recyclerview.holder.BaseHolder
import com.app.exchangestation.util.GlideHelper

class ScoreRecordAdapter(val context: Context, resLayout: Int, val data: List<ScoreRecord>) : BaseAdapter<ScoreRecord>(context, resLayout, data) {

    override fun convert(holder: BaseHolder, position: Int) {
        val bean = data[position]
        holder.itemView.findViewById<TextView>(R.id.tvDetail).text = bean.detail
        // Zero and positive scores get a leading plus: 5 shows as "+5" followed by the suffix, 0
        // as "+0", and -3 as "-3" since the minus comes from the number itself.
        holder.itemView.findViewById<TextView>(R.id.tvScore).text = "${if (bean.score >= 0) "+" else ""}${bean.score}积分"
        // The same sign test picks the colour, so zero shares the positive colour.
        holder.itemView.findViewById<TextView>(R.id.tvScore).setTextColor(if (bean.score >= 0) {
            ContextCompat.getColor(context, R.color.color_f0c9a2)
        } else {
            ContextCompat.getColor(context, R.color.color_ff4625)
        })
        holder.itemView.findViewById<TextView>(R.id.tvTime).text = bean.time
        GlideHelper.loadImage(context, parseType(bean.type), holder.itemView.findViewById<ImageView>(R.id.ivType))
    }

    /**
     * Codes 10 and 11 share one icon; any code not listed falls back to ic_other.
     */
    private fun parseType(type: Int): Int {
        return when (type) {
            10, 11 -> R.mipmap.ic_daily_sign
            30 -> R.mipmap.ic_exchange_items
            50 -> R.mipmap.ic_invite_friend
            60 -> R.mipmap.ic_game
            80 -> R.mipmap.ic_vip_rights_and_interests
            else -> R.mipmap.ic_other
        }
    }
}
