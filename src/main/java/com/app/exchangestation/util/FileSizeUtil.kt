package com.app.exchangestation.util

import java.io.File

object FileSizeUtil {

    /** 以MB为单位 */
    const val SIZETYPE_MB = 3

    /**
     * 文件或文件夹的大小，按sizeType换算（SIZETYPE_MB：MB，其它：字节）
     */
    fun getFileOrFilesSize(filePath: String?, sizeType: Int): Double {
        val bytes = if (filePath == null) 0L else sizeOf(File(filePath))
        return if (sizeType == SIZETYPE_MB) bytes / 1048576.0 else bytes.toDouble()
    }

    private fun sizeOf(file: File): Long {
        if (!file.isDirectory) return file.length()
        return file.listFiles()?.sumOf { sizeOf(it) } ?: 0L
    }
}
