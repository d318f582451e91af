package com.belvomex.capture;

public final class R$styleable {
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
