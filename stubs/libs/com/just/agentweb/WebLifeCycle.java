// Stand-in for the AgentWeb library (com.just.agentweb), written for this project from its callers.
package com.just.agentweb;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

/** Passes the host's lifecycle on to the WebView. */
public class WebLifeCycle {

    private final WebView webView;
    private boolean destroyed;

    WebLifeCycle(WebView webView) {
        this.webView = webView;
    }

    public void onResume() {
        if (!destroyed) {
            webView.onResume();
        }
    }

    public void onPause() {
        if (!destroyed) {
            webView.onPause();
        }
    }

    public void onDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        webView.stopLoading();
        webView.destroy();
    }
}
