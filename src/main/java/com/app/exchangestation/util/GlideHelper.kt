package com.app.exchangestation.util

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/**
 * Glide图片加载封装类
 *
 */
object GlideHelper {
    /**
     * 加载网络图片
     * @param context 上下文对象
     * @param url 网络图片地址
     * @param iv 图片控件
     */
    fun loadImage(context: Context, url: String, iv: ImageView) {
        Glide.with(context)
            .load(url)
            .apply(
                RequestOptions()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            )
            .into(iv)
    }

    /**
     * 加载本地图片
     * @param context 上下文对象
     * @param res 本地图片资源
     * @param iv 图片控件
     */
    fun loadImage(context: Context, res: Int, iv: ImageView) {
        Glide.with(context)
            .load(res)
            .apply(
                RequestOptions()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            )
            .into(iv)
    }

    /**
     * 加载网络图片，并指定占位图
     * @param context 上下文
     * @param url 网络图片地址
     * @param res 占位图片资源
     * @param iv 图片控件
     */
    fun loadImage(context: Context, url: String, res: Int, iv: ImageView) {
            Glide.with(context)
                .load(url)
                .apply(
                    RequestOptions()
                        .placeholder(res)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(iv)

    }
}
