package com.belvomex.capture;

/**
 * Fields are not final, so callers read them at run time and never inline them.
 */
public final class R$color {
    public static int socketcam_possible_result_points = 2131100653;
    public static int socketcam_result_view = 2131100654;
    public static int socketcam_viewfinder_laser = 2131100657;
    public static int socketcam_viewfinder_mask = 2131100658;
}
