package com.hzy.compress

/**
 * What one [ImageCompress.compress] pass does with an image: the result fits within
 * [maxWidth] x [maxHeight] and is written as a JPEG of [quality] into [outputDir]
 * (null: the app's cache folder "hzy_compress").
 */
class ImageConfig(val imagePath: String) {
    var maxWidth: Int = 1080
    var maxHeight: Int = 1920
    /** JPEG quality 1..100 of the first try. */
    var quality: Int = 80
    var outputDir: String? = null

    companion object {
        /** 1080 x 1920 at most, JPEG quality 80, into the cache folder. */
        @JvmStatic
        fun getDefaultConfig(imagePath: String): ImageConfig = ImageConfig(imagePath)
    }
}
