/*
 * Hosts the points-mall web page in an AgentWeb container, passing the cached "jwt" token in the
 * page URL, and copies each page title into the layout's TitleView. Back presses travel through
 * EventBus: onBackPressed posts ON_BACK_PRESSED, and onMessageEvent receives it on the main thread
 * and steps back in the web history. When there is no earlier page, exitApp asks for a second
 * press within 2000 ms before finishing the activity. The fragment registers with EventBus in
 * onStart and unregisters in onStop, so back events are handled only while it is started. Resume,
 * pause and destroy are forwarded to AgentWeb's web lifecycle.
 */
package com.app.exchangestation.fragment

import android.webkit.WebView
import android.widget.LinearLayout

import com.app.exchangestation.R
import com.app.exchangestation.base.BaseFragment
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.toast
import com.app.exchangestation.widget.TitleView
import com.just.agentweb.AgentWeb
import com.just.agentweb.WebChromeClient

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 积分商城fragment
 */
class PointsMallFragment : BaseFragment() {

    /**
     * Null until initView builds it; the lifecycle callbacks use safe calls, so they do nothing
     * before then.
     */
    var mAgentWeb: AgentWeb? = null

    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press is always more than 2000 ms after it.
     */
    private var mExitTime = 0L

    override fun initLayout(): Int {
        return R.layout.fragment_points_mall
    }

    override fun initView() {

        // Each time the loaded page reports its title, the title is written into the TitleView; a
        // null title becomes an empty string.
        val webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                val titleView = this@PointsMallFragment.view!!.findViewById<TitleView>(R.id.titleView)
                titleView.setTitleText(title ?: "")
            }
        }

        // Reads the cached token that the page URL carries as its jwt query parameter.
        val token = CacheUtil.getString(activity!!, "jwt")

        // Builds the web container inside the R.id.webview LinearLayout so that it fills the
        // layout, adds the default progress indicator, and loads the page at once.
        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(view!!.findViewById<LinearLayout>(R.id.webview),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
            .useDefaultIndicator()
            .setWebChromeClient(webChromeClient)
            .createAgentWeb()
            .ready()
            .go("https://pointsmall.example/flow/app/score/shop/index?jwt=${token}")
    }

    override fun onResume() {
        mAgentWeb?.webLifeCycle?.onResume()
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        mAgentWeb?.webLifeCycle?.onPause()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        mAgentWeb?.webLifeCycle?.onDestroy()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        when (event.eventType) {
            MessageEvent.ON_BACK_PRESSED -> {//网页返回上一页，无法返回时退出app
                // back() returns false when the web history has no earlier page; only then does
                // the press count toward leaving the app.
                if (!mAgentWeb!!.back()) {
                    exitApp()
                }
            }
        }
    }

    /**
     * Always returns true, telling the caller the press is consumed. The real handling happens in
     * onMessageEvent when the posted event is delivered.
     */
    fun onBackPressed(): Boolean {
        EventBus.getDefault().post(MessageEvent(MessageEvent.ON_BACK_PRESSED, null))
        return true
    }

    private fun exitApp() {
        // Example: a press at t=10000 with mExitTime 0 shows the toast and stores 10000. A press
        // at 11500 is 1500 ms later, not over 2000, so the activity finishes. A press at 12500
        // instead would show the toast again.
        if (System.currentTimeMillis() - mExitTime > 2000) { //第一次按退出时
            toast("再按一次退出程序", activity!!)
            mExitTime = System.currentTimeMillis() //重新赋值
        } else {
            activity!!.finish()
        }
    }

}
