/*
 * Shows one HomeData section's articles as a vertical list. newInstance stores the section as JSON
 * under "content" in the arguments, and onCreateView parses it back. The list then gets a
 * LinearLayoutManager, a DefaultItemAnimator and a StrategyAdapter2 built from the section's
 * articles. Missing or empty arguments leave the list with no adapter.
 */
package com.app.exchangestation.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.adapter.StrategyAdapter2
import com.app.exchangestation.model.HomeData

class Tab2Fragment : Fragment() {

    companion object {
        fun newInstance(instance: HomeData): Tab2Fragment {
            val fragment = Tab2Fragment()
            val bundle = Bundle()
            // Passing the section as a JSON string in the arguments lets the fragment rebuild its
            // list when it is recreated.
            bundle.putString("content", JSON.toJSONString(instance))
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_tab2, container, false)
        val content = arguments?.getString("content")
        if (!TextUtils.isEmpty(content)) {
            val data = JSON.parseObject<HomeData>(content,HomeData::class.java)
            val rv = layout.findViewById<RecyclerView>(R.id.rv)
            if (data is HomeData) {
                val articleList = data.articleList
                rv.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                rv.itemAnimator = DefaultItemAnimator()
                // toMutableList copies articleList, so changes the adapter makes to its list do
                // not touch data.
                rv.adapter = StrategyAdapter2(activity!!, articleList.toMutableList())
            }
        }

        return layout
    }
}
