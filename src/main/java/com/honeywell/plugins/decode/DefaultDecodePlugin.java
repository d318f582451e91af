package com.honeywell.plugins.decode;

import android.content.Context;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPlugin;

/**
 * A default implementation of the basic decode plugin, which 
 * takes the most generic action whenever a decode occurs, and 
 * no others.
 * 
 */
public class DefaultDecodePlugin extends DecodeBasePlugin {
	public DefaultDecodePlugin(Context context) {
		super(context);

		setPluginType(SwiftPlugin.PLUGIN_TYPE.DEFAULT);
	}
	
	private void notifyListeners(HSMDecodeResult[] result) {
        try {
            // The plugin finishes before the results are passed to the listeners.
            finish();
            
			for(PluginResultListener listener : getResultListeners())
			{
				// Every registered listener must be a DecodeResultListener; otherwise the cast
				// throws, the exception is logged, and the remaining listeners get no result.
				DecodeResultListener drl = (DecodeResultListener) listener;
				drl.onHSMDecodeResult(result);
			}
        } catch (Exception e) {
            HSMLog.e(e);
        }
	}
	

	@Override
	protected void onDecode(HSMDecodeResult[] result) {		
		// Exceptions from the base decode, sound, vibration or notification are logged and not
		// rethrown; a failure in one step skips the steps after it.
		try {
            super.onDecode(result);

            beepIfSoundEnabled();
            
            vibrateIfEnabled();

            notifyListeners(result);
        } catch (Exception e) {
            HSMLog.e(e);
        }
	}
	

	@Override
	protected void onDecodeFailed() {
		super.onDecodeFailed();
	};
	

	@Override
	protected void onImage(byte[] data, int width, int height) {
		super.onImage(data, width, height);
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		
		
	}
}
