/*
 * Hosts the app's main screen, a bottom navigation bar tied to a ViewPager whose tabs depend on
 * whether the cached user has the wealth page enabled. On start it registers for EventBus events
 * and fires three network requests: the splash image, the settings data and an update check, which
 * in turn loads the promotional pop dialog only when no newer version exists. Results and flags
 * are kept through CacheUtil under string keys such as "jwt", "popId", "closedPopId", "splash" and
 * "loadPageFrom". Incoming events switch tabs by index. The back key goes first to the points mall
 * page, then needs a second press to exit.
 */
package com.app.exchangestation.activity

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentPagerAdapter
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.app.exchangestation.CheckboxCallback
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.dialog.PopDialog
import com.app.exchangestation.dialog.UpdateDialog
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.fragment.HomeFragment2
import com.app.exchangestation.fragment.MainFragment
import com.app.exchangestation.fragment.MyFragment
import com.app.exchangestation.fragment.PointsMallFragment
import com.app.exchangestation.model.PopDialogData
import com.app.exchangestation.model.Splash
import com.app.exchangestation.model.User
import com.app.exchangestation.model.VersionInfo
import com.app.exchangestation.service.ApiService
import com.app.exchangestation.util.ActivityUtil
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.hzy.navigation.BottomNavigationBar
import com.hzy.navigation.util.ViewPagerUtil
import com.hzy.request.Request
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    /**
     * Kept as a field so onMessageEvent can switch pages after setup; it is only valid once
     * initView has run.
     */
    private lateinit var builder: BottomNavigationBar.Companion.Builder
    /**
     * Kept as a field so onBackPressed can compare it by identity with the page currently shown.
     */
    private lateinit var pointsMallFragment: PointsMallFragment

    override fun initView(bundle: Bundle?) {
        // The check avoids registering twice, which EventBus rejects; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        val user: User? = CacheUtil.getObject(this, "user", User::class.java)
        // A missing user gives null == 1, which is false, so no wealth page is added. The same
        // flag gates both the menu item and MainFragment, because pages are matched to menu items
        // by order.
        val needWealthPage = user?.showWealth == 1

        pointsMallFragment = PointsMallFragment()
        ViewPagerUtil.setViewPagerScrollSpeed(viewpager, false)
        builder = BottomNavigationBar.Companion.Builder()
            .with(this)
            .bottomNavigationView(bottom_navigation)
            .viewpager(viewpager)
            .addMenuItem(
                R.id.home_id,
                getString(R.string.home),
                R.mipmap.ic_home_checked,
                R.mipmap.ic_home_unchecked
            )
        // With the wealth page the indexes are home 0, wealth 1, points mall 2, mine 3; without it
        // they are home 0, points mall 1, mine 2.
        if (needWealthPage) {
            builder.addMenuItem(
                R.id.wealth_id,
                getString(R.string.wealth),
                R.mipmap.ic_wealth_checked,
                R.mipmap.ic_wealth_unchecked
            )
        }

        builder.addMenuItem(
            R.id.points_mall_id,
            getString(R.string.points_mall),
            R.mipmap.ic_exchange_checked,
            R.mipmap.ic_exchange_unchecked
        )
            .addMenuItem(
                R.id.mine_id,
                getString(R.string.mine),
                R.mipmap.ic_mine_checked,
                R.mipmap.ic_mine_unchecked
            )
            .notCanScroll(true)
            .setMenuItemTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.textColor
                ), ContextCompat.getColor(this, R.color.color_656565)
            )

        // Fragments must be added in the same order as the menu items above, or a tab opens the
        // wrong page.
        builder.addFragment(HomeFragment2())
        if (needWealthPage) {
            builder.addFragment(MainFragment())
        }
        //添加顺序同添加按钮顺序一样
        builder.addFragment(pointsMallFragment)
            .addFragment(MyFragment())
            .offScreenPageLimit(3)
            .build()

        // The three requests run independently. loadPopData is not started here; checkUpdate calls
        // it when no newer version is found.
        loadSplashImage()
        checkUpdate()
        //获取系统配置数据
        getSettingInfo()
    }

    private fun checkUpdate() {
        // A missing token is sent as an empty string.
        val jwt = CacheUtil.getString(this, "jwt")
        Request.Builder()
            .baseUrl("https://api.example/")
            .create(ApiService::class.java)
            .checkUpdate(jwt ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    // Each subscription is added to the activity's disposables collection from
                    // BaseActivity, along with those of the other requests.
                    disposables.add(d)
                }

                override fun onNext(t: ResponseBody) {
                    // The body can be read only once, so it is parsed into a JSON object a single
                    // time and every field is read from that object.
                    val json: JSONObject = JSON.parseObject(t.string())
                    val status = json.getIntValue("code")
                    // A code of 0 means success. Any other code shows the server's "msg" text
                    // instead.
                    if (status == 0) {
                        val versionInfo: VersionInfo? = JSON.parseObject(
                            json.getString("data"),
                            VersionInfo::class.java
                        )
                        versionInfo?.let {
                            // For example, a server code of 12 against an installed 11 shows the
                            // update dialog and skips the pop dialog, while 11 against 11 loads
                            // the pop data. If "data" parses to null, neither happens.
                            if (versionInfo.code > getVersionCode()) {
                                val updateDialog = UpdateDialog()
                                updateDialog.setVersionInfo(versionInfo)
                                // The update dialog cannot be dismissed with back or an outside
                                // tap.
                                updateDialog.isCancelable = false
                                updateDialog.show(
                                    supportFragmentManager,
                                    "updateDialog"
                                )
                            } else {
                                loadPopData()
                            }
                        }
                    } else {
                        val msg = json.getString("msg")
                        msg.toast(this@MainActivity)
                    }
                }

                override fun onError(e: Throwable) {
                    // For an HTTP error status the error body text is toasted. Any other failure,
                    // such as no connection, shows a fixed network message.
                    if (e is HttpException) {
                        val body = e.response().errorBody()
                        body!!.string().toast(this@MainActivity)
                    } else {
                        "似乎没网了，请检查您的网络设置".toast(this@MainActivity)
                    }
                }
            })
    }

    /**
     * Returns 0 when the package lookup fails, so any positive server code then counts as newer.
     */
    private fun getVersionCode(): Int {
        var versionCode = 0
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            val pm = packageManager
            val packageInfo = pm.getPackageInfo(this.packageName, 0)
            versionCode = packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode
    }

    /**
     * Delivered on the main thread, so the builder and views can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        when (event.eventType) {
            // Acts only when the wealth page exists. In that case index 1 is the wealth page,
            // selected after ActivityUtil.finishCurrentActivity is called.
            MessageEvent.SELECTED_WEALTH -> {
                val user: User? = CacheUtil.getObject(this, "user", User::class.java)
                val needWealthPage = user?.showWealth == 1
                if (needWealthPage) {
                    ActivityUtil.finishCurrentActivity()
                    builder.setSelectedItem(1)
                }
            }
            // Selects whichever page is at index 1; which page that is depends on the tab order
            // built in initView.
            MessageEvent.SELECTED_STRATEGY_TAB -> {
                builder.setSelectedItem(1)
            }
            MessageEvent.CLOSE_MAIN_PAGE -> {
                finish()
            }
            // Selects whichever page is at index 2, under the same tab order as above.
            MessageEvent.SELECTED_POINTS_MALL_TAB -> {
                builder.setSelectedItem(2)
            }
        }
    }

    private fun loadPopData() {
        val jwt = CacheUtil.getString(this, "jwt")
        Request.Builder()
            .baseUrl("https://api.example/")
            .create(ApiService::class.java)
            .loadPopData(jwt ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(t: ResponseBody) {
                    val json: JSONObject = JSON.parseObject(t.string())
                    val status = json.getIntValue("code")
                    if (status == 0) {
                        val data = json.getString("data")
                        val popDialogData: PopDialogData? = JSON.parseObject(
                            data,
                            PopDialogData::class.java
                        )
                        // Holds the id of the last pop dialog shown, or an empty value before the
                        // first one.
                        val popId = CacheUtil.getString(this@MainActivity, "popId")
                        // Since && binds tighter than ||, the dialog is shown when nothing is
                        // cached or the id differs. It is also shown when the id matches and the
                        // closedPopId flag is false. Example: cached "a" with new "a" and the flag
                        // true shows nothing, while cached "a" with new "b" shows the dialog.
                        if (popDialogData != null) {
                            //第一次收到弹框信息
                            //或者收到的弹框信息的id和本地已缓存的不一致
                            //或者收到的弹框信息的id和本地已缓存的一致，但本地缓存的关闭弹框数显示弹框
                            if (TextUtils.isEmpty(popId) || popId != popDialogData.id
                                || popId == popDialogData.id && !CacheUtil.getBoolean(
                                    this@MainActivity,
                                    "closedPopId"
                                )
                            ) {
                                // The id is stored before the image loads, so it is cached even if
                                // the image later fails and no dialog appears.
                                CacheUtil.putString(this@MainActivity, "popId", popDialogData.id)
                                // The image is preloaded into the disk and memory caches, and the
                                // dialog is created only when the image is ready. On failure no
                                // dialog is shown.
                                Glide.with(this@MainActivity).load(popDialogData.imgSrc).apply(
                                    RequestOptions().skipMemoryCache(false)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                ).listener(object : RequestListener<Drawable> {
                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any?,
                                        target: Target<Drawable>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        val dialog = PopDialog()
                                        dialog.setPopData(popDialogData)
                                        dialog.isCancelable = false
                                        dialog.setCancelCallback(object : CheckboxCallback {
                                            // The checkbox state is stored under one key for all
                                            // ids. It decides whether a pop with the same id shows
                                            // again on the next launch.
                                            override fun setCallback(close: Boolean) {
                                                CacheUtil.putBoolean(
                                                    this@MainActivity,
                                                    "closedPopId",
                                                    close
                                                )
                                            }
                                        })
                                        dialog.show(
                                            supportFragmentManager,
                                            "pop"
                                        )
                                        // Returning false lets Glide finish its normal handling of
                                        // the loaded resource.
                                        return false
                                    }

                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Drawable>?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        return false
                                    }

                                }).preload()
                            }
                        }
                    } else {
                        val msg = json.getString("msg")
                        msg.toast(this@MainActivity)
                    }
                }

                override fun onError(e: Throwable) {
                    if (e is HttpException) {
                        val body = e.response().errorBody()
                        body!!.string().toast(this@MainActivity)
                    } else {
                        "似乎没网了，请检查您的网络设置".toast(this@MainActivity)
                    }
                }
            })
    }

    /**
     * This request sends no token, unlike the other three.
     */
    private fun getSettingInfo() {
        Request.Builder()
            .baseUrl("https://api.example/")
            .create(ApiService::class.java)
            .getSettingInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(t: ResponseBody) {
                    val json: JSONObject = JSON.parseObject(t.string())
                    val status = json.getIntValue("code")
                    val data = json.getString("data")
                    if (status == 0) {
                        val dataObj = JSON.parseObject(data)
                        // fastjson's getIntValue gives 0 when the field is missing, so 0 is what
                        // gets cached then.
                        val loadPageFrom = dataObj.getIntValue("loadPageFrom")
                        CacheUtil.putInt(this@MainActivity, "loadPageFrom", loadPageFrom)
                    } else {
                        val msg = json.getString("msg")
                        msg.toast(this@MainActivity)
                    }
                }

                override fun onError(e: Throwable) {
                    if (e is HttpException) {
                        val body = e.response().errorBody()
                        body!!.string().toast(this@MainActivity)
                    } else {
                        "似乎没网了，请检查您的网络设置".toast(this@MainActivity)
                    }
                }
            })
    }

    private fun loadSplashImage() {
        val jwt = CacheUtil.getString(this, "jwt")
        // This request goes through HttpUtil's shared service rather than a freshly built Request.
        HttpUtil.getApiService().loadSplashImage(jwt ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(t: ResponseBody) {
                    val json: JSONObject = JSON.parseObject(t.string())
                    val status = json.getIntValue("code")
                    val data = json.getString("data")
                    if (status == 0) {
                        // A parsed splash is cached as an object. A null result clears the
                        // "splash" key so no stale image remains.
                        val splash: Splash? = JSON.parseObject(data, Splash::class.java)
                        splash?.let { CacheUtil.putObject(this@MainActivity, "splash", splash) }
                            ?: CacheUtil.clearStringData(this@MainActivity, "splash")
                    } else {
                        val msg = json.getString("msg")
                        msg.toast(this@MainActivity)
                    }
                }

                override fun onError(e: Throwable) {
                    if (e is HttpException) {
                        val body = e.response().errorBody()
                        body!!.string().toast(this@MainActivity)
                    } else {
                        "似乎没网了，请检查您的网络设置".toast(this@MainActivity)
                    }
                }

            })
    }

    override fun initLayout(): Int {
        return R.layout.activity_main
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and shows the exit
     * hint.
     */
    private var mExitTime = 0L
    override fun onBackPressed() {
        // When the points mall page is current and visible, it gets the back key first; a true
        // result means it handled the key, so nothing else happens.
        if ((viewpager.adapter as FragmentPagerAdapter).getItem(viewpager.currentItem) === pointsMallFragment) {
            if (!pointsMallFragment.isHidden) {
                if (pointsMallFragment.onBackPressed()) return
            }
        }
        // For example, a press at time t shows the hint, and a second press before t+2000 ms
        // finishes the activity. A second press after 2500 ms shows the hint again and restarts
        // the window.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            "再按一次退出程序".toast(this)
            mExitTime = System.currentTimeMillis()
        } else {
            finish()
        }
    }
}
