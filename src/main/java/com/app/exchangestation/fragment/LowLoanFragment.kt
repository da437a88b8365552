/*
 * Binds a HomeData's products to a vertical RecyclerView using LowLoanProductAdapter and the
 * item_low_loan_product row layout. newInstance stores the HomeData as a JSON string in the
 * arguments, and onCreateView parses it back. The fragment must be created through newInstance to
 * show anything.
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
import com.app.exchangestation.adapter.LowLoanProductAdapter
import com.app.exchangestation.model.HomeData

class LowLoanFragment : Fragment() {

    companion object {
        /**
         * The JSON string is the only argument; onCreateView reads it under the same key, content.
         */
        fun newInstance(instance: HomeData): LowLoanFragment {
            val fragment= LowLoanFragment()
            val bundle = Bundle()
            bundle.putString("content", JSON.toJSONString(instance))
            fragment.arguments=bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.recyclerview_layout,container,false)
        val content=arguments?.getString("content")
        // Without content, the layout comes back with no adapter set.
        if(!TextUtils.isEmpty(content)) {
            val model = JSON.parseObject(content, HomeData::class.java)
            val rv = layout.findViewById<RecyclerView>(R.id.rv)
            if(model is HomeData){
                // Both branches configure the list the same way and differ only in the source:
                // productList when homeTypeName equals "产品", otherwise popularProductList.
                if(model.homeTypeName=="产品"){
                    val productList=model.productList
                    rv.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                    rv.itemAnimator = DefaultItemAnimator()
                    // activity!! requires the fragment to be attached while its view is being
                    // created.
                    val adapter = LowLoanProductAdapter(activity!!, R.layout.item_low_loan_product, productList)
                    rv.adapter = adapter
                }else{
                    val productList=model.popularProductList
                    rv.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                    rv.itemAnimator = DefaultItemAnimator()
                    val adapter = LowLoanProductAdapter(activity!!, R.layout.item_low_loan_product, productList)
                    rv.adapter = adapter
                }
            }
        }
        return layout
    }
}
