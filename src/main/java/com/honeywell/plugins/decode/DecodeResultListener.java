/*
 * A plugin result listener that receives the decoder's results as an array on each call.
 */
package com.honeywell.plugins.decode;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

public interface DecodeResultListener extends PluginResultListener {
    void onHSMDecodeResult(HSMDecodeResult[] results);
}
