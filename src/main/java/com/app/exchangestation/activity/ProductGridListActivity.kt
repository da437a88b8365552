/*
 * Shows a titled grid of products passed in as a JSON array in the data extra, with an empty list
 * when that extra is absent or empty. Tapping an item records a statistics call for its id and
 * opens its goToUrl in WebViewActivity.
 */
package com.app.exchangestation.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.AdapterView

import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.adapter.ProductAdapter
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.Product
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.StatisticsUtil

import kotlinx.android.synthetic.main.activity_product_grid_list.*

class ProductGridListActivity : BaseActivity() {

    override fun initLayout(): Int {
        return R.layout.activity_product_grid_list
    }

    override fun initView(savedInstanceState: Bundle?) {
        val title = intent.getStringExtra("title")
        val data = intent.getStringExtra("data")
        val list = if (TextUtils.isEmpty(data)) {
            ArrayList<Product>()
        } else {
            JSON.parseArray(data, Product::class.java)
        }

        titleView.setTitleText(title ?: "")

        productGridView.adapter = ProductAdapter(this, list)
        // Taps are ignored while FastClickUtil.isFastClick returns true.
        productGridView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            if (!FastClickUtil.isFastClick()) {
                StatisticsUtil.statistics(this, list[position].id)
                var url = list[position].goToUrl
                // An innerLink of 0 leaves the url unchanged; any other value appends the cached
                // jwt with a leading &, so such a goToUrl must already carry a query part.
                if (list[position].innerLink == 0) {
                    url+=""
                } else {
                    url += "&jwt=" + CacheUtil.getString(this@ProductGridListActivity, "jwt")
                }
                startActivity(Intent(this@ProductGridListActivity, WebViewActivity::class.java).apply {
                    this.putExtra("url", url)
                })
            }
        }
    }
}
