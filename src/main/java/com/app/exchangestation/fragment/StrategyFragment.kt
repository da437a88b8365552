/*
 * Loads the home sections from the API and builds one tab and one ViewPager page for each section
 * that has at least one article, with Tab2Adapter supplying the pages. The request runs on the io
 * scheduler and its result arrives on the main thread. There the body must have code 0 before its
 * "data" array is parsed into HomeData. The subscription's Disposable is added to the inherited
 * disposables collection. EventBus registration in initView and unregistration in onDestroy let
 * SELECTED_STRATEGY_TAB events select a tab by index. On failure, a toast shows either the HTTP
 * error body or a no-network message.
 */
package com.app.exchangestation.fragment

import android.view.View

import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.adapter.Tab2Adapter
import com.app.exchangestation.base.BaseFragment
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.model.HomeData
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.toast
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.widget.MyViewPager
import com.google.android.material.tabs.TabLayout
import com.hzy.utils.AppUtil
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 攻略列表fragment，按分类分页展示文章
 */
class StrategyFragment : BaseFragment(), View.OnClickListener {
    override fun onClick(v: View?) {

    }

    /**
     * Nothing in this class sets it to false, so updateFragment runs after every successful load.
     */
    private var isRefresh = true

    override fun initLayout(): Int {
        return R.layout.fragment_strategy
    }

    override fun initView() {
        // The guard keeps a repeated initView from registering twice, which EventBus rejects with
        // an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        loadHomeList()

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        when (event.eventType) {
            MessageEvent.SELECTED_STRATEGY_TAB -> {
                // event.data must be an Int tab index. getTabAt returns null for an index outside
                // the current tab count.
                view!!.findViewById<TabLayout>(R.id.tabLayout).selectTab(view!!.findViewById<TabLayout>(R.id.tabLayout).getTabAt(event.data as Int))
            }
        }
    }


    private fun loadHomeList() {
        val token = CacheUtil.getString(activity!!, "jwt")
        // A missing token is sent as an empty string, together with the app's version code.
        HttpUtil.getApiService()
                .loadHomeDataList(token ?: "", AppUtil.getAppVersionCode(activity!!))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: ResponseBody) {
                        // string() reads the whole body at once. A non-zero code shows the
                        // server's msg as a toast instead.
                        val obj = JSON.parseObject(t.string())
                        if (obj.getIntValue("code") == 0) {
                            val list = JSON.parseArray(obj.getString("data"), HomeData::class.java)
                            val menuList: MutableList<HomeData> = mutableListOf()
                            if (list != null && !list.isEmpty()) {
                                for (item in list) {
                                    // Sections with no articles get neither a tab nor a page,
                                    // which keeps tab i and menuList entry i aligned. For example,
                                    // sections A (3 articles), B (0) and C (2) give two tabs, with
                                    // A at 0 and C at 1.
                                    if (item.articleList.isEmpty()) continue
                                    view!!.findViewById<TabLayout>(R.id.tabLayout).addTab(view!!.findViewById<TabLayout>(R.id.tabLayout).newTab())
                                    menuList.add(item)
                                }
                                val myAdapter = Tab2Adapter(childFragmentManager, menuList)
                                view!!.findViewById<MyViewPager>(R.id.viewPager).adapter = myAdapter
                                if (isRefresh) {
                                    myAdapter.updateFragment()
                                }
                                // setupWithViewPager rebuilds the tabs from the adapter's pages,
                                // so the tab count matches menuList.
                                view!!.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(view!!.findViewById<MyViewPager>(R.id.viewPager))

                            }
                        } else {
                            toast(obj.getString("msg"), activity!!)
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (e is HttpException) {
                            // For HTTP errors, the raw error body text is shown as the toast
                            // message.
                            val msg = e.response().errorBody()?.string()!!
                            toast(msg, activity!!)
                        } else {
                            // Any other failure, such as an unreachable host, is reported with a
                            // fixed network message.
                            toast("似乎没网了，请检查您的网络设置", activity!!)

                        }
                    }

                    override fun onComplete() {

                    }
                })
    }
}
