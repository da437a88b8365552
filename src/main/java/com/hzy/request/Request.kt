package com.hzy.request

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Builds Retrofit services whose methods return RxJava 2 types (e.g. `Observable<ResponseBody>`).
 * HTTP error replies reach onError as `com.jakewharton.retrofit2.adapter.rxjava2.HttpException`.
 *
 * ```
 * Request.Builder().baseUrl("http://host:8089/").client(okHttpClient).create(ApiService::class.java)
 * ```
 */
class Request private constructor() {

    class Builder {
        private var baseUrl: String? = null
        private var client: OkHttpClient? = null

        /** Base URL of the service; Retrofit requires it to end with "/". */
        fun baseUrl(baseUrl: String): Builder {
            this.baseUrl = baseUrl
            return this
        }

        /** Optional client; without it a plain OkHttpClient (shared by all builders) is used. */
        fun client(client: OkHttpClient): Builder {
            this.client = client
            return this
        }

        fun <T> create(service: Class<T>): T {
            val url = baseUrl ?: throw IllegalStateException("baseUrl is required")
            return Retrofit.Builder()
                .baseUrl(url)
                .client(client ?: defaultClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(service)
        }
    }

    companion object {
        private val defaultClient: OkHttpClient by lazy { OkHttpClient() }
    }
}
