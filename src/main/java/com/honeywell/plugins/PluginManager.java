/*
 * Static registry for the plugin views, the overlay layer that hosts them, and the listeners
 * watching plugin events. Only addPlugin adds to the plugin list, and it first removes every other
 * plugin, so at most one is loaded. getUILayer builds a new overlay and moves the loaded plugins
 * into it. startPlugins and stopPlugins set the running flag and call each plugin's onStart or
 * onStop. While running, camera frames, decode results and decode failures are forwarded to the
 * loaded plugins. A plugin's finish reaches onPluginResultFound, which notifies every listener.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginManager {

    /**
     * Both lists are synchronized wrappers, so iterating them must hold the list's own lock or go
     * over a copy.
     */
    private static List<SwiftPlugin> loadedPlugins = Collections.synchronizedList(new ArrayList<SwiftPlugin>());
    /**
     * Notified when a plugin is added or removed and when a plugin reports a result.
     */
    private static List<PluginMonitorListener> monitorEventListeners = Collections.synchronizedList(new ArrayList<PluginMonitorListener>());
    /**
     * Null until getUILayer first runs. A plugin added before then is attached to the layer when
     * getUILayer builds it.
     */
    private static PluginOverlayLayer uiLayer = null;
    /**
     * Gates all forwarding of frames and decode events. It also decides whether addPlugin starts a
     * new plugin straight away or leaves it for startPlugins.
     */
    private static boolean isRunning = false;

    /**
     * Treats a null list as empty so the caller can iterate without a null check.
     */
    public static List<SwiftPlugin> orEmpty(List<SwiftPlugin> source) {
        return source != null ? source : Collections.<SwiftPlugin>emptyList();
    }

    public static void addPlugin(SwiftPlugin plugin) {
        try {
            // Adding the already loaded plugin does nothing. Otherwise every other plugin is first
            // removed as removePlugin does: stopped, dropped from the list and the overlay.
            if (!loadedPlugins.contains(plugin)) {
                // iterate over a copy, the loop removes from the list
                for (SwiftPlugin p : new ArrayList<SwiftPlugin>(orEmpty(loadedPlugins))) {
                    removePlugin(p);
                }
                loadedPlugins.add(plugin);
                if (uiLayer != null) {
                    uiLayer.addView(plugin, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));
                }
                // If plugins are not running yet, startPlugins will call onStart on this plugin
                // later.
                if (isRunning) {
                    plugin.onStart();
                }

                // The lock is held because iterating a synchronized list is not guarded by the
                // wrapper itself.
                synchronized (monitorEventListeners) {
                    for (PluginMonitorListener l : monitorEventListeners) {
                        l.onPluginAdded(plugin);
                    }
                }
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public static void addPluginMonitorEventListener(PluginMonitorListener listener) {
        try {
            monitorEventListeners.add(listener);
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public static PluginOverlayLayer getUILayer(Context context) {
        PluginOverlayLayer ret = null;
        try {
            if (uiLayer != null) {
                for (SwiftPlugin p : new ArrayList<SwiftPlugin>(loadedPlugins)) {
                    // Plugins are detached from the old layer first, because a view can have only
                    // one parent and addView would otherwise fail.
                    uiLayer.removeView(p);
                }
            }

            uiLayer = new PluginOverlayLayer(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            for (SwiftPlugin p : new ArrayList<SwiftPlugin>(loadedPlugins)) {
                uiLayer.addView(p, params);
            }

            ret = uiLayer;
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
        // Returns null if building the layer threw; the error has already been logged.
        return ret;
    }

    public static void onDecode(HSMDecodeResult[] results) {
        try {
            synchronized (loadedPlugins) {
                // Holding the list's lock keeps addPlugin and removePlugin from changing the list
                // mid-loop. isRunning is checked for each plugin.
                for (SwiftPlugin plugin : loadedPlugins) {
                    if (isRunning)
                        plugin.onDecode(results);
                }
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public static void onDecodeFailed() {
        try {
            synchronized (loadedPlugins) {
                if (loadedPlugins != null) {
                    for (SwiftPlugin plugin : loadedPlugins) {
                        if (isRunning)
                            plugin.onDecodeFailed();
                    }
                }
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public static void onImage(final byte[] data, final int width, final int height) {
        try {
            synchronized (loadedPlugins) {
                for (SwiftPlugin plugin : loadedPlugins) {
                    if (isRunning)
                        plugin.onImage(data, width, height);
                }
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public static void onPluginResultFound() {
        try {
            // Iterates a copy, so a listener that unregisters during the callback does not break
            // the loop.
            for (PluginMonitorListener listener : new ArrayList<PluginMonitorListener>(monitorEventListeners)) {
                listener.onPluginResultFound();
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public static void removePlugin(SwiftPlugin plugin) {
        try {
            // onStop is called even if the plugin is not in the list. The plugin is stopped before
            // it is dropped and detached.
            plugin.onStop();

            if (loadedPlugins != null) {
                loadedPlugins.remove(plugin);
                if (uiLayer != null) {
                    uiLayer.removeView(plugin);
                }

                synchronized (monitorEventListeners) {
                    for (PluginMonitorListener l : monitorEventListeners) {
                        l.onPluginRemoved(plugin);
                    }
                }
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public static void removePluginMonitorEventListener(PluginMonitorListener listener) {
        try {
            monitorEventListeners.remove(listener);
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public static void startPlugins() {
        try {
            // The flag is set before the plugins start, so events arriving during startup are
            // already forwarded.
            isRunning = true;
            synchronized (loadedPlugins) {
                for (SwiftPlugin plugin : loadedPlugins) {
                    plugin.onStart();
                }
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public static void stopPlugins() {
        try {
            // The flag is cleared first, so frames arriving while plugins stop are no longer
            // forwarded.
            isRunning = false;
            synchronized (loadedPlugins) {
                for (SwiftPlugin plugin : loadedPlugins) {
                    plugin.onStop();
                }
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }
}
