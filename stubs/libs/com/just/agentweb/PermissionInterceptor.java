// Stand-in for the AgentWeb library (com.just.agentweb), written for this project from its callers.
package com.just.agentweb;

/**
 * Asked before a page gets an Android permission it requests (location). Returning true stops
 * the request (the page is refused); false lets it go on.
 */
public interface PermissionInterceptor {
    boolean intercept(String url, String[] permissions, String action);
}
