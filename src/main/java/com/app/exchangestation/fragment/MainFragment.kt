/*
 * Builds the home screen from three independent network calls: a picture banner, a rolling text
 * strip, and a list of up to five product categories. initView registers for EventBus, starts all
 * three loads and wires the category tiles. loadHomeList fills tile names and images through
 * setTopView, fills one list view per category, and stores each category as a JSON string in the
 * matching field. onClick and each section's next button later pass that string as the "data"
 * extra to that category's activity. A REFRESH_HOME_DATA event reruns only loadHomeList, and every
 * subscription is added to the inherited disposables.
 */
package com.app.exchangestation.fragment

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.activity.HotListRecommendActivity
import com.app.exchangestation.activity.InsuranceProtectionActivity
import com.app.exchangestation.activity.LowLoanActivity
import com.app.exchangestation.activity.ShoppingOffersActivity
import com.app.exchangestation.activity.ValueCreditCardActivity
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.adapter.InsuranceProtectionProductAdapter
import com.app.exchangestation.adapter.LowLoanProductAdapter
import com.app.exchangestation.adapter.PopularProductAdapter2
import com.app.exchangestation.adapter.ShoppingProductAdapter
import com.app.exchangestation.adapter.ValueCreditCardProductAdapter
import com.app.exchangestation.base.BaseFragment
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.imageloader.BannerImageLoader
import com.app.exchangestation.model.BannerBean
import com.app.exchangestation.model.HomeData
import com.app.exchangestation.model.Product
import com.app.exchangestation.rolling.VerticalRollingTextAdapter
import com.app.exchangestation.service.ApiService
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.GlideHelper
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.StatisticsUtil
import com.app.exchangestation.util.toast
import com.bumptech.glide.Glide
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
import kotlinx.android.synthetic.main.fragment_main.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 首页
 */
class MainFragment : BaseFragment(), View.OnClickListener {
    private var isRefresh = true
    /**
     * Holds the JSON for the category at index 0 of the home data. It stays empty until
     * loadHomeList stores that category, so a tile tapped before then does nothing. The four
     * fields below follow the same rule for indices 1 to 4.
     */
    var hotListJsonString: String = ""
    var lowLoanJsonString: String = ""
    var creditCardJsonString: String = ""
    var shoppingJsonString: String = ""
    var insuranceJsonString: String = ""

