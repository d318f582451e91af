package com.honeywell.plugins;

import android.content.Context;
import android.widget.FrameLayout;

/** The layer over the camera preview that holds the plugins' views. */
public class PluginOverlayLayer extends FrameLayout {
    public PluginOverlayLayer(Context context) {
        super(context);
    }
}
