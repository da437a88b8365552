/*
 * Bridges JavaScript in an AgentWeb page to the app: a call from the page broadcasts a
 * SELECTED_WEALTH event on EventBus.
 */
package com.app.exchangestation.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import com.app.exchangestation.eventbus.MessageEvent
import com.just.agentweb.AgentWeb

import org.greenrobot.eventbus.EventBus

/**
 * 网页中js调用android的类
 *
 */
class AndroidInterface(private var agent: AgentWeb, private var context: Context) {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Only methods with this annotation can be called from page script.
     */
    @JavascriptInterface
    fun callApp(data: String) {
        // WebView invokes bridge methods on a background thread, so the event is posted from the
        // main thread.
        handler.post {
            EventBus.getDefault().post(MessageEvent(MessageEvent.SELECTED_WEALTH, null))
        }
    }
}
