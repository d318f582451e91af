/*
 * Callbacks for when a plugin is added, is removed, or finds a result.
 */
package com.honeywell.plugins;

public interface PluginMonitorListener {
    void onPluginAdded(SwiftPlugin plugin);

    void onPluginRemoved(SwiftPlugin plugin);

    void onPluginResultFound();
}
