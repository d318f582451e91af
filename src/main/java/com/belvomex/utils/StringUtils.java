package com.belvomex.utils;

import java.util.Locale;

public final class StringUtils {
    private StringUtils() {}

    /** String.format in a fixed locale, so numbers render the same everywhere. */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
