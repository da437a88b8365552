// Stand-in for the AgentWeb library (com.just.agentweb), written for this project from its callers.
package com.just.agentweb;

import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * The chrome client handed to AgentWeb; apps extend it (e.g. to read page titles). Besides the
 * platform behaviour it drives AgentWeb's progress indicator and asks the PermissionInterceptor
 * before granting a page's location request.
 */
public class WebChromeClient extends android.webkit.WebChromeClient {

    ProgressBar indicator;
    PermissionInterceptor permissionInterceptor;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (indicator != null) {
            indicator.setProgress(newProgress);
            indicator.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        String[] permissions = {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
        };
        if (permissionInterceptor != null && permissionInterceptor.intercept(origin, permissions, "location")) {
            callback.invoke(origin, false, false);
            return;
        }
        callback.invoke(origin, true, false);
    }
}
