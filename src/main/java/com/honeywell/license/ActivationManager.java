/*
 * Refuses an empty activation ID before the decoder is touched. Otherwise it passes the ID to the
 * decode manager and maps the integer it returns to an ActivationResult.
 */
package com.honeywell.license;

import android.content.Context;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.misc.HSMLog;

public class ActivationManager {

    public static ActivationResult activateEntitlement(Context context, String activationID)
    {
        if (activationID.length() == 0)
            return ActivationResult.FAILED_BLANK_ID;

        // The manager is initialized before the instance lookup and the activate call.
        DecodeManager.initialize();
        int result = DecodeManager.getInstance(context.getApplicationContext()).activate(activationID);
        HSMLog.d(" activation result " + result);
        return ActivationResult.fromInt(result);
    }
}
