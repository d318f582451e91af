package com.belvomex.capture.engine;

/** The SocketCam engines: C820 (the zxing scanner) and C860 (the licensed decoder). */
public enum CaptureEngineType {
    C820,
    C860
}
