// Stand-in for the Tencent ad SDK (com.qq.e), written for this project: a "no ad" service.
package com.qq.e.comm.util;

/** Why no ad was shown. */
public class AdError {

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "AdError(" + errorCode + ", " + errorMsg + ")";
    }
}
