/*
 * Shows a tabbed pager built from a JSON array of HomeData passed in the "data" extra, with its
 * title taken from the "title" extra. The list goes to LowLoanAdapter, and the TabLayout is then
 * linked to the pager.
 */
package com.app.exchangestation.activity

import android.os.Bundle

import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.adapter.LowLoanAdapter
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.HomeData
import com.app.exchangestation.widget.MyViewPager
import com.app.exchangestation.widget.TitleView
import com.google.android.material.tabs.TabLayout
import com.jaeger.library.StatusBarUtil

/**
 * 额度分类，额度页面
 */
class LowLoanActivity : BaseActivity() {

    /**
     * Decides whether initView asks the adapter to update its fragments; it starts as true.
     */
    private var isRefresh = true

    override fun initLayout(): Int {
        // The light status bar is set here, before the layout id is returned.
        StatusBarUtil.setLightMode(this)
        return R.layout.activity_low_loan
    }

    override fun initView(savedInstanceState: Bundle?) {
        val data = intent.getStringExtra("data")
        val title = intent.getStringExtra("title")
        findViewById<TitleView>(R.id.titleView).setTitleText(title!!)
        // The "data" extra is parsed as a JSON array into a list of HomeData, and the whole list
        // is handed to the adapter.
        val homeDataList = JSON.parseArray(data, HomeData::class.java)
        val lowLoanAdapter = LowLoanAdapter(supportFragmentManager, homeDataList)
        findViewById<MyViewPager>(R.id.viewPager).adapter = lowLoanAdapter
        if (isRefresh) {
            lowLoanAdapter.updateFragment()
        }
        // The TabLayout is linked after the adapter is set, so its tabs come from that adapter.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<MyViewPager>(R.id.viewPager))
    }
}
