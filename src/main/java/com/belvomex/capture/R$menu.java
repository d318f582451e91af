package com.belvomex.capture;

/**
 * Fields are not final, so callers read them at run time and never inline them.
 */
public final class R$menu {
    public static int upgrade_socketcam_c820_menu = 2131689473;
}
