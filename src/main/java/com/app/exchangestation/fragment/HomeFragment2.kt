/*
 * Shows a home screen with a styled points figure, three tappable entries that each open
 * WebViewActivity on a page URL carrying the cached jwt, and one native express ad placed in the
 * container frame. initView wires the click listener, styles the text and calls refreshAd. The ad
 * library then calls back onADLoaded, which swaps the returned view into the container, or
 * onADClosed, which empties and hides it. The field nativeExpressADView holds the current ad view
 * so it can be destroyed when it is replaced and in onDestroy.
 */
package com.app.exchangestation.fragment

import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.app.exchangestation.R
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.base.BaseFragment
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.hzy.utils.DensityUtil
import com.qq.e.ads.cfg.VideoOption
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.comm.util.AdError

/**
 * Acts as its own click listener and ad listener; most ad callbacks are left empty.
 */
class HomeFragment2 : BaseFragment(), View.OnClickListener, NativeExpressAD.NativeExpressADListener {

    /**
     * Placement id passed to NativeExpressAD in refreshAd.
     */
    val BANNER_POS_ID = "7052021099967317"
    /**
     * Assigned only in refreshAd, so it must not be read before initView has run.
     */
    private lateinit var nativeExpressAD: NativeExpressAD
    /**
     * Ad view currently shown; null until the first load arrives.
     */
    private var nativeExpressADView: NativeExpressADView? = null
    private var isPreloadVideo = false

    /**
     * Every lookup here uses view!!, so this must run after the fragment's view exists.
     */
    override fun initView() {

        view!!.findViewById<TextView>(R.id.tvHowMuchPoint).setOnClickListener(this)
        view!!.findViewById<RelativeLayout>(R.id.rl1).setOnClickListener(this)
        view!!.findViewById<RelativeLayout>(R.id.rl2).setOnClickListener(this)

        val pointText = SpannableString("200,000分")
        val textSize = DensityUtil.sp2px(activity!!, 30f)
        // "200,000".length is 7, so the span covers indices 0 to 7 and enlarges only the digits to
        // 30sp, while the trailing 分 keeps the TextView's own size; INCLUSIVE_EXCLUSIVE lets text
        // inserted at the start take the size but not text added at the end.
        pointText.setSpan(AbsoluteSizeSpan(textSize), 0, "200,000".length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        view!!.findViewById<TextView>(R.id.tvPoint).text = pointText

        refreshAd()
    }

    /**
     * Routes taps by view id; ids not listed are ignored.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tvHowMuchPoint ->{
                skipHowMuchPoint()
            }
            R.id.rl1 ->{
                skipPointCardHowToUse()
            }
            R.id.rl2 ->{
                raiseHelper()
            }
        }
    }

    private fun skipHowMuchPoint() {
        val intent = Intent(activity!!, WebViewActivity::class.java)
        // The jwt read from CacheUtil is appended as a query parameter of the page URL.
        intent.putExtra("url", "https://app.example/flow/app/scorecard/applyIndex?jwt=${CacheUtil.getString(activity!!, "jwt")}")
        startActivity(intent)
    }

    private fun skipPointCardHowToUse(){
        // Skipped whenever FastClickUtil.isFastClick() returns true.
        if (!FastClickUtil.isFastClick()) {
            val intent = Intent(activity!!, WebViewActivity::class.java)
            intent.putExtra("url", "https://app.example/html/how.html?jwt=${CacheUtil.getString(activity!!, "jwt")}")
            startActivity(intent)
        }
    }

    private fun raiseHelper(){
        // Same guard as above: nothing opens while FastClickUtil.isFastClick() returns true.
        if (!FastClickUtil.isFastClick()) {
            val intent = Intent(activity!!, WebViewActivity::class.java)
            intent.putExtra("url", "https://app.example/html/what.html?jwt=${CacheUtil.getString(activity!!, "jwt")}")
            startActivity(intent)
        }
    }

    /**
     * Releases the ad view last stored by onADLoaded; the fragment's own teardown runs first.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(nativeExpressADView!=null){
            nativeExpressADView!!.destroy()
        }
    }

    /**
     * Creates a fresh NativeExpressAD on each call, with width 340 and automatic height, then
     * requests ads; the result arrives later through onADLoaded or onNoAD.
     */
    private fun refreshAd(){
        val adSize = ADSize(340, ADSize.AUTO_HEIGHT)
        nativeExpressAD = NativeExpressAD(activity!!, adSize, BANNER_POS_ID, this)
        nativeExpressAD.setVideoOption(VideoOption.Builder()
            .setAutoPlayPolicy(0) // WIFI 环境下可以自动播放视频
            .setAutoPlayMuted(true) // 自动播放时为静音
            .build())
        nativeExpressAD.setVideoPlayPolicy(1)
        nativeExpressAD.loadAD(1)
    }

    override fun onNoAD(error: AdError?) {
    }

    override fun onADLoaded(adList: MutableList<NativeExpressADView>) {
        // 广告到达时页面视图可能已销毁
        if (view == null) return
        // Destroys the previously held view before taking the new one, so repeated loads don't
        // keep old ad views alive.
        if (nativeExpressADView != null) {
            nativeExpressADView!!.destroy()
        }

        view!!.findViewById<FrameLayout>(R.id.container).visibility=View.VISIBLE

        // Clears any old child so the frame holds only the new ad.
        if(view!!.findViewById<FrameLayout>(R.id.container).childCount>0){
            view!!.findViewById<FrameLayout>(R.id.container).removeAllViews()
        }

        // Takes the first delivered view; the list must hold at least one entry.
        nativeExpressADView = adList[0]
        //不允许预加载
        if (!isPreloadVideo) {
            // With isPreloadVideo false, the new view is added to the frame and rendered right
            // away.
            view!!.findViewById<FrameLayout>(R.id.container).addView(nativeExpressADView)
            nativeExpressADView?.render()
        }
    }

    override fun onADClosed(adView: NativeExpressADView?) {
        // Acts only when the frame has children: it clears them and hides the frame, reversing the
        // VISIBLE set in onADLoaded; nativeExpressADView still points at the closed view and is
        // destroyed on the next load or in onDestroy.
        if(view!!.findViewById<FrameLayout>(R.id.container)!=null && view!!.findViewById<FrameLayout>(R.id.container).childCount>0){
            view!!.findViewById<FrameLayout>(R.id.container).removeAllViews()
            view!!.findViewById<FrameLayout>(R.id.container).visibility=View.GONE
        }
    }

    override fun onRenderSuccess(adView: NativeExpressADView?) {
    }

    override fun onRenderFail(adView: NativeExpressADView?) {
    }

    override fun onADExposure(adView: NativeExpressADView?) {
    }

    override fun onADClicked(adView: NativeExpressADView?) {
    }

    override fun onADCloseOverlay(adView: NativeExpressADView?) {
    }

    override fun onADLeftApplication(adView: NativeExpressADView?) {
    }

    override fun onADOpenOverlay(adView: NativeExpressADView?) {
    }

    /**
     * Layout resource id supplied through the BaseFragment override.
     */
    override fun initLayout(): Int {
        return R.layout.fragment_home2
    }
}
