/*
 * Shows one HomeData section's products in a grid. newInstance stores the section as JSON in the
 * fragment arguments, and onCreateView parses it back. A section whose homeTypeName equals "产品"
 * uses productList, and any other section uses popularProductList. The layout's RecyclerView is
 * hidden and its MyGridView is shown. Tapping an item sends a statistics call with the product id
 * and then opens WebViewActivity with the product's URL.
 */
package com.app.exchangestation.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.adapter.ShoppingOffersProductAdapter
import com.app.exchangestation.model.HomeData
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.StatisticsUtil
import com.app.exchangestation.widget.MyGridView

class ShoppingOffersFragment : Fragment() {

    companion object {
        /**
         * Stores the section as a JSON string under "content", so it is rebuilt from the arguments
         * rather than held as an object, and it stays available when the fragment is recreated.
         */
        fun newInstance(instance: HomeData): ShoppingOffersFragment {
            val fragment = ShoppingOffersFragment()
            val bundle = Bundle()
            bundle.putString("content", JSON.toJSONString(instance))
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_shopping_offers, container, false)
        val content = arguments?.getString("content")
        // With missing or empty arguments, the inflated layout is returned with no adapter set.
        if (!TextUtils.isEmpty(content)) {
            val data = JSON.parseObject<HomeData>(content,HomeData::class.java)
            val rv = layout.findViewById<RecyclerView>(R.id.rv)
            val gridView = layout.findViewById<MyGridView>(R.id.gridView)
            if (data is HomeData) {
                // The same list is captured by the click listener below, so positions map directly
                // to entries of this list.
                val productList =  if (data.homeTypeName == "产品") data.productList else  data.popularProductList
                gridView.visibility = View.VISIBLE
                rv.visibility = View.GONE
                gridView.adapter = ShoppingOffersProductAdapter(activity!!, productList)
                gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Taps that FastClickUtil reports as too fast are dropped before any
                        // statistics call or navigation.
                        if (FastClickUtil.isFastClick()) return
                        StatisticsUtil.statistics(activity!!, productList[position].id)
                        val intent = Intent(activity!!, WebViewActivity::class.java)
                        // For innerLink 0 the URL is passed unchanged; otherwise "&jwt=" plus the
                        // cached token is appended. For example, goToUrl "…?id=5" with innerLink 1
                        // becomes "…?id=5&jwt=<token>".
                        intent.putExtra("url", "${productList[position].goToUrl}${if (productList[position].innerLink == 0) "" else "&jwt=" + CacheUtil.getString(activity!!, "jwt")}")
                        startActivity(intent)
                    }
                }
            }
        }
        return layout
    }
}
