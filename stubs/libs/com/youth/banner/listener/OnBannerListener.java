// Stand-in for the Banner library (com.youth.banner), written for this project from its callers.
package com.youth.banner.listener;

/** Told which page (0-based index into the images list) was tapped. */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
