package com.belvomex.capture;

/**
 * Fields are not final, so callers read them at run time and never inline them.
 */
public final class R$drawable {
    public static int ic_flashlight_off = 2131231124;
    public static int ic_flashlight_on = 2131231125;
}
