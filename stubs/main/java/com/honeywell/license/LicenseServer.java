// Stand-in for the decoder's licence server (not reachable, and no key ships): it refuses every
// activation. Nothing may pass it.
package com.honeywell.license;

import android.content.Context;

public final class LicenseServer {
    private LicenseServer() {}

    /** The server's answer, an ActivationResult code: always a refusal. */
    public static int activate(Context context, String activationId) {
        return ActivationResult.FAILED_SERVER_REFUSED.getCode();
    }
}
