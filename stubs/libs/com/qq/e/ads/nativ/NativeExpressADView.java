// Stand-in for the Tencent ad SDK (com.qq.e), written for this project: a "no ad" service.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/** The view of one native ad. The stand-in never delivers one; the class is there for the types. */
public class NativeExpressADView extends FrameLayout {

    public NativeExpressADView(Context context) {
        super(context);
    }

    /** Nothing to draw: there is no ad content. */
    public void render() {
    }

    /** Empties the view and takes it out of its parent. */
    public void destroy() {
        removeAllViews();
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }
}
