// Stand-in for the AgentWeb library (com.just.agentweb), written for this project from its callers.
package com.just.agentweb;

import android.webkit.WebView;

/** Puts Java objects into the page's JavaScript under a name. */
public class JsInterfaceHolder {

    private final WebView webView;

    JsInterfaceHolder(WebView webView) {
        this.webView = webView;
    }

    public JsInterfaceHolder addJavaObject(String name, Object object) {
        webView.addJavascriptInterface(object, name);
        return this;
    }
}
