package com.honeywell.barcode;

import android.content.Context;
import com.honeywell.license.ActivationResult;
import com.honeywell.license.LicenseServer;

/** Holds the decoder's activation: the licence server decides, and only an activated decoder decodes. */
public class DecodeManager {
    private static DecodeManager instance;
    private static boolean initialized;
    private final Context context;
    private boolean activated;

    private DecodeManager(Context context) {
        this.context = context;
    }

    public static synchronized void initialize() {
        initialized = true;
    }

    public static synchronized DecodeManager getInstance(Context context) {
        if (instance == null) instance = new DecodeManager(context.getApplicationContext());
        return instance;
    }

    /** Asks the licence server; returns its activation code (an ActivationResult code). */
    public int activate(String activationId) {
        if (!initialized) return ActivationResult.FAILED.getCode();
        int code = LicenseServer.activate(context, activationId);
        activated = code == ActivationResult.SUCCESS.getCode();
        return code;
    }

    public boolean isActivated() {
        return activated;
    }
}
