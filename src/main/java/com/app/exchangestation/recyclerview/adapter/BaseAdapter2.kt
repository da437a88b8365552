package com.app.exchangestation.recyclerview.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.exchangestation.recyclerview.holder.BaseHolder

/**
 * 多布局的列表适配器，子类给出viewHolder和itemViewType
 */
abstract class BaseAdapter2<T>(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val mList: MutableList<T>
) : RecyclerView.Adapter<BaseHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder =
        viewHolder(parent, viewType)

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        convert(holder, position)
    }

    override fun getItemViewType(position: Int): Int = itemViewType(position)

    override fun getItemCount(): Int = mList.size

    abstract fun convert(holder: BaseHolder, position: Int)

    abstract fun viewHolder(parent: ViewGroup, viewType: Int): BaseHolder

    abstract fun itemViewType(position: Int): Int
}
