/*
 * Feeds a list widget with one row per Product, showing the image from imgUrl and the first and
 * second titles. getCount and getItem read straight from data, and getView inflates a new row only
 * when no recycled one is passed in, keeping its child views in a ViewHolder on the row's tag.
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

class InsuranceProtectionProductAdapter(
        var context: Context,
        var data: List<Product>
) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View?
        val holder: ViewHolder
        // A null convertView means there is no row to reuse, so one is inflated with attachToRoot
        // false, because the list attaches it itself.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_insurance_protection_product, parent, false)
            holder = ViewHolder()
            holder.ivLogo = view!!.findViewById(R.id.ivLogo)
            holder.tvFirstTitle = view.findViewById(R.id.tvFirstTitle)
            holder.tvSecondTitle = view.findViewById(R.id.tvSecondTitle)
            view.tag = holder
        } else {
            view = convertView
            // A recycled row already carries the ViewHolder set at inflation, so the findViewById
            // lookups are skipped.
            holder = view.tag as ViewHolder
        }
        // Every field is rebound on each call, because a recycled row still shows the previous
        // product.
        GlideHelper.loadImage(context, data[position].imgUrl, holder.ivLogo!!)
        holder.tvFirstTitle!!.text = data[position].firstTitle
        holder.tvSecondTitle!!.text = data[position].secondTitle
        return view
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }


    class ViewHolder {
        var ivLogo: ImageView? = null
        var tvFirstTitle: TextView? = null
        var tvSecondTitle: TextView? = null
    }

}
