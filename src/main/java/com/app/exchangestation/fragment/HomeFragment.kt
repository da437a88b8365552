/*
 * Builds the home screen by starting three separate network loads when the view is set up: banner
 * images, scrolling text ads, and a tabbed list. Each request runs on the IO scheduler and
 * delivers on the main thread. The server replies with JSON whose "code" field is checked: zero
 * means the "data" field is parsed, and any other value shows the "msg" field as a toast. The
 * fragment registers for EventBus in initView and unregisters in onDestroy. A REFRESH_HOME_DATA
 * event reruns only the tab-list load.
 */
package com.app.exchangestation.fragment

import android.content.Intent
import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.adapter.TabAdapter
import com.app.exchangestation.base.BaseFragment
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.imageloader.BannerImageLoader
import com.app.exchangestation.model.BannerBean
import com.app.exchangestation.model.HomeData
import com.app.exchangestation.rolling.VerticalRollingTextAdapter
import com.app.exchangestation.rolling.VerticalRollingTextView
import com.app.exchangestation.service.ApiService
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.toast
import com.app.exchangestation.widget.MyViewPager
import com.google.android.material.tabs.TabLayout
import com.hzy.request.Request
import com.hzy.utils.AppUtil
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.youth.banner.Banner
import com.youth.banner.Transformer
import com.youth.banner.listener.OnBannerListener

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : BaseFragment() {
    /**
     * Read by loadHomeList to decide whether the new TabAdapter calls updateFragment; it starts as
     * true.
     */
    private var isRefresh=true

    override fun initLayout(): Int {
        return R.layout.fragment_home
    }

    override fun initView() {
        // EventBus throws if a subscriber registers twice, so a repeated initView must skip
        // registration.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
        loadBanner()
        loadAds()
        loadHomeList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView, so events stop reaching this fragment once it
        // is destroyed.
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN delivery runs the handler on the UI thread, which loadHomeList needs because it reads
     * the activity and view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent){
        // Only REFRESH_HOME_DATA is handled; other event types are ignored, and the banner and ads
        // are not reloaded.
        when(event.eventType){

            MessageEvent.REFRESH_HOME_DATA->{
                loadHomeList()
            }
        }
    }

    /**
     * Image URLs are copied in the same order as bannerList, so a click position can index
     * straight back into bannerList for its link data.
     */
    private fun setBanner(banner:Banner,bannerList: List<BannerBean>){
        val list=ArrayList<String>()
        for(bannerBean in bannerList){
            list.add(bannerBean.imgSrc)
        }
        //设置banner样式
        banner.setBannerStyle(1)
        //设置图片加载器
        banner.setImageLoader(BannerImageLoader())
        //设置图片集合
        banner.setImages(list)
        //设置banner动画效果
        banner.setBannerAnimation(Transformer.Default)
        //设置自动轮播
        banner.startAutoPlay()
        //设置轮播时间
        banner.setDelayTime(5000)
        //设置指示器位置（当banner模式中有指示器时）
        banner.setIndicatorGravity(6)
        //设置点击事件
        banner.setOnBannerListener(object : OnBannerListener {
            override fun OnBannerClick(position: Int) {
                // Rapid repeated taps are dropped so that one tap does not open several
                // WebViewActivity screens.
                if(!FastClickUtil.isFastClick()) {
                    val url = bannerList[position].goToUrl
                    val innerLink = bannerList[position].innerLink
                    // A banner with an empty goToUrl does nothing when clicked.
                    if (!TextUtils.isEmpty(url)) {
                        val intent = Intent(activity!!, WebViewActivity::class.java)
                        // When innerLink is 0 the URL passes unchanged; otherwise the cached jwt
                        // is appended, e.g. "p?id=5" with jwt "t" becomes "p?id=5&jwt=t".
                        intent.putExtra("url", "$url${if (innerLink == 0) "" else "&jwt=${CacheUtil.getString(activity!!, "jwt")}"}")
                        startActivity(intent)
                    }
                }
            }
        })
        //启动图片轮播
        banner.start()
    }

    /**
     * A new service with its own base URL is built for each call instead of using HttpUtil; a
     * missing jwt is sent as an empty string.
     */
    private fun loadBanner(){
        val jwt= CacheUtil.getString(activity!!,"jwt")
        Request.Builder().baseUrl("https://exchange.example/").create(ApiService::class.java)
            .loadBanner(jwt?:"")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(responseBody: ResponseBody) {
                    val jsonObject=JSON.parseObject(responseBody.string())
                    // A code of 0 marks success; any other value is treated as a server-side
                    // failure.
                    if(jsonObject.getIntValue("code")==0){
                        val bannerList=JSON.parseArray(jsonObject.getString("data"),BannerBean::class.java)
                        // view!! requires the fragment's view to still exist when the response
                        // arrives.
                        setBanner(view!!.findViewById(R.id.banner),bannerList)
                    }else{
                        toast(jsonObject.getString("msg"),activity!!)
                    }
                }

                override fun onError(e: Throwable) {
                    if(e is HttpException) {
                        // For HTTP error statuses, the raw error body text is shown as the toast.
                        val body=e.response().errorBody()
                        val error=body?.string()
                        toast(error!!,activity!!)
                    }else{
                        // Any other failure, such as a connection error, shows a fixed message.
                        toast("似乎没网了，请检查您的网络设置",activity!!)
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    // Each subscription is added to the inherited disposables collection.
                    disposables.add(d)
                }

                override fun onComplete() {

                }
            })
    }

    private fun loadAds(){
        val jwt=CacheUtil.getString(activity!!,"jwt")
        Request.Builder().baseUrl("https://exchange.example/").create(ApiService::class.java)
            .loadAds(jwt?:"")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(responseBody: ResponseBody) {
                    val jsonObject=JSON.parseObject(responseBody.string())
                    if(jsonObject.getIntValue("code")==0){
                        val adsList=JSON.parseArray(jsonObject.getString("data"),String::class.java)
                            // A null or empty list leaves the rolling view untouched.
                            if(adsList!=null&&adsList.isNotEmpty()){
                                view!!.findViewById<VerticalRollingTextView>(R.id.verticalRollingView).setAdapter(object :VerticalRollingTextAdapter<String>(adsList){
                                    // Each ad string is shown exactly as received.
                                    override fun text(ads:String): CharSequence {
                                        return ads
                                    }

                                })
                                // Rolling starts only after the adapter is attached.
                                view!!.findViewById<VerticalRollingTextView>(R.id.verticalRollingView).run()
                            }
                    }else{
                        toast(jsonObject.getString("msg"),activity!!)
                    }
                }

                override fun onError(e: Throwable) {
                    if(e is HttpException) {
                        val body=e.response().errorBody()
                        val error=body?.string()
                        toast(error!!,activity!!)
                    }else{
                        toast("似乎没网了，请检查您的网络设置",activity!!)
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onComplete() {

                }
            })
    }

    private fun loadHomeList(){
        val jwt=CacheUtil.getString(activity!!,"jwt")
        // Uses the shared HttpUtil service and sends the app's version code along with the jwt.
        HttpUtil.getApiService().loadHomeDataList(jwt?:"",AppUtil.getAppVersionCode(activity!!))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(responseBody: ResponseBody) {
                    val jsonObject=JSON.parseObject(responseBody.string())
                    if(jsonObject.getIntValue("code")==0){
                        val list= JSON.parseArray(jsonObject.getString("data"), HomeData::class.java)
                        if (list != null&&list.isNotEmpty()) {

                            // One blank tab is added per HomeData entry, so a list of 3 entries
                            // adds 3 tabs.
                            for (data in list) {
                                view!!.findViewById<TabLayout>(R.id.tabLayout)
                                    .addTab(view!!.findViewById<TabLayout>(R.id.tabLayout).newTab())
                            }
                            // The adapter uses the activity's fragment manager and is built from
                            // the parsed list.
                            val adapter = TabAdapter(activity!!.supportFragmentManager, list)
                            view!!.findViewById<MyViewPager>(R.id.viewPager).adapter = adapter

                            if (isRefresh) {
                                // Runs only while isRefresh is true.
                                adapter.updateFragment()
                            }
                            // Links the tabs to the pager, so that selecting a tab changes the
                            // page and the tabs follow page changes.
                            view!!.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(view!!.findViewById(R.id.viewPager))
                        }
                    }else{
                        // A non-zero code shows the server's msg text and leaves the existing tabs
                        // as they are.
                        toast(jsonObject.getString("msg"),activity!!)
                    }
                }

                override fun onError(e: Throwable) {
                    // Same error handling as the banner and ads loads: the HTTP error body is
                    // shown, or the fixed message for other failures.
                    if(e is HttpException) {
                        val body=e.response().errorBody()
                        val error=body?.string()
                        toast(error!!,activity!!)
                    }else{
                        toast("似乎没网了，请检查您的网络设置",activity!!)
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    // Tracked like the other two loads, in the inherited disposables collection.
                    disposables.add(d)
                }

                override fun onComplete() {

                }
            })
    }
}
