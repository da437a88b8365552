/*
 * Builds a tabbed pager from a JSON list of HomeData passed in the intent under "data", with an
 * optional "title" extra shown in the title bar. The parsed list goes to ShoppingOffersAdapter,
 * which becomes the pager's adapter.
 */
package com.app.exchangestation.activity

import android.os.Bundle
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.adapter.ShoppingOffersAdapter
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.HomeData
import com.app.exchangestation.widget.MyViewPager
import com.app.exchangestation.widget.TitleView
import com.google.android.material.tabs.TabLayout
import com.jaeger.library.StatusBarUtil

class ShoppingOffersActivity : BaseActivity() {

    private var isRefresh = true

    override fun initLayout(): Int {
        StatusBarUtil.setLightMode(this)
        return R.layout.activity_shopping_offers
    }

    override fun initView(savedInstanceState: Bundle?) {
        val data = intent.getStringExtra("data")
        val title = intent.getStringExtra("title")
        // The title bar keeps its layout text when the extra is absent.
        title?.let {
            findViewById<TitleView>(R.id.titleView).setTitleText(it)
        }
        val homeDataList = JSON.parseArray(data, HomeData::class.java)
        val adapter = ShoppingOffersAdapter(supportFragmentManager, homeDataList)
        findViewById<MyViewPager>(R.id.viewPager).adapter = adapter
        if (isRefresh) adapter.updateFragment()
        // Binding comes after the adapter is set, so TabLayout can build its tabs from the
        // adapter's pages.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<MyViewPager>(R.id.viewPager))
    }

}
