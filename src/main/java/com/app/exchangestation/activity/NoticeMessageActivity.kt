package com.app.exchangestation.activity

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.adapter.NoticeMessageAdapter
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.NoticeMessage
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.toast
import com.jaeger.library.StatusBarUtil
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

/**
 * 消息通知列表
 */
class NoticeMessageActivity : BaseActivity() {

    override fun initLayout(): Int {
        StatusBarUtil.setLightMode(this)
        return R.layout.activity_notice_message
    }

    override fun initView(savedInstanceState: Bundle?) {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.itemAnimator = DefaultItemAnimator()
        loadNoticeMessage()
    }

    private fun loadNoticeMessage() {
        val jwt = CacheUtil.getString(this, "jwt")
        HttpUtil.getApiService().loadNotice(jwt ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onComplete() {
                }

                override fun onNext(t: ResponseBody) {
                    val json = JSON.parseObject(t.string())
                    if (json.getIntValue("code") == 0) {
                        val list = JSON.parseArray(json.getString("data"), NoticeMessage::class.java)
                            ?: mutableListOf()
                        findViewById<RecyclerView>(R.id.recyclerView).adapter =
                            NoticeMessageAdapter(this@NoticeMessageActivity, R.layout.item_notice_message, list)
                        findViewById<View>(R.id.tvEmpty).visibility =
                            if (list.isEmpty()) View.VISIBLE else View.GONE
                    } else {
                        toast(json.getString("msg"), this@NoticeMessageActivity)
                    }
                }

                override fun onError(e: Throwable) {
                    if (e is HttpException) {
                        val error = e.response().errorBody()?.string()
                        toast(error, this@NoticeMessageActivity)
                    } else {
                        toast("似乎没网了，请检查您的网络设置", this@NoticeMessageActivity)
                    }
                }
            })
    }
}
