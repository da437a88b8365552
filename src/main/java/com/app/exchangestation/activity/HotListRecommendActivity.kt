/*
 * Shows a tabbed pager of home data passed through the intent as a JSON array string under "data",
 * with an optional "title" extra for the title view. The parsed list feeds
 * HotListRecommendAdapter. The adapter is set on the pager before the tab layout is bound to it,
 * so the tabs take their titles from that adapter.
 */
package com.app.exchangestation.activity

import android.os.Bundle
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.adapter.HotListRecommendAdapter
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.HomeData
import com.app.exchangestation.widget.MyViewPager
import com.app.exchangestation.widget.TitleView
import com.google.android.material.tabs.TabLayout
import com.jaeger.library.StatusBarUtil

class HotListRecommendActivity : BaseActivity() {

    /**
     * This flag is never cleared here, so initView calls updateFragment on the adapter every time
     * it runs.
     */
    private var isRefresh = true

    override fun initLayout(): Int {
        StatusBarUtil.setLightMode(this)
        return R.layout.activity_hot_list_recommend
    }

    override fun initView(savedInstanceState: Bundle?) {
        val data = intent.getStringExtra("data")
        val title = intent.getStringExtra("title")
        title?.let {
            findViewById<TitleView>(R.id.titleView).setTitleText(it)
        }

        val homeData = JSON.parseArray(data, HomeData::class.java)
        val adapter = HotListRecommendAdapter(supportFragmentManager, homeData)
        val viewPager = findViewById<MyViewPager>(R.id.viewPager)
        viewPager.adapter = adapter
        if (isRefresh) {
            adapter.updateFragment()
        }
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.setupWithViewPager(findViewById(R.id.viewPager))
    }
}
