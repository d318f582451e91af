package com.belvomex.capture;

/**
 * The capture SDK's resource ids. aapt makes no R for this package: res/values/public.xml pins
 * the resources that the code uses to these values in the app's table.
 */
public final class R {
    private R() {}

    /**
     * Fields are not final, so callers read them at run time and never inline them.
     */
    public static final class color {
        public static int socketcam_possible_result_points = 2131100653;
        public static int socketcam_result_view = 2131100654;
        public static int socketcam_viewfinder_laser = 2131100657;
        public static int socketcam_viewfinder_mask = 2131100658;
    }

    /**
     * Fields are not final, so callers read them at run time and never inline them.
     */
    public static final class drawable {
        public static int ic_flashlight_off = 2131231124;
        public static int ic_flashlight_on = 2131231125;
    }

    /**
     * Each R table is its own namespace. socketcam_possible_result_points here holds a different value
     * from the R$color field of the same name. Fields are not final, so callers read them at run time.
     */
    public static final class id {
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

    /**
     * Fields are not final, so callers read them at run time and never inline them.
     */
    public static final class layout {
        public static int activity_socketcam_c820 = 2131558430;
        public static int activity_socketcam_c860 = 2131558431;
        public static int custom_barcode_scanner = 2131558469;
        public static int socketcam_capture = 2131558677;
    }

    /**
     * Fields are not final, so callers read them at run time and never inline them.
     */
    public static final class menu {
        public static int upgrade_socketcam_c820_menu = 2131689473;
    }

    /**
     * Fields are not final, so callers read them at run time and never inline them.
     */
    public static final class raw {
        public static int socketcam_beep = 2131886090;
    }

    /**
     * Fields are not final, so callers read them at run time and never inline them. Callers refer to
     * them by field name, so keep the names stable.
     */
    public static final class string {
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

    public static final class styleable {
        /**
         * Indices 0 to 3 are positions in the socketcam_camera_preview array below. Reordering that
         * array without updating them mismatches attributes.
         */
        public static int socketcam_camera_preview_socketcam_framing_rect_height = 0;
        public static int socketcam_camera_preview_socketcam_framing_rect_width = 1;
        public static int socketcam_camera_preview_socketcam_preview_scaling_strategy = 2;
        public static int socketcam_camera_preview_socketcam_use_texture_view = 3;
        /**
         * Indices 0 to 4 are positions in the socketcam_finder array below.
         */
        public static int socketcam_finder_socketcam_possible_result_points = 0;
        public static int socketcam_finder_socketcam_result_view = 1;
        public static int socketcam_finder_socketcam_viewfinder_laser = 2;
        public static int socketcam_finder_socketcam_viewfinder_laser_visibility = 3;
        public static int socketcam_finder_socketcam_viewfinder_mask = 4;
        /**
         * Index 0 is the only position in socketcam_view.
         */
        public static int socketcam_view_socketcam_scanner_layout = 0;
        public static int[] socketcam_camera_preview = {2130970304, 2130970305, 2130970307, 2130970310};
        public static int[] socketcam_finder = {2130970306, 2130970308, 2130970311, 2130970312, 2130970313};
        public static int[] socketcam_view = {2130970309};
    }
}
