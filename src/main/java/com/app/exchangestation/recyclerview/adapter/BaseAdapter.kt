package com.app.exchangestation.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.exchangestation.recyclerview.holder.BaseHolder

/**
 * 单一布局的列表适配器，子类在convert中绑定数据
 */
abstract class BaseAdapter<T>(
    private val mContext: Context,
    private val mResLayout: Int,
    private val mList: List<T>
) : RecyclerView.Adapter<BaseHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        return BaseHolder(LayoutInflater.from(mContext).inflate(mResLayout, parent, false))
    }

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        convert(holder, position)
    }

    override fun getItemCount(): Int = mList.size

    abstract fun convert(holder: BaseHolder, position: Int)
}
