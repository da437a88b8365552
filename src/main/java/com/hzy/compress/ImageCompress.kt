package com.hzy.compress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * Shrinks an image into a new JPEG file, synchronously: the callback has been called when
 * [compress] returns.
 *
 * Each pass writes a new file (never the input) that is smaller than the input whenever that can
 * be done: the image is first fitted into the config's bounds at the config's quality; while the
 * result is not smaller than the input it is scaled down by 0.8 and its quality lowered by 10.
 * So calling it again on its own result (or on a file made from it) keeps making it smaller.
 * Earlier results of this class in the same folder are deleted (never the current input).
 */
class ImageCompress private constructor() {

    interface OnCompressImageCallback {
        fun onStartCompress()
        fun onCompressSuccess(file: File)
        fun onCompressError(errorMsg: String)
    }

    fun compress(context: Context, config: ImageConfig, callback: OnCompressImageCallback) {
        callback.onStartCompress()
        val result: File
        try {
            result = compressFile(context, config)
        } catch (e: OutOfMemoryError) {
            callback.onCompressError("out of memory compressing ${config.imagePath}")
            return
        } catch (e: Exception) {
            callback.onCompressError(e.message ?: e.toString())
            return
        }
        callback.onCompressSuccess(result)
    }

    private fun compressFile(context: Context, config: ImageConfig): File {
        val input = File(config.imagePath)
        if (!input.isFile || input.length() == 0L) {
            throw IllegalArgumentException("no image at ${config.imagePath}")
        }
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(input.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalArgumentException("not an image: ${config.imagePath}")
        }

        val dir = File(config.outputDir ?: File(context.cacheDir, DEFAULT_DIR).absolutePath)
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IllegalStateException("can't create ${dir.absolutePath}")
        }
        val rotation = readRotation(input.absolutePath)

        // Size in the file's own orientation; the bounds apply to the picture as seen.
        val rotated = rotation == 90 || rotation == 270
        val shownW = if (rotated) bounds.outHeight else bounds.outWidth
        val shownH = if (rotated) bounds.outWidth else bounds.outHeight
        var scale = Math.min(
            1f,
            Math.min(config.maxWidth.toFloat() / shownW, config.maxHeight.toFloat() / shownH)
        )
        var quality = Math.max(1, Math.min(100, config.quality))

        var output: File? = null
        for (attempt in 0 until MAX_ATTEMPTS) {
            val candidate = newOutputFile(dir)
            write(input.absolutePath, bounds.outWidth, bounds.outHeight, rotation, scale, quality, candidate)
            output?.delete()
            output = candidate
            if (candidate.length() < input.length()) break
            scale *= 0.8f
            quality = Math.max(10, quality - 10)
            if (bounds.outWidth * scale < 1f || bounds.outHeight * scale < 1f) break
        }
        val result = output!!
        cleanUp(dir, input, result)
        return result
    }

    private fun write(
        path: String, width: Int, height: Int, rotation: Int,
        scale: Float, quality: Int, target: File
    ) {
        val targetW = Math.max(1, Math.round(width * scale))
        val targetH = Math.max(1, Math.round(height * scale))
        val options = BitmapFactory.Options()
        var sample = 1
        while (width / (sample * 2) >= targetW && height / (sample * 2) >= targetH) sample *= 2
        options.inSampleSize = sample
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        val decoded = BitmapFactory.decodeFile(path, options)
            ?: throw IllegalArgumentException("can't decode $path")

        val matrix = Matrix()
        val sx = targetW.toFloat() / decoded.width
        val sy = targetH.toFloat() / decoded.height
        matrix.postScale(sx, sy)
        if (rotation != 0) matrix.postRotate(rotation.toFloat())
        val bitmap = if (matrix.isIdentity) decoded
        else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        try {
            FileOutputStream(target).use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    throw IllegalStateException("can't encode $path")
                }
                out.flush()
            }
        } finally {
            if (bitmap !== decoded) bitmap.recycle()
            decoded.recycle()
        }
    }

    private fun readRotation(path: String): Int {
        return try {
            when (ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            0
        }
    }

    private fun newOutputFile(dir: File): File {
        synchronized(this) {
            counter++
            return File(dir, "$PREFIX${System.currentTimeMillis()}_$counter.jpg")
        }
    }

    /** Deletes this class's earlier results in [dir], keeping [input] and [result]. */
    private fun cleanUp(dir: File, input: File, result: File) {
        val files = dir.listFiles() ?: return
        for (file in files) {
            if (file.name.startsWith(PREFIX) && file != result &&
                file.absolutePath != input.absolutePath
            ) {
                file.delete()
            }
        }
    }

    private var counter = 0L

    companion object {
        private const val DEFAULT_DIR = "hzy_compress"
        private const val PREFIX = "hzy_compress_"
        private const val MAX_ATTEMPTS = 8
        private val instance: ImageCompress by lazy { ImageCompress() }

        @JvmStatic
        fun get(): ImageCompress = instance
    }
}
