/*
 * Hosts the barcode preview as a layout view. enableScanning(true) gets the decoder, adds the
 * camera preview and the plugin layer on first use, and starts scanning and the plugins.
 * enableScanning(false) stops both, destroys the bridge and removes the views. Window attach and
 * detach call it, and the showing flag keeps repeat calls from adding views twice or tearing down
 * twice.
 */
package com.honeywell.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.honeywell.plugins.PluginManager;

import camerabridge.CameraBridge;

/** The decoder's view: the camera preview with the plugins' layer over it, scanning while enabled. */
public class HSMDecodeComponent extends FrameLayout {
    private boolean showing;

    public HSMDecodeComponent(Context context) {
        super(context);
    }

    public HSMDecodeComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** In a layout the component scans while it is on screen. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        enableScanning(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        enableScanning(false);
        super.onDetachedFromWindow();
    }

    public void enableScanning(boolean enable) {
        CameraBridge bridge = CameraBridge.getInstance(getContext().getApplicationContext());
        if (enable) {
            // Builds the decoder on first use, so its default plugin is registered before
            // startPlugins.
            HSMDecoder.getInstance(getContext());
            if (!showing) {
                bridge.showPreview(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                addView(PluginManager.getUILayer(getContext()),
                        new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                showing = true;
            }
            bridge.setScanning(true);
            PluginManager.startPlugins();
        } else if (showing) {
            bridge.setScanning(false);
            PluginManager.stopPlugins();
            // After destroy and removeAllViews, the next enable shows the preview and the plugin
            // layer afresh.
            bridge.destroy();
            removeAllViews();
            showing = false;
        }
    }
}
