/*
 * Runs sign-in with a phone number and an SMS code, and on first launch asks for consent before
 * the screen can be used. Tapping the get-code view checks the phone number, starts a countdown
 * and requests a code; a successful reply stores a "bizCode" in CacheUtil. login() reads that
 * cached bizCode together with the typed code and the agreement checkbox, then posts them. On
 * success it caches jwt, shareCode and the parsed User, and moves on to MainActivity. Both the
 * consent dialog and the agreement line build SpannableStrings whose clickable parts open
 * WebViewActivity, passing the cached jwt in the page URL.
 */
package com.app.exchangestation.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.dialog.PermissionDialog
import com.app.exchangestation.model.User
import com.app.exchangestation.service.ApiService
import com.app.exchangestation.util.ActivityUtil
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.CodeUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.toast
import com.hzy.request.Request
import com.hzy.utils.CountDownTimerUtil
import com.hzy.views.loading.LoadingDialog
import com.jaeger.library.StatusBarUtil
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

/**
 * Handles clicks for the get-code, login and password-login views through the single onClick
 * dispatcher below.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {

    /**
     * Loading dialog created anew by each login() call and dismissed in every response and error
     * branch.
     */
    private var dialog: LoadingDialog? = null

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtil.setLightMode(this)
        findViewById<TextView>(R.id.tvGetAuthCode).setOnClickListener(this)
        findViewById<TextView>(R.id.tvLogin).setOnClickListener(this)
        findViewById<TextView>(R.id.tvPasswordLogin).setOnClickListener(this)
        // Builds the agreement line and its checkbox behaviour, which login() later reads.
        userAgreement()

        // The consent dialog appears until its confirm button stores "grantPermission" as true, so
        // later launches skip it.
        if (!CacheUtil.getBoolean(this, "grantPermission")) {
            showPermissionDialog()
        }
    }

    private fun showPermissionDialog() {
        val str = getString(R.string.permission_message)
        // Each bracketed title is six characters long, so every span for a title covers index to
        // index + 6.
        val index1 = str.indexOf("《用户协议》")
        val index2 = str.indexOf("《隐私政策》")
        val spanInfo = SpannableString(str)
        spanInfo.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this@LoginActivity, R.color.color_ffc066)),
                index1, index1 + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spanInfo.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this@LoginActivity, R.color.color_ffc066)),
                index2, index2 + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // Shrinks the text to 80% size, starting five characters before the first title and ending
        // after the second title.
        spanInfo.setSpan(
                RelativeSizeSpan(0.8f),
                index1 - 5, index2 + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // The FastClickUtil guard drops taps that come too fast, so quick repeated taps do not
        // open several web pages.
        val clickableSpanClause = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (!FastClickUtil.isFastClick()) {
                    val intent = Intent(this@LoginActivity, WebViewActivity::class.java)
                    val jwt = CacheUtil.getString(this@LoginActivity, "jwt")
                    // The cached jwt is added to the page URL as a query parameter.
                    intent.putExtra("url", "https://app-host.example/protocol.html?jwt=$jwt")
                    startActivity(intent)
                }
            }

            // Replaces the default link look with the highlight colour and no underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@LoginActivity, R.color.color_ffc066)
                ds.isUnderlineText = false
            }
        }
        spanInfo.setSpan(clickableSpanClause, index1, index1 + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        val clickableSpanPolicy = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (!FastClickUtil.isFastClick()) {
                    val intent = Intent(this@LoginActivity, WebViewActivity::class.java)
                    val jwt = CacheUtil.getString(this@LoginActivity, "jwt")
                    intent.putExtra("url", "https://app-host.example/privacy.html?jwt=$jwt")
                    startActivity(intent)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@LoginActivity, R.color.color_ffc066)
                ds.isUnderlineText = false
            }
        }
        spanInfo.setSpan(clickableSpanPolicy, index2, index2 + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        val dialog = PermissionDialog()
        // The dialog cannot be dismissed, so the user must choose a button: disagreeing exits the
        // app through ActivityUtil, and agreeing records consent.
        dialog.setCancelable(false)
        dialog.setTitle("欢迎来到兑站")
        dialog.setCancel("不同意")
        dialog.setConfirm("同意")
        dialog.setMessage(spanInfo)
        dialog.isCenterShowMessage(false)
        dialog.setCancelClickListener(View.OnClickListener {
            ActivityUtil.exitApp(this@LoginActivity)
        })
        dialog.setConfirmClickListener(View.OnClickListener {
            CacheUtil.putBoolean(this@LoginActivity, "grantPermission", true)
            dialog.dismiss()
        })
        dialog.show(supportFragmentManager, "showPermissionDialog")
    }

    override fun initLayout(): Int {
        return R.layout.activity_login
    }

    /**
     * Routes taps by view id; a null view or an unknown id falls through and does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvGetAuthCode -> {
                getAuthCode()
            }
            R.id.tvLogin -> {
                login()
            }
            R.id.tvPasswordLogin -> {
                startActivity(Intent(this, PasswordLoginActivity::class.java))
                // Password login replaces this screen rather than stacking on top of it.
                ActivityUtil.finishActivity(this)
            }
        }
    }

    /**
     * 用户协议
     */
    private fun userAgreement() {
        // The spans use fixed offsets into the clause string resource: 0–9 toggles the checkbox,
        // 9–15 and 16–22 are the two links. If the resource text changes, these offsets must
        // change with it.
        val spanInfo = SpannableString(getString(R.string.clause))
        spanInfo.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_ffc066)),
                9, 15, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spanInfo.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_ffc066)),
                16, 22, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // Tapping the leading text flips the checkbox, so it behaves like a label for the box.
        val clickableSpanFirst = object : ClickableSpan() {
            override fun onClick(widget: View) {
                findViewById<CheckBox>(R.id.cbClause).isChecked = !findViewById<CheckBox>(R.id.cbClause).isChecked
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@LoginActivity, R.color.color_999999)
                ds.isUnderlineText = false
            }
        }
        spanInfo.setSpan(clickableSpanFirst, 0, 9, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        val clickableSpanClause = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (!FastClickUtil.isFastClick()) {
                    val intent = Intent(this@LoginActivity, WebViewActivity::class.java)
                    val jwt = CacheUtil.getString(this@LoginActivity, "jwt")
                    intent.putExtra("url", "https://app-host.example/protocol.html?jwt=$jwt")
                    startActivity(intent)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@LoginActivity, R.color.color_ffc066)
                ds.isUnderlineText = false
            }
        }
        spanInfo.setSpan(clickableSpanClause, 9, 15, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        val clickableSpanPolicy = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (!FastClickUtil.isFastClick()) {
                    val intent = Intent(this@LoginActivity, WebViewActivity::class.java)
                    val jwt = CacheUtil.getString(this@LoginActivity, "jwt")
                    intent.putExtra("url", "https://app-host.example/privacy.html?jwt=$jwt")
                    startActivity(intent)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@LoginActivity, R.color.color_ffc066)
                ds.isUnderlineText = false
            }
        }
        spanInfo.setSpan(clickableSpanPolicy, 16, 22, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // LinkMovementMethod lets the ClickableSpans receive taps; the transparent highlight
        // removes the pressed background.
        findViewById<TextView>(R.id.tvClause).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tvClause).highlightColor = Color.TRANSPARENT
        findViewById<TextView>(R.id.tvClause).text = spanInfo
        findViewById<CheckBox>(R.id.cbClause).setOnCheckedChangeListener { _, isChecked -> }
    }

    /**
     * 获取验证码
     */
    private fun getAuthCode() {
        // Spaces are removed before the length check, so "123 4567 8901" becomes "12345678901" and
        // passes the 11-character test.
        val phoneNumber = findViewById<EditText>(R.id.etCellphone).text.toString().trim().replace(" ", "")

        if (phoneNumber.length != 11) {
            getString(R.string.please_input_right_cellphone).toast(this)
            return
        }
        // 倒计时1分钟
        val countDownTimerUtil = CountDownTimerUtil(this, 60 * 1000, 1000, findViewById(R.id.tvGetAuthCode))
                .onSuffixFinishText("s")
        countDownTimerUtil.start()
        // This request builds its own client with the shared okHttpClient instead of using
        // HttpUtil.getApiService().
        val apiService = Request.Builder().baseUrl("https://app-host.example/")
                .client(HttpUtil.okHttpClient).create(ApiService::class.java)
        // A value derived from the phone number by CodeUtil is sent together with the number.
        val code = CodeUtil.createMagicCode(phoneNumber)
        apiService.getAuthCode(phoneNumber, code).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {
                        // Each subscription is added to the inherited disposables collection.
                        disposables.add(d)
                    }

                    override fun onNext(t: ResponseBody) {
                        // A "code" of 0 means success. The "data" string is then cached as
                        // bizCode, and login() requires it.
                        val jsonObject = JSON.parseObject(t.string())
                        if (jsonObject.getIntValue("code") == 0) {
                            val bizCode = jsonObject.getString("data")
                            CacheUtil.putString(this@LoginActivity, "bizCode", bizCode)
                            "发送成功，请注意查收".toast(this@LoginActivity)
                        } else {
                            countDownTimerUtil.close()
                            val msg = jsonObject.getString("msg")
                            msg.toast(this@LoginActivity)
                        }
                    }

                    // An HTTP error shows the raw error body as a toast; any other error is
                    // reported as a network problem.
                    override fun onError(e: Throwable) {
                        countDownTimerUtil.close()
                        if (e is HttpException) {
                            val msg = e.response()?.errorBody()?.string()
                            msg!!.toast(this@LoginActivity)
                        } else {
                            "似乎没网了，请检查您的网络设置".toast(this@LoginActivity)
                        }
                    }
                })
    }

    private fun login() {
        // The checks run in order: cached bizCode, then the typed code, then the agreement
        // checkbox. The first one that fails shows its toast and stops the login.
        val bizCode = CacheUtil.getString(this, "bizCode") ?: ""
        val code = findViewById<EditText>(R.id.etAuthCode).text.toString().trim().replace(" ", "")
        if (TextUtils.isEmpty(bizCode)) {
            "请先获取短信验证码".toast(this)
            return
        }
        if (TextUtils.isEmpty(code)) {
            "请输入验证码".toast(this)
            return
        }
        if (!findViewById<CheckBox>(R.id.cbClause).isChecked) {
            "请勾选用户协议再登录".toast(this)
            return
        }
        // A tap outside the dialog does not close it, so the user cannot start a second login
        // while this one is pending.
        dialog = LoadingDialog.Builder(this).cancelOutside(false).setMessage("登录中...").create()
        dialog?.show()
        HttpUtil.getApiService().login(bizCode, code).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: ResponseBody) {
                        val jsonObject = JSON.parseObject(t.string())
                        val code = jsonObject.getIntValue("code")
                        // jwt and shareCode are read from the top level of the reply, not from
                        // "data".
                        val jwt = jsonObject.getString("jwt")
                        val shareCode = jsonObject.getString("shareCode")
                        if (code == 0) {
                            // The User comes from the "data" string. It is cached with jwt, and
                            // with shareCode, which is stored as an empty string when absent.
                            val user = JSON.parseObject(jsonObject.getString("data"), User::class.java)
                            CacheUtil.putString(this@LoginActivity, "jwt", jwt)
                            CacheUtil.putString(this@LoginActivity, "shareCode", shareCode ?: "")
                            CacheUtil.putObject(this@LoginActivity, "user", user)
                            dialog?.dismiss()
                            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                            // This screen is finished 1000 ms after MainActivity starts.
                            Handler().postDelayed({
                                finish()
                            }, 1000)
                        } else {
                            dialog?.dismiss()
                            val msg = jsonObject.getString("msg")
                            msg.toast(this@LoginActivity)
                        }
                    }

                    // Only the loading dialog is dismissed here; the cached bizCode stays, so a
                    // retry can reuse it.
                    override fun onError(e: Throwable) {
                        dialog?.dismiss()
                        if (e is HttpException) {
                            val msg = e.response()?.errorBody()?.string()
                            msg!!.toast(this@LoginActivity)
                        } else {
                            "似乎没网了，请检查您的网络设置".toast(this@LoginActivity)
                        }
                    }
                })
    }
}
