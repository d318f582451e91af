/*
 * Base view for scanner plugins. It holds a plugin type, a list of result listeners, and empty
 * hooks that PluginManager calls on start, stop, each frame, each decode and each decode failure.
 * Subclasses override the hooks they need and call finish to report that a result was found.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.widget.FrameLayout;

import com.honeywell.barcode.HSMDecodeResult;

import java.util.ArrayList;
import java.util.List;

public abstract class SwiftPlugin extends FrameLayout{

    public enum PLUGIN_TYPE{
        DEFAULT,
        AR,
        PANAROMIC,
        WINDOWING_TARGETING,
        AR_STOCK,
        AR_BASE,
        AR_PRICELABEL,
        ADVOCR,
        TEMPLATETAG
        ,DL_AGE_VERIFICATION
    }
    private PLUGIN_TYPE mPluginType = PLUGIN_TYPE.DEFAULT;
    /**
     * addResultListener refuses duplicates. getResultListeners returns this same list, not a copy.
     */
    private List<PluginResultListener> resultListeners = new ArrayList();

    public SwiftPlugin(Context context) {
        super(context);

        //This is required for onDraw() to be called in plugin
        setWillNotDraw(false);
    }

    public final void addResultListener(PluginResultListener listener) {
        if (!resultListeners.contains(listener)) {
            resultListeners.add(listener);
        }
    }

    /**
     * Only notifies PluginManager's monitor listeners. It does not stop or remove this plugin.
     */
    protected final void finish() {
        PluginManager.onPluginResultFound();
    }

    public PLUGIN_TYPE getPlugInType()
    {
        return mPluginType;
    }


    public final List<PluginResultListener> getResultListeners() {
        return resultListeners;
    }

    public final void removeResultListener(PluginResultListener listener) {
        resultListeners.remove(listener);
    }

    protected void onDecode(HSMDecodeResult[] results) {
        //Override if needed
    }

    protected void onDecodeFailed()
    {
        //Override if needed
    }

    protected void onImage(final byte[] data, final int width, final int height) {

        //Override if needed
    }

    protected void setPluginType(PLUGIN_TYPE pluginType)
    {
        mPluginType = pluginType;
    }
    protected void onStart() {
        //Override if needed
    }

    protected void onStop() {
        //Override if needed
    }
}
