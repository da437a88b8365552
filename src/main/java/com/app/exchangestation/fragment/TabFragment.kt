/*
 * Builds one home tab from a HomeData object that travels as a JSON string in the fragment
 * arguments. newInstance serializes the data with fastjson under the "content" key, and
 * onCreateView parses it back and fills three sections: a product grid capped at 8 items, and
 * popular-product and strategy lists capped at 3 each. A section is hidden when its list is empty.
 * Its "more" link opens a list activity with the full, uncapped list serialized again as JSON.
 * Tapping a grid item records a statistics call and opens the product URL in WebViewActivity, and
 * every click first passes the FastClickUtil.isFastClick check.
 */
package com.app.exchangestation.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.activity.ProductGridListActivity
import com.app.exchangestation.activity.ProductListActivity
import com.app.exchangestation.activity.StrategyListActivity
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.adapter.PopularProductAdapter
import com.app.exchangestation.adapter.ProductAdapter
import com.app.exchangestation.adapter.StrategyAdapter
import com.app.exchangestation.model.HomeData
import com.app.exchangestation.model.Product
import com.app.exchangestation.model.Strategy
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.StatisticsUtil
import com.app.exchangestation.widget.MyGridView

class TabFragment : Fragment() {

    companion object {
        /**
         * The framework keeps fragment arguments when it recreates a fragment, so the data is
         * stored there and read back in onCreateView rather than held in a field.
         */
        fun newInstance(instance: HomeData): TabFragment {
            val fragment = TabFragment()
            val bundle = Bundle()
            bundle.putString("content", JSON.toJSONString(instance))
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tab, container, false)
        val content = arguments?.getString("content")
        // When content is null or empty, nothing is parsed or bound, and the inflated layout is
        // returned with every section in its layout-default state.
        if (!TextUtils.isEmpty(content)) {
            val data = JSON.parseObject(content, HomeData::class.java)
            val productGridView = view.findViewById<MyGridView>(R.id.productGridView)
            val popularProductRecyclerView =
                view.findViewById<RecyclerView>(R.id.popularProductRecyclerView)
            val strategyRecyclerView = view.findViewById<RecyclerView>(R.id.strategyRecyclerView)
            val llProduct = view.findViewById<LinearLayout>(R.id.llProduct)
            val llPopularProduct = view.findViewById<LinearLayout>(R.id.llPopularProduct)
            val llStrategy = view.findViewById<LinearLayout>(R.id.llStrategy)
            val tvProductMore = view.findViewById<TextView>(R.id.tvProductMore)
            val tvPopularProductMore = view.findViewById<TextView>(R.id.tvPopularProductMore)
            val tvStrategyMore = view.findViewById<TextView>(R.id.tvStrategyMore)
            // The is check is also false for a null parse result, so no section is filled if
            // fastjson returns null.
            if (data is HomeData) {
                val productList = data.productList
                llProduct.visibility =
                        if (productList.isEmpty()) View.GONE else View.VISIBLE
                val subProductList = ArrayList<Product>()
                // Only the first 8 products reach the grid. With 12 products the grid shows 8,
                // while the "more" link still passes all 12. addAll copies the elements into a
                // list of their own.
                if (productList.size > 8) {
                    subProductList.addAll(productList.subList(0, 8))
                } else {
                    subProductList.addAll(productList)
                }
                productGridView.adapter = ProductAdapter(activity!!, subProductList)
                // position indexes subProductList, the same list given to ProductAdapter, so it
                // always matches the tapped cell.
                productGridView.setOnItemClickListener { parent, view, position, id ->
                    if (!FastClickUtil.isFastClick()) {
                        StatisticsUtil.statistics(activity!!, subProductList[position].id)
                        val intent = Intent(activity!!, WebViewActivity::class.java)
                        // When innerLink is 0, goToUrl is used unchanged. For any other value,
                        // "&jwt=" plus the cached "jwt" string is appended straight after goToUrl.
                        // The separator is always "&", so it joins onto whatever query goToUrl
                        // already carries.
                        intent.putExtra(
                            "url", "${subProductList[position].goToUrl}${
                                if (subProductList[position].innerLink == 0) {
                                    ""
                                } else {
                                    "&jwt=${CacheUtil.getString(activity!!, "jwt")}"
                                }
                            }"
                        )
                        startActivity(intent)
                    }
                }
                tvProductMore.setOnClickListener {
                    if (!FastClickUtil.isFastClick()) {
                        val intent = Intent(activity!!, ProductGridListActivity::class.java)
                        intent.putExtra("title", getString(R.string.product))
                        // The full productList is sent here, not the 8-item slice shown in the
                        // grid.
                        intent.putExtra("data", JSON.toJSONString(productList))
                        startActivity(intent)
                    }
                }
                val popularProductList = data.popularProductList
                llPopularProduct.visibility =
                        if (popularProductList.isEmpty()) View.GONE else View.VISIBLE
                val subPopularProductList = ArrayList<Product>()
                // The list is capped at 3 entries. With 5 popular products, 3 are shown and the
                // "more" link carries all 5.
                if (popularProductList.size > 3) {
                    subPopularProductList.addAll(popularProductList.subList(0, 3))
                } else {
                    subPopularProductList.addAll(popularProductList)
                }
                // This is a vertical, non-reversed list, and the strategy section below uses the
                // same setup.
                popularProductRecyclerView.layoutManager = LinearLayoutManager(
                    activity,
                    RecyclerView.VERTICAL, false
                )
                popularProductRecyclerView.itemAnimator = DefaultItemAnimator()
                val popularProductAdapter =
                    PopularProductAdapter(activity!!, R.layout.item_popular_product, subPopularProductList)
                popularProductRecyclerView.adapter = popularProductAdapter
                tvPopularProductMore.setOnClickListener {
                    if (!FastClickUtil.isFastClick()) {
                        val intent = Intent(activity!!, ProductListActivity::class.java)
                        intent.putExtra("title", getString(R.string.popular_product))
                        // The complete popularProductList is sent, so the list activity can show
                        // more rows than the 3 shown here.
                        intent.putExtra("data", JSON.toJSONString(popularProductList))
                        startActivity(intent)
                    }
                }

                // Strategies are taken from the articleList field of HomeData.
                val strategyList = data.articleList
                llStrategy.visibility =
                        if (strategyList.isEmpty()) View.GONE else View.VISIBLE
                val subStrategyList = ArrayList<Strategy>()
                // As with popular products, at most 3 strategies are shown here. For example, 4
                // articles display 3.
                if (strategyList.size > 3) {
                    subStrategyList.addAll(strategyList.subList(0, 3))
                } else {
                    subStrategyList.addAll(strategyList)
                }
                strategyRecyclerView.layoutManager = LinearLayoutManager(
                    activity,
                    RecyclerView.VERTICAL, false
                )
                strategyRecyclerView.itemAnimator = DefaultItemAnimator()
                val strategyAdapter = StrategyAdapter(activity!!, R.layout.item_strategy, subStrategyList)
                strategyRecyclerView.adapter = strategyAdapter
                tvStrategyMore.setOnClickListener {
                    if (!FastClickUtil.isFastClick()) {
                        val intent = Intent(activity!!, StrategyListActivity::class.java)
                        intent.putExtra("title", getString(R.string.strategy))
                        // This passes every strategy, not just the shown slice.
                        intent.putExtra("data", JSON.toJSONString(strategyList))
                        startActivity(intent)
                    }
                }
            }


        }
        // The view is returned on every path, including when the arguments hold no content.
        return view
    }
}
