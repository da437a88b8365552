/*
 * Chooses how the app starts and then hands off to the login or main screen. If the cached int
 * "loadPageFrom" is 20, it asks for phone-state, location and storage permissions and shows a
 * SplashAD in the container. Otherwise, or when permission is refused or no ad arrives, it shows
 * the cached Splash image with a per-second skip countdown. Meanwhile it refreshes the showWealth
 * flag on the cached user in the background. Every exit goes through skip(), and the flags closed,
 * isAdClicked and canJump keep the several timers, taps and ad callbacks from navigating twice.
 */
package com.app.exchangestation.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.Splash
import com.app.exchangestation.model.User
import com.app.exchangestation.service.ApiService
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.GlideHelper
import com.app.exchangestation.util.toast
import com.hzy.permissions.LarkPermissions
import com.hzy.request.Request
import com.jaeger.library.StatusBarUtil
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import okhttp3.ResponseBody

class SplashActivity : BaseActivity(), View.OnClickListener, SplashADListener {
    private var splashAD: SplashAD? = null
    /**
     * Becomes true on the first onResume and false on each onPause, so a resume after a pause,
     * such as coming back from a page the ad opened, jumps on at once.
     */
    private var canJump = false

    // 开屏广告拉取的超时时长(ms)
    private val minSplashTimeWhenNoAD = 0

    /**
     * Set once the user taps skip, the ad is dismissed or the ad countdown ends; the delayed skip
     * and the later ad callbacks check it so they don't navigate again.
     */
    private var closed = false
    /**
     * Set when a tap on the cached image opens its link, so the delayed skip does not start
     * another screen.
     */
    private var isAdClicked = false

    override fun initView(savedInstanceState: Bundle?) {
        isShowWealthModule()
        // Only the value 20 takes the ad path; any other stored value shows the cached splash at
        // once.
        if (CacheUtil.getInt(this, "loadPageFrom") != 20) {
            showLocalData()
        } else {
            // The ad shows its own countdown, so the local skip label is hidden.
            val tvCountdown: TextView = findViewById(R.id.tvCountdown)
            tvCountdown.visibility = View.GONE
            // The ad is fetched only from granted(); refusal and the settings redirect both fall
            // back to the cached splash.
            LarkPermissions.requestPermission(
                this,
                object : LarkPermissions.PermissionCallback {
                    override fun granted() {
                        val adContainer: RelativeLayout = findViewById(R.id.rvContainer)
                        fetchSplashAD(
                            this@SplashActivity,
                            adContainer,
                            "YOUR_SPLASH_POS_ID",
                            this@SplashActivity,
                            minSplashTimeWhenNoAD
                        )
                    }

                    override fun denied() {
                        showLocalData()
                    }

                    override fun goSettings() {
                        toast("请到设置中赋予该权限", this@SplashActivity)
                        showLocalData()
                    }
                }, "android.permission.READ_PHONE_STATE",  "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"
                )
        }
    }

