/*
 * Shows a titled vertical list of Strategy items that arrive as a JSON array string in the "data"
 * extra. The title comes from the "title" extra, and the rows are drawn by StrategyAdapter with
 * the item_strategy layout.
 */
package com.app.exchangestation.activity

import android.os.Bundle
import android.text.TextUtils
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.adapter.StrategyAdapter
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.Strategy
import kotlinx.android.synthetic.main.activity_article_list.*

class StrategyListActivity : BaseActivity() {

    override fun initView(savedInstanceState: Bundle?) {
        val title = intent.getStringExtra("title")
        val data = intent.getStringExtra("data")
        // A missing or empty "data" extra gives an empty list instead of being parsed.
        val list = if (TextUtils.isEmpty(data)) {
            mutableListOf<Strategy>()
        } else {
            JSON.parseArray(data, Strategy::class.java)
        }

        // A missing title is shown as an empty string.
        titleView.setTitleText(title ?: "")
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = StrategyAdapter(this, R.layout.item_strategy, list)
    }

    override fun initLayout(): Int {
        // Uses the article list layout, which supplies titleView and recyclerView.
        return R.layout.activity_article_list
    }

}
