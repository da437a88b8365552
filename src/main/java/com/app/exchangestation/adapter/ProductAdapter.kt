/*
 * Binds a list of Product items into ListView-style rows built from item_product, reusing recycled
 * row views through a holder stored in the view's tag. getView inflates only when no recycled view
 * arrives, then loads the product image through GlideHelper and sets both titles. getItem,
 * getItemId and getCount all read the same data list, so ids are just row positions.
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

class ProductAdapter(var context: Context, var data: List<Product>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // On the recycled path the holder comes back from the tag, which was set when this view
        // was first inflated below.
        val viewHolder: ViewHolder?
        var convertView = convertView
        if (convertView == null) {
            // Passing parent with attachToRoot false lets the row take its layout params from the
            // list without being added to it here.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_product, parent, false)
            viewHolder = ViewHolder()
            viewHolder.ivLogo = convertView!!.findViewById(R.id.ivLogo)
            viewHolder.tvFirstTitle = convertView.findViewById(R.id.tvFirstTitle)
            viewHolder.tvSecondTitle = convertView.findViewById(R.id.tvSecondTitle)
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder?
        }
        val bean = data[position]
        GlideHelper.loadImage(context, bean.imgUrl, viewHolder!!.ivLogo!!)
        viewHolder.tvFirstTitle!!.text = bean.firstTitle
        viewHolder.tvSecondTitle!!.text = bean.secondTitle
        return convertView
    }

    override fun getItem(position: Int): Any = data[position]

    /**
     * Position doubles as id, so an item's id changes when data is reordered.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = data.size

    class ViewHolder {
        var ivLogo: ImageView? = null
        var tvFirstTitle: TextView? = null
        var tvSecondTitle: TextView? = null
    }
}
