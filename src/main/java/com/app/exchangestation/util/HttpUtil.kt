/*
 * Builds ApiService clients over OkHttp with 30-second read and connect timeouts; both factory
 * methods use the same base URL and client settings.
 */
package com.app.exchangestation.util

import com.app.exchangestation.service.ApiService
import com.hzy.request.Request

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * http工具类
 *
 */
object HttpUtil {

    /**
     * This is a getter, not a stored value, so each access builds a new client.
     */
    val okHttpClient: OkHttpClient
        get() = OkHttpClient().newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .build()

    fun getApiService(): ApiService =
        Request.Builder()
            .baseUrl("https://api.example/")
            .client(okHttpClient)
            .create(ApiService::class.java)

    fun getUploadApiService(): ApiService =
        Request.Builder()
            .baseUrl("https://api.example/")
            .client(okHttpClient)
            .create(ApiService::class.java)
}