    /**
     * Runs without a callback to the caller and is not awaited, so navigation may happen before it
     * finishes; a failed request is ignored.
     */
    private fun isShowWealthModule() {
        val jwt = CacheUtil.getString(this, "jwt")
        if (jwt != null) {
            Request.Builder()
                .baseUrl("https://api-server.example/")
                .create(ApiService::class.java)
                .showWealthModule(jwt)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(t: ResponseBody) {
                        val jsonObject =
                            JSON.parseObject(t.string())
                        val code = jsonObject.getIntValue("code")
                        // Only code 0 updates the cache; any other code leaves the cached user
                        // unchanged.
                        if (code == 0) {
                            val data =
                                JSON.parseObject(jsonObject.getString("data"))
                            val showWealth =
                                data.getIntValue("showWealth")
                            val user = CacheUtil.getObject(
                                this@SplashActivity,
                                "user",
                                User::class.java
                            )
                            // With no cached user there is nothing to update, so the value is
                            // dropped.
                            if (user != null) {
                                user.showWealth = showWealth
                                CacheUtil.putObject(this@SplashActivity, "user", user)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {}
                    override fun onComplete() {
                    }
                })
        }
    }

    private fun showLocalData() {
        // Without a cached Splash the page waits 3 seconds and loads an empty url, with the
        // default splash resource passed to GlideHelper.
        val splash = CacheUtil.getObject(this, "splash", Splash::class.java)
        var num = splash?.showTimeSecond ?: 3L
        val tvCountdown: TextView = findViewById(R.id.tvCountdown)
        tvCountdown.visibility = View.VISIBLE
        val bgImage: ImageView = findViewById(R.id.bgImage)
        bgImage.setOnClickListener(this)
        findViewById<TextView>(R.id.tvCountdown).setOnClickListener(this)
        val url = splash?.imgSrc ?: ""
        val imageView: ImageView = findViewById(R.id.bgImage)
        GlideHelper.loadImage(this, url, R.mipmap.ic_splash_bg_default, imageView)
        // The delay uses num before the countdown lowers it, so showTimeSecond 5 gives a skip
        // after 5000 ms.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!closed && !isAdClicked && !isFinishing) {
                skip()
            }
        }, num * 1000)

        //倒计时
        val timer = Timer()
        // Fires at once and then every second; with num 3 the label shows 3, 2, 1, 0 and then
        // stays at 0, because num only drops while above 0.
        timer.schedule(object : TimerTask() {
            override fun run() {
                // 页面关闭后停止倒计时
                if (isFinishing) {
                    // Cancelling here is what stops the timer once the page is finishing.
                    timer.cancel()
                    return
                }
                // TimerTask runs on the Timer's own thread, so the label is updated through
                // runOnUiThread.
                runOnUiThread(Runnable {
                    val textCountdown: TextView = findViewById(R.id.tvCountdown)
                    textCountdown.setText("跳过(" + num + "s)")
                    if (num > 0) {
                        num -= 1
                    }
                })
            }
        }, 0, 1000)
    }

    override fun initLayout(): Int {
        StatusBarUtil.setTranslucent(this)
        return R.layout.activity_splash
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.bgImage -> {
                val splash = CacheUtil.getObject(this, "splash", Splash::class.java)
                // A tap on the image does nothing unless the cached splash has a non-empty
                // goToUrl.
                if (splash != null && !TextUtils.isEmpty(splash.goToUrl)) {
                    isAdClicked = true
                    // MainActivity is started first so it sits under the web page on the back
                    // stack.
                    startActivity(Intent(this, MainActivity::class.java)) //先跳MainActivity
                    val intent = Intent(this, WebViewActivity::class.java)
                    intent.putExtra(
                        "url",
                        splash.goToUrl + if (splash.innerLink == 0) "" else "&jwt=" + CacheUtil.getString(
                                this,
                                "jwt"
                            )
                    )
                    startActivity(intent)
                    finish()
                }
            }
            R.id.tvCountdown -> {
                // FastClickUtil drops rapid repeat taps on the skip label.
                if (!FastClickUtil.isFastClick()) {
                    closed = true
                    skip()
                }
            }
        }
    }

    //跳转
    private fun skip() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
        )
        val user = CacheUtil.getObject(
            this,
            "user",
            User::class.java
        )
        // A cached user means the user is logged in, so they go to MainActivity; without one they
        // go to LoginActivity.
        startActivity(Intent(this, if (user == null) LoginActivity::class.java else MainActivity::class.java))
        finish()
    }

    /*开屏广告关闭时的回调*/
    override fun onADDismissed() {
        // The closed check keeps a dismissal that comes after onADTick already navigated from
        // navigating again.
        if (!FastClickUtil.isFastClick() && !closed) {
            closed = true
            next()
        }
    }

    /*开屏页面加载失败的回调*/
    override fun onNoAD(adError: AdError?) {
        showLocalData()
    }

    override fun onADExposure() {
    }

    override fun onADClicked() {
    }

    /*倒计时回调，倒计时结束时跳转*/
    override fun onADTick(millisUntilFinished: Long) {
        // Remaining time is rounded to whole seconds, so 499 ms rounds to 0 and jumps, while 500
        // ms rounds to 1 and waits.
        if (((millisUntilFinished / 1000f).roundToInt() == 0) && !closed) {
            closed = true
            skip()
        }
    }

    override fun onADPresent() {
    }

    //---拉取广告---
    private fun fetchSplashAD(
        activity: Activity?,
        adContainer: ViewGroup?,
        posId: String?,
        adListener: SplashADListener?,
        fetchDelay: Int
    ) {
        // This activity is passed as the listener, so the ad's callbacks arrive in the overrides
        // above.
        splashAD = SplashAD(activity, posId, adListener, fetchDelay)
        splashAD!!.fetchAndShowIn(adContainer)
    }

    override fun onADLoaded(expireTimestamp: Long) {
    }

    override fun onResume() {
        super.onResume()
        // The first resume only arms canJump; any later resume after a pause navigates away.
        if (canJump) {
            skip()
        }
        canJump = true
    }

    override fun onPause() {
        super.onPause()
        canJump = false
    }

    private fun next() {
        // Reached after closed is set. In the foreground it skips now; if the page is paused,
        // setting canJump lets the next onResume do the skip.
        if (canJump) {
            if (closed) {
                skip()
            }
            finish()
        }
        canJump = true
    }
}
