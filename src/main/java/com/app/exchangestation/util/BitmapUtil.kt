package com.app.exchangestation.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

object BitmapUtil {

    private const val MAX_SIDE = 1280
    private const val MAX_BYTES = 500 * 1024

    /**
     * 缩小图片（边长不超过1280，JPEG质量递减到500KB以内），返回新图片的路径；无法解码时返回原路径
     */
    fun compressImage(filePath: String?): String {
        val path = filePath ?: return ""
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        var sampleSize = 1
        while (options.outWidth / sampleSize > MAX_SIDE || options.outHeight / sampleSize > MAX_SIDE) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return path

        val out = ByteArrayOutputStream()
        var quality = 90
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        while (out.size() > MAX_BYTES && quality > 10) {
            out.reset()
            quality -= 10
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
        bitmap.recycle()

        val source = File(path)
        val dir = source.parentFile?.takeIf { it.canWrite() } ?: File(System.getProperty("java.io.tmpdir") ?: ".")
        val target = File(dir, "compress_" + System.currentTimeMillis() + ".jpg")
        FileOutputStream(target).use { it.write(out.toByteArray()) }
        return target.absolutePath
    }
}
