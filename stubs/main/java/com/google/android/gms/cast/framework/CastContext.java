// Stand-in for the cast framework (a cast device is not here): one shared context.
package com.google.android.gms.cast.framework;

public final class CastContext {
    private static final CastContext SHARED = new CastContext();

    private CastContext() {}

    public static CastContext getSharedInstance() {
        return SHARED;
    }
}
