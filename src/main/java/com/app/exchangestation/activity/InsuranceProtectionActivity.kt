/*
 * Builds an intent-driven tabbed pager like the hot list screen, but first drops home data entries
 * that have nothing to show. The filtered list goes to InsuranceProtectionAdapter, the pager gets
 * that adapter, and the tab layout is bound last.
 */
package com.app.exchangestation.activity

import android.os.Bundle
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.adapter.InsuranceProtectionAdapter
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.HomeData
import com.app.exchangestation.widget.MyViewPager
import com.app.exchangestation.widget.TitleView
import com.google.android.material.tabs.TabLayout
import com.jaeger.library.StatusBarUtil

class InsuranceProtectionActivity : BaseActivity() {
    private var isRefresh = true

    override fun initLayout(): Int {
        StatusBarUtil.setLightMode(this)
        return R.layout.activity_insurance_protection
    }

    override fun initView(savedInstanceState: Bundle?) {
        val data = intent.getStringExtra("data")
        val title = intent.getStringExtra("title")
        title?.let {
            findViewById<TitleView>(R.id.titleView).setTitleText(it)
        }

        val homeData = JSON.parseArray(data, HomeData::class.java)
        val newHomeData = ArrayList<HomeData>()
        // Entries typed 产品 are kept only with a non-empty productList, and every other type needs
        // a non-empty popularProductList. For example, a 产品 entry with three products and no
        // popular ones is kept, while a non-产品 entry in the same state is dropped.
        for (item in homeData) {
            if (item.homeTypeName == "产品") {
                if (item.productList.isNotEmpty()) {
                    newHomeData.add(item)
                }
            } else {
                if (item.popularProductList.isNotEmpty()) {
                    newHomeData.add(item)
                }
            }
        }
        val adapter = InsuranceProtectionAdapter(supportFragmentManager, newHomeData)
        val viewPager = findViewById<MyViewPager>(R.id.viewPager)
        viewPager.adapter = adapter
        if (isRefresh) {
            adapter.updateFragment()
        }
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.setupWithViewPager(findViewById(R.id.viewPager))
    }
}
