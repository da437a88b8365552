package com.hzy.selector.resolver;

/** Request and result codes of the media picker (com.hzy.selector.MediaSelectorActivity). */
public final class Const {
    /** Request code MediaSelector starts the picker with (fits a Fragment's 16-bit codes). */
    public static final int CODE_REQUEST_MEDIA = 0x1101;
    /** Result code the picker returns with the chosen files. */
    public static final int CODE_RESULT_MEDIA = 0x1102;

    private Const() {
    }
}
