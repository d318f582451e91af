package com.belvomex.capture.troy;

/** Where an extension's devices are offered: to this app only, or to every capture client. */
public enum ExtensionScope {
    LOCAL,
    GLOBAL
}
