/*
 * Collects free-text feedback and submits it to the server with the cached jwt. A tap on the
 * commit button, filtered by FastClickUtil, runs commitFeedback. That method checks the trimmed
 * text, shows a loading dialog that outside touches cannot cancel, and sends the request on the io
 * scheduler, handling the result on the main thread. Both the success and error callbacks dismiss
 * the dialog. Code 0 closes the screen, and any other code shows the server's message.
 */
package com.app.exchangestation.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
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
import okhttp3.ResponseBody

class FeedbackActivity : BaseActivity(), View.OnClickListener {
    override fun initLayout(): Int {
        StatusBarUtil.setLightMode(this)
        return R.layout.activity_feedback
    }

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tvCommit).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvCommit -> {
                if (FastClickUtil.isFastClick()) {
                    return
                }
                commitFeedback()
            }
        }
    }

    private fun commitFeedback() {
        val etSuggest = findViewById<EditText>(R.id.etSuggest)
        val suggest = etSuggest.text.toString().trim()
        // Whitespace-only input trims to empty and is rejected here, before any dialog or request
        // is created.
        if (TextUtils.isEmpty(suggest)) {
            toast("请先填写反馈信息", this)
            return
        }
        val jwt = CacheUtil.getString(this, "jwt")
        val dialog =
            LoadingDialog.Builder(this).cancelOutside(false).setMessage("提交中...").create()
        dialog.show()
        // A missing jwt is sent as an empty string instead of skipping the request.
        HttpUtil.getApiService().commitFeedback(jwt ?: "", suggest).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onComplete() {
                }

                override fun onNext(t: ResponseBody) {
                    dialog.dismiss()
                    // The body is parsed as a JSON object. Code 0 means success, and for any other
                    // code the toast text comes from the message field.
                    val json = JSON.parseObject(t.string())
                    if (json.getIntValue("code") == 0) {
                        toast("感谢您的意见，我们会及时处理。", this@FeedbackActivity)
                        onBackPressed()
                    } else {
                        val msg = json.getString("message")
                        toast(msg, this@FeedbackActivity)
                    }
                }

                override fun onError(e: Throwable) {
                    dialog.dismiss()
                    // HTTP error statuses show the raw error body text, and any other throwable is
                    // reported as a connectivity problem.
                    if (e is HttpException) {
                        val error = e.response().errorBody()
                        val errorText = error?.string()
                        toast(errorText!!, this@FeedbackActivity)
                    } else {
                        toast("似乎没网了，请检查您的网络设置", this@FeedbackActivity)
                    }
                }
            })
    }
}