    override fun initView() {
        // The check stops a second register call if initView runs again for the same instance,
        // because greenrobot EventBus throws when a subscriber is registered twice.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // All three requests start at once and finish in any order. Each success handler writes
        // only its own views, so no load depends on another.
        loadBanner()
        loadAds()
        loadHomeList()
        // The section-title tiles open a category screen. ivVipSign and ivExchange use the same
        // onClick dispatcher.
        llHotList.setOnClickListener(this)
        llLoan.setOnClickListener(this)
        llCreditCard.setOnClickListener(this)
        llShopping.setOnClickListener(this)
        llInsuranceProtection.setOnClickListener(this)
        ivVipSign.setOnClickListener(this)
        ivExchange.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the call does nothing.
        when (v?.id) {
            R.id.llHotList -> {
                // An empty string means loadHomeList has not stored index 0, either because no
                // response has arrived yet or because it failed. The tap is then ignored. The
                // title comes from tvTitle1, which setTopView fills with the category name.
                if(!TextUtils.isEmpty(hotListJsonString)) {
                    val intent = Intent(activity!!, HotListRecommendActivity::class.java)
                    intent.putExtra("data", hotListJsonString)
                    intent.putExtra("title", tvTitle1.text ?: "")
                    startActivity(intent)
                }
            }
            R.id.llLoan -> {
                if(!TextUtils.isEmpty(lowLoanJsonString)) {
                    val intent = Intent(activity!!, LowLoanActivity::class.java)
                    intent.putExtra("data", lowLoanJsonString)
                    intent.putExtra("title", tvTitle2.text ?: "")
                    startActivity(intent)
                }
            }
            R.id.llCreditCard -> {
                if(!TextUtils.isEmpty(creditCardJsonString)) {
                    val intent = Intent(activity!!, ValueCreditCardActivity::class.java)
                    intent.putExtra("data", creditCardJsonString)
                    intent.putExtra("title", tvTitle3.text ?: "")
                    startActivity(intent)
                }
            }
            R.id.llShopping -> {
                if(!TextUtils.isEmpty(shoppingJsonString)) {
                    val intent = Intent(activity!!, ShoppingOffersActivity::class.java)
                    intent.putExtra("data", shoppingJsonString)
                    intent.putExtra("title", tvTitle4.text ?: "")
                    startActivity(intent)
                }
            }
            R.id.llInsuranceProtection -> {
                if(!TextUtils.isEmpty(insuranceJsonString)) {
                    val intent = Intent(activity!!, InsuranceProtectionActivity::class.java)
                    intent.putExtra("data", insuranceJsonString)
                    intent.putExtra("title", tvTitle5.text ?: "")
                    startActivity(intent)
                }
            }
            // Only posts an event with a null payload. This fragment's own subscriber reacts only
            // to REFRESH_HOME_DATA, so it ignores this post.
            R.id.ivExchange -> {
                EventBus.getDefault().post(MessageEvent(MessageEvent.SELECTED_POINTS_MALL_TAB, null))
            }
            R.id.ivVipSign -> {
                // Debounces repeated taps before opening the page. The cached token is added to
                // the page address as the jwt query parameter.
                if (FastClickUtil.isFastClick()) return
                val jwt = CacheUtil.getString(activity!!, "jwt")
                val intent = Intent(activity!!, WebViewActivity::class.java).apply {
                    putExtra("url", "https://api-host.example/flow/app/vip/index?jwt=${jwt}")
                }
                startActivity(intent)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView, so events stop reaching this fragment once it
        // is destroyed.
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN delivery is needed because loadHomeList and its callbacks touch views. Every event type
     * except REFRESH_HOME_DATA is ignored, and a refresh does not reload the banner or the rolling
     * text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        when (event.eventType) {
            MessageEvent.REFRESH_HOME_DATA -> {
                loadHomeList()
            }
        }
    }

    /**
     * Copies imgSrc from each entry in order, so banner page i always matches bannerList[i] in the
     * click handler below.
     */
    private fun setBanner(banner: Banner, bannerList: List<BannerBean>) {
        val bannerImageList = mutableListOf<String>().apply {
            bannerList.forEach {
                add(it.imgSrc)
            }
        }
        banner.apply {
            //设置banner样式
            setBannerStyle(1)
            setImageLoader(BannerImageLoader())
            //设置图片集合
            setImages(bannerImageList)
            setBannerAnimation(Transformer.Default)
            //设置自动轮播
            startAutoPlay()
            // Pages change every 5000 ms. The delay and the listener are set before start() so the
            // running banner uses them.
            setDelayTime(5000)
            //设置指示器的位置，小点点，左中右
            setIndicatorGravity(6)
            //设置点击事件，下标是从0开始
            setOnBannerListener(object : OnBannerListener {
                // position indexes the same bannerList that supplied the images. An entry with an
                // empty goToUrl opens nothing.
                override fun OnBannerClick(position: Int) {
                    if (FastClickUtil.isFastClick()) return
                    val goToUrl = bannerList.get(position).goToUrl
                    val innerLink = bannerList.get(position).innerLink

                    if (!TextUtils.isEmpty(goToUrl)) {
                        val intent = Intent(activity!!, WebViewActivity::class.java)
                        // When innerLink is 0 the address is used as is. Any other value appends
                        // "&jwt=" plus the cached token straight after goToUrl. For example,
                        // goToUrl "page?id=7" with innerLink 1 and token "abc" becomes
                        // "page?id=7&jwt=abc".
                        intent.putExtra("url", "${goToUrl}${if(innerLink == 0) "" else "&jwt=${CacheUtil.getString(activity!!, "jwt")}"}")
                        startActivity(intent)
                    }
                }
            })
            //启动轮播图
            start()
        }
    }

    private fun loadBanner() {
        // A missing token is sent as "". Unlike loadHomeList, this call builds its own ApiService
        // through Request.Builder instead of using HttpUtil.
        val jwt = CacheUtil.getString(activity!!, "jwt")
        Request.Builder()
            .baseUrl("https://api-host.example/")
            .create(ApiService::class.java)
            .loadBanner(jwt ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    // Adds the subscription to the disposables collection inherited from
                    // BaseFragment.
                    disposables.add(d)
                }

                // The body is read as text and parsed by hand. A code of 0 means success, and its
                // "data" array is mapped to BannerBean entries. Any other code shows the server's
                // "msg" as a toast and leaves the banner as it was.
                override fun onNext(t: ResponseBody) {
                    val body = t.string()
                    val json = JSON.parseObject(body)
                    val code = json.getIntValue("code")

                    if (code == 0) {
                        val dataList = JSON.parseArray(json.getString("data"), BannerBean::class.java)
                        setBanner(banner, dataList)
                    } else {
                        val msg = json.getString("msg")
                        msg.toast(activity!!)
                    }
                }

                // An HTTP error status shows the raw error body text as a toast. Any other
                // Throwable shows the fixed message telling the user to check their network.
                override fun onError(e: Throwable) {
                    if(e is HttpException) {
                        val body = e.response().errorBody()
                        body?.string()!!.toast(activity!!)
                    } else {
                        "似乎没网了，请检查您的网络设置".toast(activity!!)
                    }
                }
            })
    }

