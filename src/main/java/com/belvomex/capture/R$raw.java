package com.belvomex.capture;

/**
 * Fields are not final, so callers read them at run time and never inline them.
 */
public final class R$raw {
    public static int socketcam_beep = 2131886090;
}
