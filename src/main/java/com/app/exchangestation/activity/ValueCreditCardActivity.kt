/*
 * Turns a JSON array of HomeData from the "data" extra into ViewPager pages through
 * ValueCreditCardAdapter and links a tab strip to them. The "title" extra is shown in the title
 * bar.
 */
package com.app.exchangestation.activity

import android.os.Bundle
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.adapter.ValueCreditCardAdapter
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.HomeData
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_value_credit_card.*

class ValueCreditCardActivity : BaseActivity() {
    // Starts true and is never changed in this class, so updateFragment runs on each initView.
    private var isRefresh=true
    override fun initLayout(): Int {
        StatusBarUtil.setLightMode(this)
        return R.layout.activity_value_credit_card
    }
    override fun initView(savedInstanceState: Bundle?) {
        val data = intent.getStringExtra("data")
        // The title extra is required; without it the non-null assertion throws.
        val title = intent.getStringExtra("title")!!
        titleView.setTitleText(title)
        val homeDataList = JSON.parseArray(data, HomeData::class.java)
        val valueCreditCardAdapter =
            ValueCreditCardAdapter(supportFragmentManager, homeDataList)
        viewPager.adapter = valueCreditCardAdapter

        if (isRefresh) {
            valueCreditCardAdapter.updateFragment()
        }
        // Linked after the adapter is set, so the tabs are built from the adapter's pages.
        tabLayout.setupWithViewPager(viewPager)
    }
}