    private fun loadAds() {
        // Follows the same request and callback pattern as loadBanner, but its "data" is a plain
        // array of strings for the vertical rolling view.
        val jwt = CacheUtil.getString(activity!!, "jwt")
        Request.Builder()
            .baseUrl("https://api-host.example/")
            .create(ApiService::class.java)
            .loadAds(jwt ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(t: ResponseBody) {
                    val body = t.string()
                    val json = JSON.parseObject(body)
                    val code = json.getIntValue("code")

                    if (code == 0) {
                        val adsList = JSON.parseArray(json.getString("data"), String::class.java)
                        // A null or empty list leaves the rolling view untouched. It gets no
                        // adapter and is not started.
                        if(adsList != null && adsList.isNotEmpty()) {
                            verticalRollingView.setAdapter(object : VerticalRollingTextAdapter<String>(adsList) {
                                // Each string is shown exactly as the server sent it.
                                override fun text(ads: String): CharSequence {
                                    return ads
                                }
                            })

                            // Rolling starts only after the adapter is set, so the view always has
                            // text to cycle.
                            verticalRollingView.run()
                        }
                    } else {
                        val msg = json.getString("msg")
                        msg.toast(activity!!)
                    }
                }

                override fun onError(e: Throwable) {
                    if(e is HttpException) {
                        val body = e.response().errorBody()
                        body?.string()!!.toast(activity!!)
                    } else {
                        "似乎没网了，请检查您的网络设置".toast(activity!!)
                    }
                }
            })
    }

    private fun loadHomeList() {
        // Uses the shared ApiService from HttpUtil and also sends the app's version code. Both
        // initView and the REFRESH_HOME_DATA handler call this, so it must be safe to run again on
        // a filled screen.
        val jwt = CacheUtil.getString(activity!!, "jwt")
        HttpUtil.getApiService()
            .loadHomeDataList(jwt ?: "", AppUtil.getAppVersionCode(activity!!))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(t: ResponseBody) {
                    val body = t.string()
                    val json = JSON.parseObject(body)
                    val code = json.getIntValue("code")

                    if (code == 0) {
                        val homeDataList = JSON.parseArray(json.getString("data"), HomeData::class.java)

                        // With null or empty data the method returns before touching anything.
                        // Views, click listeners and the stored JSON strings from an earlier load
                        // stay as they were.
                        if(homeDataList == null || homeDataList.isEmpty()) {
                            return
                        }

                        // Runs before the sections are built, so tvTitle1 to tvTitle5 already hold
                        // the category names that the next buttons read as titles.
                        setTopView(homeDataList)

                        // Each section is built only when the response has that index. For
                        // example, 3 categories fill indices 0 to 2, while the shopping and
                        // insurance strings keep their old values ("" on first load), so those
                        // tiles ignore taps.
                        if(homeDataList.size > 0) {
                            setHotList(homeDataList[0].productList)

                            // Wraps the category in a two-entry list. Entry 0 has the name "产品"
                            // and productList, and entry 1 has the name "精品推荐" and
                            // popularProductList. This serialized list is the "data" extra the
                            // category activity receives.
                            val list = mutableListOf<HomeData>().apply {
                                val hd1 = HomeData().apply {
                                    homeTypeName = "产品"
                                    productList = homeDataList[0].productList
                                }
                                val hd2 = HomeData().apply {
                                    homeTypeName = "精品推荐"
                                    popularProductList = homeDataList[0].popularProductList
                                }
                                add(hd1)
                                add(hd2)
                            }
                            hotListJsonString = JSON.toJSONString(list)
                            // Setting the listener again on each load replaces the old one. The
                            // lambda reads hotListJsonString when tapped, so it always sends the
                            // latest data.
                            ivHotListNext.setOnClickListener {
                                if(FastClickUtil.isFastClick()) return@setOnClickListener
                                val intent = Intent(activity!!, HotListRecommendActivity::class.java)
                                intent.putExtra("data", hotListJsonString)
                                intent.putExtra("title", tvTitle1.text)
                                startActivity(intent)
                            }
                        }

                        if(homeDataList.size > 1) {
                            // The home list shows at most four of these products (see setLowLoan),
                            // but the JSON passed on carries the full productList.
                            setLowLoan(homeDataList[1].productList)

                            val list = mutableListOf<HomeData>().apply {
                                val hd1 = HomeData().apply {
                                    homeTypeName = "产品"
                                    productList = homeDataList[1].productList
                                }
                                val hd2 = HomeData().apply {
                                    homeTypeName = "精品推荐"
                                    popularProductList = homeDataList[1].popularProductList
                                }
                                add(hd1)
                                add(hd2)
                            }
                            lowLoanJsonString = JSON.toJSONString(list)
                            ivLowLoanNext.setOnClickListener {
                                if(FastClickUtil.isFastClick()) return@setOnClickListener
                                val intent = Intent(activity!!, LowLoanActivity::class.java)
                                intent.putExtra("data", lowLoanJsonString)
                                intent.putExtra("title", tvTitle2.text)
                                startActivity(intent)
                            }
                        }

                        if(homeDataList.size > 2) {
                            // Unlike loan and insurance, the credit-card and shopping sections
                            // show their full product list on the home screen.
                            setValueCreditCard(homeDataList[2].productList)

                            val list = mutableListOf<HomeData>().apply {
                                val hd1 = HomeData().apply {
                                    homeTypeName = "产品"
                                    productList = homeDataList[2].productList
                                }
                                val hd2 = HomeData().apply {
                                    homeTypeName = "精品推荐"
                                    popularProductList = homeDataList[2].popularProductList
                                }
                                add(hd1)
                                add(hd2)
                            }
                            creditCardJsonString = JSON.toJSONString(list)
                            ivValueCreditCardNext.setOnClickListener {
                                if(FastClickUtil.isFastClick()) return@setOnClickListener
                                val intent = Intent(activity!!, ValueCreditCardActivity::class.java)
                                intent.putExtra("data", creditCardJsonString)
                                intent.putExtra("title", tvTitle3.text)
                                startActivity(intent)
                            }
                        }

                        if(homeDataList.size > 3) {
                            setShopping(homeDataList[3].productList)

                            val list = mutableListOf<HomeData>().apply {
                                val hd1 = HomeData().apply {
                                    homeTypeName = "产品"
                                    productList = homeDataList[3].productList
                                }
                                val hd2 = HomeData().apply {
                                    homeTypeName = "精品推荐"
                                    popularProductList = homeDataList[3].popularProductList
                                }
                                add(hd1)
                                add(hd2)
                            }
                            shoppingJsonString = JSON.toJSONString(list)
                            ivShoppingNext.setOnClickListener {
                                if(FastClickUtil.isFastClick()) return@setOnClickListener
                                val intent = Intent(activity!!, ShoppingOffersActivity::class.java)
                                intent.putExtra("data", shoppingJsonString)
                                intent.putExtra("title", tvTitle4.text)
                                startActivity(intent)
                            }
                        }

                        if(homeDataList.size > 4) {
                            // The home grid shows at most four insurance products, while the
                            // serialized list keeps them all.
                            setInsuranceProtection(homeDataList[4].productList)

                            val list = mutableListOf<HomeData>().apply {
                                val hd1 = HomeData().apply {
                                    homeTypeName = "产品"
                                    productList = homeDataList[4].productList
                                }
                                val hd2 = HomeData().apply {
                                    homeTypeName = "精品推荐"
                                    popularProductList = homeDataList[4].popularProductList
                                }
                                add(hd1)
                                add(hd2)
                            }
                            insuranceJsonString = JSON.toJSONString(list)
                            ivInsuranceProtectionNext.setOnClickListener {
                                if(FastClickUtil.isFastClick()) return@setOnClickListener
                                val intent = Intent(activity!!, InsuranceProtectionActivity::class.java)
                                intent.putExtra("data", insuranceJsonString)
                                intent.putExtra("title", tvTitle5.text)
                                startActivity(intent)
                            }
                        }
                    } else {
                        // A non-zero code shows the server's message and leaves every section and
                        // stored string unchanged.
                        val msg = json.getString("msg")
                        msg.toast(activity!!)
                    }
                }

                override fun onError(e: Throwable) {
                    if(e is HttpException) {
                        val body = e.response().errorBody()
                        body?.string()!!.toast(activity!!)
                    } else {
                        "似乎没网了，请检查您的网络设置".toast(activity!!)
                    }
                }
            })
    }

    /**
     * Maps list positions 0 to 4 to fixed tile and section views, and entries past index 4 are
     * ignored. The same homeTypeName goes to the tile label and to the section title that is later
     * sent as the "title" extra.
     */
    fun setTopView(homeDataList: List<HomeData>) {
        for (i in homeDataList.indices) {
            val homeData = homeDataList[i]
            when(i) {
                0 -> {
                    tvHotList.text = homeData.homeTypeName
                    GlideHelper.loadImage(activity!!, homeData.homeTypeImgUrl, ivHotList)
                    tvTitle1.text = homeData.homeTypeName
                }
                1 -> {
                    tvLoan.text = homeData.homeTypeName
                    GlideHelper.loadImage(activity!!, homeData.homeTypeImgUrl, ivLoan)
                    tvTitle2.text = homeData.homeTypeName
                }
                2 -> {
                    tvCreditCard.text = homeData.homeTypeName
                    GlideHelper.loadImage(activity!!, homeData.homeTypeImgUrl, ivCreditCard)
                    tvTitle3.text = homeData.homeTypeName
                }
                3 -> {
                    tvShopping.text = homeData.homeTypeName
                    GlideHelper.loadImage(activity!!, homeData.homeTypeImgUrl, ivShopping)
                    tvTitle4.text = homeData.homeTypeName
                }
                4 -> {
                    tvInsuranceProtection.text = homeData.homeTypeName
                    GlideHelper.loadImage(activity!!, homeData.homeTypeImgUrl, ivInsuranceProtection)
                    tvTitle5.text = homeData.homeTypeName
                }
            }
        }
    }

    private fun getDrawable(url: String) {
        Glide.with(this)
            .asDrawable()
            .load(url)
    }

    fun setHotList(hotList: List<Product>) {
        // A new horizontal layout manager and adapter are set on every load, replacing the old
        // ones instead of updating them.
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = PopularProductAdapter2(activity!!, R.layout.item_popular_product2, hotList)
    }

    fun setLowLoan(lowLoanList: List<Product>) {
        val list = mutableListOf<Product>()
        // Copies at most the first four products into a new list. For example, 6 products give
        // entries 0 to 3, and 3 products give all 3.
        if(lowLoanList.size > 4) list.addAll(lowLoanList.subList(0, 4)) else list.addAll(lowLoanList)
        lowLoanRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        lowLoanRecyclerView.itemAnimator = DefaultItemAnimator()
        lowLoanRecyclerView.adapter = LowLoanProductAdapter(activity!!, R.layout.item_low_loan_product, list)
    }

    fun setValueCreditCard(valueCreditCardList: List<Product>) {
        // Shows the whole list in a horizontal row, with the adapter replaced on each load.
        valueCreditCardRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        valueCreditCardRecyclerView.itemAnimator = DefaultItemAnimator()
        valueCreditCardRecyclerView.adapter = ValueCreditCardProductAdapter(activity!!, R.layout.item_value_credit_card_product, valueCreditCardList)
    }

    fun setShopping(shoppingList: List<Product>) {
        // Same horizontal setup as the credit-card section, with no cap on the number of products.
        shoppingRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        shoppingRecyclerView.itemAnimator = DefaultItemAnimator()
        shoppingRecyclerView.adapter = ShoppingProductAdapter(activity!!, R.layout.item_shopping_product, shoppingList)
    }

    fun setInsuranceProtection(insuranceProtectionList: List<Product>) {
        val subProductList = mutableListOf<Product>()
        // Caps the grid at four products, as setLowLoan does. The click handler below indexes this
        // same copy, so a grid position always matches its product.
        if(insuranceProtectionList.size > 4) subProductList.addAll(insuranceProtectionList.subList(0, 4)) else subProductList.addAll(insuranceProtectionList)
        insuranceProtectionGridView.adapter = InsuranceProtectionProductAdapter(activity!!, subProductList)
        insuranceProtectionGridView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // After the debounce, the product id is reported through StatisticsUtil before the
                // page opens. The address uses the same innerLink rule as the banner: 0 means no
                // token, any other value appends "&jwt=" and the cached token.
                if (FastClickUtil.isFastClick()) return
                StatisticsUtil.statistics(activity!!, subProductList.get(position).id)
                val intent = Intent(activity!!, WebViewActivity::class.java).apply {
                    putExtra("url", "${subProductList.get(position).goToUrl}${if(subProductList[position].innerLink == 0) "" else "&jwt=${CacheUtil.getString(activity!!, "jwt")}"}")
                }
                startActivity(intent)
            }

        }
    }

    /**
     * Supplies fragment_main, the layout whose views the synthetic properties used throughout this
     * class, such as llHotList and recyclerView, refer to.
     */
    override fun initLayout(): Int {
        return R.layout.fragment_main
    }
}
