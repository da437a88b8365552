/*
 * Shows a titled vertical list of products passed in as a JSON array in the data extra, with an
 * empty list when that extra is absent or empty. A missing title becomes an empty string, and
 * PopularProductAdapter binds each row with the item_popular_product layout.
 */
package com.app.exchangestation.activity

import android.os.Bundle
import android.text.TextUtils

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.adapter.PopularProductAdapter
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.Product

import kotlinx.android.synthetic.main.activity_product_list.*

class ProductListActivity : BaseActivity() {

    override fun initLayout(): Int {
        return R.layout.activity_product_list
    }

    override fun initView(savedInstanceState: Bundle?) {
        val title = intent.getStringExtra("title")
        val data = intent.getStringExtra("data")
        val list = if (TextUtils.isEmpty(data)) {
            ArrayList<Product>()
        } else {
            JSON.parseArray(data, Product::class.java)
        }

        titleView.setTitleText(title?:"")

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = PopularProductAdapter(this, R.layout.item_popular_product, list)
    }
}
