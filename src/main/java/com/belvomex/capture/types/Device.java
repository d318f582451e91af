package com.belvomex.capture.types;

/** A capture device: its type, its unique id and its friendly name. */
public final class Device {
    private final int type;
    private final String guid;
    private final String name;

    public Device(int type, String guid, String name) {
        this.type = type;
        this.guid = guid;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
