package com.belvomex.capture;

/**
 * Fields are not final, so callers read them at run time and never inline them. Callers refer to
 * them by field name, so keep the names stable.
 */
public final class R$string {
    public static int app_name = 2131951647;
    public static int cancel = 2131951692;
    public static int contact_belvomex = 2131951813;
    public static int error_activation_failed = 2131951854;
    public static int error_companion_version = 2131951858;
    public static int ok = 2131952296;
    public static int popup_message = 2131952572;
    public static int popup_title = 2131952574;
    public static int socketcam_c820 = 2131952594;
    public static int socketcam_c860 = 2131952595;
    public static int socketcam_msg_camera_framework_bug = 2131952596;
    public static int upgrade = 2131952648;
}
