package com.honeywell.plugins;

/** Receives a plugin's results; each plugin type says which kind it calls. */
public interface PluginResultListener {}
