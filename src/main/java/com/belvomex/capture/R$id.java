package com.belvomex.capture;

/**
 * Each R table is its own namespace. socketcam_possible_result_points here holds a different value
 * from the R$color field of the same name. Fields are not final, so callers read them at run time.
 */
public final class R$id {
    public static int barcodeView = 2131361947;
    public static int barcode_scanner = 2131361948;
    public static int btn_flip_camera = 2131361981;
    public static int btn_menu = 2131361982;
    public static int camDeviceName = 2131361995;
    public static int ivClose = 2131362339;
    public static int ivFlash = 2131362340;
    public static int menu_about = 2131362398;
    public static int menu_survey = 2131362399;
    public static int menu_upgrade = 2131362400;
    public static int socketcam_barcode_scanner = 2131362679;
    public static int socketcam_barcode_surface = 2131362680;
    public static int socketcam_camera_closed = 2131362681;
    public static int socketcam_camera_error = 2131362682;
    public static int socketcam_decode = 2131362683;
    public static int socketcam_decode_failed = 2131362684;
    public static int socketcam_decode_succeeded = 2131362685;
    public static int socketcam_possible_result_points = 2131362686;
    public static int socketcam_preview_failed = 2131362687;
    public static int socketcam_preview_size_ready = 2131362688;
    public static int socketcam_status_view = 2131362689;
    public static int socketcam_viewfinder_view = 2131362690;
}
