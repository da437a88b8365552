package com.app.exchangestation.util

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

/**
 * 文件下载：在后台线程下载到应用的外部文件目录（没有时用缓存目录），回调都在主线程
 */
class DownloadWorkerTask private constructor(private val context: Context, private val callback: DownloadCallback?) {

    private val handler = Handler(Looper.getMainLooper())

    interface DownloadCallback {
        fun onPreExecute()
        fun onProgress(vararg values: Int?)
        fun onSuccess(paths: MutableList<String>, name: String?)
    }

    class Builder(private val context: Context) {
        private var callback: DownloadCallback? = null

        fun callback(callback: DownloadCallback): Builder {
            this.callback = callback
            return this
        }

        fun build(): DownloadWorkerTask = DownloadWorkerTask(context, callback)
    }

    /**
     * 下载url，成功时onSuccess给出文件路径；失败时给出空列表
     */
    fun download(url: String) {
        val name = Uri.parse(url).lastPathSegment?.takeIf { it.isNotEmpty() } ?: "download.apk"
        val dir = context.getExternalFilesDir(null) ?: context.cacheDir
        val file = File(dir, name)
        handler.post { callback?.onPreExecute() }
        Thread {
            val paths = mutableListOf<String>()
            try {
                val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
                response.use {
                    val body = it.body()
                    if (!it.isSuccessful || body == null) throw IllegalStateException("HTTP " + it.code())
                    val total = body.contentLength()
                    var done = 0L
                    var lastPercent = -1
                    body.byteStream().use { input ->
                        FileOutputStream(file).use { output ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                done += read
                                val percent = if (total > 0) (done * 100 / total).toInt() else 0
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    handler.post { callback?.onProgress(percent) }
                                }
                            }
                        }
                    }
                }
                handler.post { callback?.onProgress(100) }
                paths.add(file.absolutePath)
            } catch (e: Exception) {
                file.delete()
                handler.post { Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show() }
            }
            handler.post { callback?.onSuccess(paths, name) }
        }.start()
    }
}
