/*
 * Shows the cached user's name, WeChat id, email and address in editable fields and sends the
 * edited values to the server when Save is tapped. initView fills the fields from the cached User
 * and wires the save button; saveInfomation reads the fields back and posts them with the cached
 * jwt. The request runs on an IO thread and its reply is handled on the main thread. A loading
 * dialog held in a field is shown for the request and dismissed when a reply or error arrives. On
 * success a LOAD_USER_INFOMATION event is posted and the screen closes.
 */
package com.app.exchangestation.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.model.User
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.toast
import com.hzy.views.loading.LoadingDialog
import com.jaeger.library.StatusBarUtil
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus

class ShippingAddressActivity : BaseActivity() {

    /**
     * Created anew on each save and kept here so the Observer callbacks can dismiss it.
     */
    private var dialog: LoadingDialog? = null

    override fun initLayout(): Int {
        StatusBarUtil.setLightMode(this)
        return R.layout.activity_shipping_address
    }

    override fun initView(savedInstanceState: Bundle?) {
        initInfomation()
        findViewById<TextView>(R.id.tvSave).setOnClickListener { saveInfomation() }
    }

    private fun initInfomation() {
        // If the cached user or any of its properties is null, that field is set to an empty
        // string.
        val user = CacheUtil.getObject(this, "user", User::class.java)
        findViewById<EditText>(R.id.etUsername).setText(user?.name ?: "")
        // The etIdcardno field holds the WeChat id
        findViewById<EditText>(R.id.etIdcardno).setText(user?.wechat ?: "")
        findViewById<EditText>(R.id.etEmail).setText(user?.email ?: "")
        findViewById<EditText>(R.id.etAddress).setText(user?.address ?: "")
    }

    private fun saveInfomation() {
        val username = findViewById<EditText>(R.id.etUsername).text.toString().trim()
        // Inner spaces are removed as well as the edges, so " ab c " is sent as "abc"; only the
        // username keeps its inner spaces.
        val wechat = findViewById<EditText>(R.id.etIdcardno).text.toString().trim().replace(" ", "")
        val email = findViewById<EditText>(R.id.etEmail).text.toString().trim().replace(" ", "")
        val address = findViewById<EditText>(R.id.etAddress).text.toString().trim().replace(" ", "")

        // When no jwt is cached, an empty string is sent in its place.
        val jwt = CacheUtil.getString(this, "jwt")

        dialog = LoadingDialog.Builder(this).cancelOutside(false).setMessage("保存中...").create()
        dialog?.show()
        HttpUtil.getApiService()
            .editInfomation(
                jwt ?: "",
                username,
                wechat,
                email,
                address
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(responseBody: ResponseBody) {
                    val jsonObject = JSON.parseObject(responseBody.string())
                    // getIntValue gives 0 when "code" is absent, so such a reply takes the success
                    // branch.
                    val code = jsonObject.getIntValue("code")
                    dialog?.dismiss()
                    if (code == 0) {
                        EventBus.getDefault().post(MessageEvent(MessageEvent.LOAD_USER_INFOMATION, null))
                        toast("保存成功", this@ShippingAddressActivity)
                        finish()
                    } else {
                        // The server's message text is shown to the user as it is.
                        val msg = jsonObject.getString("msg")
                        toast(msg, this@ShippingAddressActivity)
                    }
                }

                override fun onError(e: Throwable) {
                    dialog?.dismiss()
                    // An HttpException carries the server's response, and its error body text is
                    // shown raw; any other error is reported as a network problem.
                    if (e is HttpException) {
                        val error = e.response().errorBody()!!.string()
                        toast(error, this@ShippingAddressActivity)
                    } else {
                        toast("似乎没网了，请检查您的网络设置", this@ShippingAddressActivity)
                    }
                }

                override fun onComplete() {}
            })
    }
}
