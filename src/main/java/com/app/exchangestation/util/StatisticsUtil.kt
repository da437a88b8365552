/*
 * Reports a key event for a product to the server without waiting on the result. It reads the
 * cached jwt token, sends it with the product id on the IO scheduler, and delivers the outcome on
 * the main thread. Success is parsed but changes nothing; only failures reach the user, as a
 * toast.
 */
package com.app.exchangestation.util

import android.content.Context

import com.app.exchangestation.service.ApiService
import com.alibaba.fastjson.JSON
import com.hzy.request.Request
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

/**
 * 统计工具类
 *
 */
object StatisticsUtil {
    /**
     * 统计关键事件
     * @param context 上下文
     * @param productId 产品id
     */
    fun statistics(context: Context, productId: String) {
        val jwt = CacheUtil.getString(context, "jwt")
        // This client is built without HttpUtil's timeout settings. Observing on the main thread
        // is what lets the callbacks below show toasts.
        Request.Builder()
            .baseUrl("https://api.example/")
            .create(ApiService::class.java)
            .statistics(jwt ?: "", productId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                // An HttpException means the server answered with an error status, and its error
                // body text is shown as is. Any other error is treated as lost connectivity.
                override fun onError(e: Throwable) {
                    if (e is HttpException) {
                        val body = e.response().errorBody()
                        val s = body?.string()
                        toast(s!!, context)
                    } else {
                        toast("似乎没网了，请检查您的网络设置", context)
                    }
                }

                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {

                }

                // This reads the body as JSON and extracts its code field.
                override fun onNext(t: ResponseBody) {
                    val res = t.string()
                    val jsonObj = JSON.parseObject(res)
                    val code = jsonObj.getIntValue("code")
                }

            })
    }
}
