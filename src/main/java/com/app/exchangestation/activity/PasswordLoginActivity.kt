/*
 * Lets a user sign in with a cellphone number and password, or switch to the code-based
 * LoginActivity. initView wires both buttons and builds the agreement text, whose clickable spans
 * either toggle the agreement checkbox or open a web page in WebViewActivity. login checks the
 * inputs and the checkbox, calls loginByPwd on an IO thread and handles the reply on the main
 * thread. Only a reply with code 0 caches the jwt, shareCode and User and opens MainActivity; any
 * other code or error just shows a toast.
 */
package com.app.exchangestation.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox

import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.User
import com.app.exchangestation.util.ActivityUtil
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.toast
import com.hzy.views.loading.LoadingDialog
import com.jaeger.library.StatusBarUtil
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_password_login.*

import okhttp3.ResponseBody

/**
 * 用户密码登录Activity
 */
class PasswordLoginActivity : BaseActivity(), View.OnClickListener {

    /**
     * Loading dialog for the login request; login creates a new one on each call, and both reply
     * branches and the error path dismiss it.
     */
    private var dialog: LoadingDialog? = null

    override fun initLayout(): Int {
        return R.layout.activity_password_login
    }

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtil.setLightMode(this)

        tvLogin.setOnClickListener(this)
        tvAuthCodeLogin.setOnClickListener(this)

        userAgreement()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvLogin -> login()
            R.id.tvAuthCodeLogin -> {
                // LoginActivity is started first, and only then is this activity handed to
                // ActivityUtil.finishActivity.
                startActivity(Intent(this, LoginActivity::class.java))
                ActivityUtil.finishActivity(this)
            }
        }
    }

    /**
     * 用户协议
     */
    private fun userAgreement() {
        // The span ranges here and below are fixed character offsets into the clause string, so
        // that resource must be at least 22 characters long or setSpan throws; offsets 15 to 16
        // get no span.
        val text = SpannableString(getString(R.string.clause))
        text.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_ffc066)),
            9, 15,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        text.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_ffc066)),
            16, 22,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Characters 0 to 9 act as a tap target for the agreement checkbox: a tap flips its
        // checked state, and updateDrawState keeps them grey and non-underlined instead of the
        // default link look.
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                findViewById<CheckBox>(R.id.cbClause).isChecked = !findViewById<CheckBox>(R.id.cbClause).isChecked
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@PasswordLoginActivity, R.color.color_999999)
                ds.isUnderlineText = false
            }
        }, 0, 9, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        // Characters 9 to 15 open the first agreement page in WebViewActivity with the cached jwt
        // appended as a query parameter, but only when FastClickUtil.isFastClick returns false.
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (!FastClickUtil.isFastClick()) {
                    val mIntent = Intent(this@PasswordLoginActivity, WebViewActivity::class.java)
                    mIntent.putExtra(
                        "url",
                        "https://app.example/protocol.html?jwt=" + CacheUtil.getString(
                            this@PasswordLoginActivity,
                            "jwt"
                        )
                    )
                    startActivity(mIntent)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@PasswordLoginActivity, R.color.color_ffc066)
                ds.isUnderlineText = false
            }
        }, 9, 15, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        // Characters 16 to 22 work the same way but open the second page.
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (!FastClickUtil.isFastClick()) {
                    val mIntent = Intent(this@PasswordLoginActivity, WebViewActivity::class.java)
                    mIntent.putExtra(
                        "url",
                        "https://app.example/privacy.html?jwt=" + CacheUtil.getString(
                            this@PasswordLoginActivity,
                            "jwt"
                        )
                    )
                    startActivity(mIntent)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@PasswordLoginActivity, R.color.color_ffc066)
                ds.isUnderlineText = false
            }
        }, 16, 22, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        // LinkMovementMethod is what lets the ClickableSpans receive taps; the transparent
        // highlight hides the colour it would draw behind a pressed span.
        tvClause.movementMethod = LinkMovementMethod.getInstance()
        tvClause.highlightColor = Color.TRANSPARENT
        tvClause.text = text

        cbClause.setOnCheckedChangeListener { _, _ -> }
    }

    /**
     * 用户密码登录
     */
    private fun login() {
        // All spaces are removed, so a field holding only spaces counts as empty and is rejected
        // below.
        val cellphone = etCellphone.text.toString().trim().replace(" ", "")
        val password = etPassword.text.toString().trim().replace(" ", "")
        if (TextUtils.isEmpty(cellphone)) {
            "请输入用户名".toast(this)
            return
        }
        if (TextUtils.isEmpty(password)) {
            "请输入密码".toast(this)
            return
        }
        // The request is sent only when both fields are non-empty and the checkbox is checked;
        // each failed check shows a toast and returns.
        if (!cbClause.isChecked) {
            "请勾选用户协议再登录".toast(this)
            return
        }

        dialog = LoadingDialog.Builder(this).cancelOutside(false).setMessage("登录中...").create()
        dialog?.show()

        HttpUtil.getApiService().loginByPwd(cellphone, password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                // The subscription is added to the base class's disposables collection.
                override fun onSubscribe(d: Disposable) { disposables.add(d) }

                override fun onNext(t: ResponseBody) {
                    // The whole body is parsed as one JSON object; jwt and shareCode are read from
                    // its top level, not from the data field.
                    val data = JSON.parseObject(t.string())
                    val code = data.getIntValue("code")
                    val jwt = data.getString("jwt")
                    val shareCode = data.getString("shareCode")
                    // Only code 0 counts as success; the User is parsed from the string held in
                    // the data field, and a missing shareCode is stored as an empty string.
                    if (code == 0) {
                        val user = JSON.parseObject(data.getString("data"), User::class.java)
                        CacheUtil.putString(this@PasswordLoginActivity, "jwt", jwt)
                        CacheUtil.putString(this@PasswordLoginActivity, "shareCode", shareCode ?: "")
                        CacheUtil.putObject(this@PasswordLoginActivity, "user", user)
                        dialog?.dismiss()
                        startActivity(Intent(this@PasswordLoginActivity, MainActivity::class.java))
                        // MainActivity is started first and this screen finishes one second later
                        // through a posted Handler callback.
                        Handler().postDelayed({
                            finish()
                        }, 1000)
                    } else {
                        dialog?.dismiss()
                        // For any non-zero code the server's msg text becomes the toast.
                        val message = data.getString("msg")
                        message.toast(this@PasswordLoginActivity)
                    }
                }

                override fun onError(e: Throwable) {
                    dialog?.dismiss()
                    // An HTTP error status shows the raw error body text; any other failure shows
                    // a generic no-network message.
                    if (e is HttpException) {
                        val body = e.response().errorBody()
                        body?.string()!!.toast(this@PasswordLoginActivity)
                    } else {
                        "似乎没网了，请检查您的网络设置".toast(this@PasswordLoginActivity)
                    }
                }

                override fun onComplete() {}

            })
    }
}
