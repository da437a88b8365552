/*
 * Loads banner images through Glide for the banner library's ImageLoader. Any path value is passed
 * to Glide as a string, with memory caching enabled and DiskCacheStrategy.ALL on disk.
 */
package com.app.exchangestation.imageloader

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.youth.banner.loader.ImageLoader

class BannerImageLoader : ImageLoader() {

    override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
        Glide.with(context!!).load("$path")
            .apply(RequestOptions().skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(imageView!!)
    }
}
