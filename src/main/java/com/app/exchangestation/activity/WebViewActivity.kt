/*
 * Shows the page named by the "url" intent extra in an AgentWeb view placed inside the
 * R.id.webview layout, and puts each page title the web view reports into the TitleView. initView
 * must run before the lifecycle and back handlers do anything, since it creates mAgentWeb; until
 * then they skip the web view. The JavaScript bridge is added only for https pages on the hosts in
 * OWN_HOSTS. Back from the title bar or the system first steps back through web history, and a
 * download link is handed to another app with ACTION_VIEW.
 */
package com.app.exchangestation.activity

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.LinearLayout
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.util.toast
import com.app.exchangestation.widget.AndroidInterface
import com.app.exchangestation.widget.TitleView
import com.hzy.permissions.LarkPermissions
import com.jaeger.library.StatusBarUtil
import com.just.agentweb.AgentWeb
import com.just.agentweb.PermissionInterceptor
import com.just.agentweb.WebChromeClient

class WebViewActivity : BaseActivity() {

    /**
     * Stays null until initView builds it, which is why every later use checks it or uses a safe
     * call.
     */
    var mAgentWeb: AgentWeb? = null

    /**
     * Null when the starting intent carries no "url" extra.
     */
    var url : String? = null

    override fun initLayout(): Int {
        StatusBarUtil.setLightMode(this)
        return R.layout.activity_webview
    }

    override fun initView(savedInstanceState: Bundle?) {
        // 返回：网页能后退则后退，否则关闭页面
        findViewById<TitleView>(R.id.titleView).setLeftClickListener(View.OnClickListener {
            // back() is true when the web view could step back one page, so the activity is closed
            // only when there is no web history to go back through.
            if (mAgentWeb == null || !mAgentWeb!!.back()) {
                // Calls BaseActivity's version directly, skipping this class's onBackPressed,
                // which would only repeat the same check.
                super.onBackPressed()
            }
        })

        url = intent.getStringExtra("url")

        val webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // A null title clears the title bar's text instead of leaving the previous page's
                // title.
                findViewById<TitleView>(R.id.titleView).setTitleText(title ?: "")
            }
        }

        // Whatever permissions the page lists, it always asks for fine and coarse location plus
        // external storage; the return value is always false, whatever the user answers in the
        // callbacks.
        val permissionInterceptor = object : PermissionInterceptor {
            override fun intercept(url: String?, permissions: Array<String>?, action: String?): Boolean {
                LarkPermissions.requestPermission(this@WebViewActivity,
                    object : LarkPermissions.PermissionCallback {
                        override fun granted() {

                        }

                        override fun denied() {
                            toast("权限被拒绝", this@WebViewActivity)
                        }

                        // Leaves through onBackPressed, which first steps back in web history if
                        // it can and only then closes the activity.
                        override fun goSettings() {
                            toast("由于权限被拒绝，请到设置中赋予该权限", this@WebViewActivity)
                            onBackPressed()
                        }
                    }, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)

                return false
            }
        }

        // The web view fills the R.id.webview layout, shows the default loading indicator, and
        // go(url) starts loading before the JavaScript bridge below is added.
        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(findViewById<LinearLayout>(R.id.webview),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
            .useDefaultIndicator()
            .setWebChromeClient(webChromeClient)
            .setPermissionInterceptor(permissionInterceptor)
            .createAgentWeb()
            .ready()
            .go(url)

        // 原生接口只给本应用自己的https页面，外部链接的网页拿不到
        val page = Uri.parse(url ?: "")
        if (page.scheme == "https" && page.host in OWN_HOSTS) {
            // Page scripts reach the AndroidInterface object under the name "android".
            mAgentWeb!!.jsInterfaceHolder.addJavaObject("android", AndroidInterface(mAgentWeb!!, this))
        }

        // The lambda's url shadows the field and is the download link. It is opened by whatever
        // app handles a browsable VIEW intent; the other parameters are ignored.
        mAgentWeb!!.webCreator.webView.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.data = uri
            startActivity(intent)
        }
    }

    /**
     * 使用系统下载
     */
    private fun downloadBySystem(url: String, contentDisposition: String, mimeType: String) {
        // 指定下载地址
        val request = DownloadManager.Request(Uri.parse(url))
        // 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
        request.allowScanningByMediaScanner()
        // 设置通知的显示类型，下载进行时和完成后显示通知
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // 不允许在计费流量下下载
        request.setAllowedOverMetered(false)
        // 该记录在下载管理界面不可见
        request.setVisibleInDownloadsUi(false)
        // 允许漫游时下载
        request.setAllowedOverRoaming(true)
        // 允许下载的网路类型
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        // 设置下载文件保存的路径和文件名
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // 添加一个下载任务
        downloadManager.enqueue(request)
    }

    override fun onResume() {
        // Lifecycle calls are passed on to AgentWeb before the superclass runs; they are skipped
        // while mAgentWeb is still null.
        mAgentWeb?.webLifeCycle?.onResume()
        super.onResume()
    }

    override fun onPause() {
        mAgentWeb?.webLifeCycle?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        mAgentWeb?.webLifeCycle?.onDestroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Same rule as the title bar's back button: step back through web history first, and close
        // only when there is none.
        if (mAgentWeb == null || !mAgentWeb!!.back()) {
            super.onBackPressed()
        }
    }

    companion object {
        /** 本应用自己网页的域名 */
        private val OWN_HOSTS = setOf("app.example", "app-host.example", "api-host.example")
    }
}
