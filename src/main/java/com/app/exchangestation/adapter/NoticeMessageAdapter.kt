/*
 * Fills each notice row in a RecyclerView-based list with the NoticeMessage's title, content and
 * createTime, taking the row layout from resLayout, and sets no click handling.
 */
package com.app.exchangestation.adapter

import android.content.Context
import android.widget.TextView

import com.app.exchangestation.R
import com.app.exchangestation.model.NoticeMessage
import com.app.exchangestation.recyclerview.adapter.BaseAdapter
import com.app.exchangestation.recyclerview.holder.BaseHolder

class NoticeMessageAdapter(
        val context: Context,
        resLayout: Int,
        var data: List<NoticeMessage>
) : BaseAdapter<NoticeMessage>(context, resLayout, data) {

    override fun convert(holder: BaseHolder, position: Int) {
        val bean = data[position]
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = bean.title
        holder.itemView.findViewById<TextView>(R.id.tvContent).text = bean.content
        // createTime is shown as given, with no formatting.
        holder.itemView.findViewById<TextView>(R.id.tvTime).text = bean.createTime
    }

}
