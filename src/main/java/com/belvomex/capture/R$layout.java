package com.belvomex.capture;

/**
 * Fields are not final, so callers read them at run time and never inline them.
 */
public final class R$layout {
    public static int activity_socketcam_c820 = 2131558430;
    public static int activity_socketcam_c860 = 2131558431;
    public static int custom_barcode_scanner = 2131558469;
    public static int socketcam_capture = 2131558677;
}
