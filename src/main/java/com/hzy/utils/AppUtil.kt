package com.hzy.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

object AppUtil {

    private fun packageInfo(context: Context): PackageInfo? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /** versionCode of the installed app, 0 when it can't be read. */
    @Suppress("DEPRECATION")
    fun getAppVersionCode(context: Context): Int {
        val info = packageInfo(context) ?: return 0
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else info.versionCode
    }

    /** versionName of the installed app, "" when it can't be read. */
    fun getAppVersionName(context: Context): String {
        return packageInfo(context)?.versionName ?: ""
    }

    /** Screen width in pixels. */
    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    /**
     * Opens the system installer for [apkFile], shared through the FileProvider of [authority]
     * (the manifest must declare that provider with a paths xml covering the file).
     */
    fun installApp(context: Context, apkFile: File, authority: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri: Uri = if (Build.VERSION.SDK_INT >= 24) {
            FileProvider.getUriForFile(context, authority, apkFile)
        } else {
            Uri.fromFile(apkFile)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
