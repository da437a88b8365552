// Stand-in for the Tencent ad SDK (com.qq.e), written for this project: a "no ad" service.
package com.qq.e.ads.nativ;

/** Size asked for a native ad, in dp; AUTO_HEIGHT lets the ad choose its height. */
public class ADSize {

    public static final int AUTO_HEIGHT = -2;

    private final int width;
    private final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "ADSize(" + width + ", " + height + ")";
    }
}
