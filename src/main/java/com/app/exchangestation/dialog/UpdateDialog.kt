/*
 * Shows a new version's number and release notes, then downloads and installs the APK once the
 * user taps update. setVersionInfo must be called before the view is created, because the text
 * fields are filled during createView. The update tap asks for storage permissions first. Only
 * when they are granted does it close this dialog and start downloadApk. downloadApk drives a
 * blocking progress dialog from the download callbacks and hands the first downloaded file to the
 * installer.
 */
package com.app.exchangestation.dialog

import android.Manifest
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.app.exchangestation.R
import com.app.exchangestation.model.VersionInfo
import com.app.exchangestation.util.DownloadWorkerTask
import com.app.exchangestation.util.toast
import com.hzy.permissions.LarkPermissions
import com.hzy.utils.AppUtil
import com.hzy.views.dialog.BaseDialog
import java.io.File

class UpdateDialog : BaseDialog() {

    private var versionInfo: VersionInfo? = null
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(
            R.layout.dialog_update, container, false
        )

        val ivCancel = view.findViewById<ImageView>(
            R.id.ivCancel
        )
        val tvVersion = view.findViewById<TextView>(
            R.id.tvVersion
        )
        val tvUpdateInfo = view.findViewById<TextView>(
            R.id.tvUpdateInfo
        )
        val tvUpdate = view.findViewById<TextView>(
            R.id.tvUpdate
        )

        // If versionInfo was not set, both text fields are left empty.
        tvVersion.text = versionInfo?.version ?: ""
        tvUpdateInfo.text = versionInfo?.detail ?: ""
        ivCancel.setOnClickListener {
            dismiss()
        }
        tvUpdate.setOnClickListener {
            LarkPermissions.requestPermission(
                activity!!,
                object : LarkPermissions.PermissionCallback {
                    override fun granted() {
                        // This dialog is dismissed before the download begins, so progress is
                        // shown only by the separate DownloadDialog.
                        dismiss()
                        downloadApk(activity!!, versionInfo?.appInstallationFileUrl!!)
                    }

                    // When permission is not granted, only a toast is shown and the update dialog
                    // stays open.
                    override fun goSettings() {
                        "请到设置中赋予该权限".toast(activity!!)
                    }

                    override fun denied() {
                        "权限被拒绝".toast(activity!!)
                    }

                },
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

        }

        return view
    }


    fun setVersionInfo(versionInfo: VersionInfo) {
        this.versionInfo = versionInfo
    }

    override fun setWidth(): Int {
        // Dialog width is 70% of the screen, e.g. 1080 px gives 1080 * 7 / 10 = 756 px.
        return getScreenWidth() * 7 / 10
    }

    private fun downloadApk(context: Context, apkUrl: String) {
        // Built before the download so every callback shares one dialog; it cannot be cancelled by
        // back or by an outside tap, which keeps it up for the whole download.
        var dialog: DownloadDialog = DownloadDialog.Builder(context)
            .cancelable(false)
            .cancelOutside(false)
            .setMessage("下载中...")
            .create()

        DownloadWorkerTask.Builder(context).callback(object : DownloadWorkerTask.DownloadCallback {
            override fun onPreExecute() {
                // Shown and reset to 0 before any progress arrives.
                dialog.show()
                dialog.setProgress(0)
            }

            override fun onProgress(vararg values: Int?) {
                // Only the first vararg value is used as the progress.
                dialog.setProgress(values[0]!!)
            }

            override fun onSuccess(paths: MutableList<String>, name: String?) {
                dialog.dismiss()
                // Installs the first downloaded path along with the given provider authority
                // string; an empty list just closes the progress dialog without installing.
                if (paths.isNotEmpty()) AppUtil.installApp(
                    context,
                    File(paths[0]),
                    "com.app.exchangestation.provider"
                )
            }
        }).build().download(apkUrl)
    }

}
