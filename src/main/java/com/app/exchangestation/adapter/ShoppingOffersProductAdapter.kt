/*
 * Binds Product items into rows from item_shopping_product, showing the image and firstTitle, with
 * holder reuse through the view tag. Before each bind, setImageWidth resizes the image view to a
 * square derived from the screen width, so every cell gets the same size whatever image is loaded.
 */
package com.app.exchangestation.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.app.exchangestation.R
import com.app.exchangestation.model.Product
import com.app.exchangestation.util.GlideHelper
import com.hzy.utils.AppUtil
import com.hzy.utils.DensityUtil

class ShoppingOffersProductAdapter(var context: Context, var data: List<Product>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val viewHolder: ViewHolder?
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_shopping_product, parent, false)
            viewHolder = ViewHolder()
            viewHolder.ivLogo = convertView!!.findViewById(R.id.ivLogo)
            viewHolder.tvTitle = convertView.findViewById(R.id.tvTitle)
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder?
        }
        // Sizing runs on every bind, for fresh and recycled views alike, before the image load
        // starts.
        setImageWidth(viewHolder!!)
        val bean = data[position]
        GlideHelper.loadImage(context, bean.imgUrl, viewHolder.ivLogo!!)
        viewHolder.tvTitle!!.text = bean.firstTitle
        return convertView
    }

    private fun setImageWidth(viewHolder: ViewHolder) {
        viewHolder.ivLogo!!.layoutParams.let {
            // Takes 100dp off the screen width, splits the rest four ways, then subtracts 20dp; at
            // 1080px and 3x density that is (1080 - 300) / 4 - 60 = 135px.
            val width = (AppUtil.getScreenWidth(context) - DensityUtil.dp2px(context, 100)) / 4 - DensityUtil.dp2px(context, 20)
            it.width = width
            it.height = width
            // Reassigning the params makes the view request a new layout with the changed size.
            viewHolder.ivLogo!!.layoutParams = it
        }
    }

    override fun getItem(position: Int): Any = data[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = data.size

    class ViewHolder {
        var ivLogo: ImageView? = null
        var tvTitle: TextView? = null
    }
}
