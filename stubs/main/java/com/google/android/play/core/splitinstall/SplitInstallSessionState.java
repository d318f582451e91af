// Stand-in for the Play Store's split install (the real client needs the Play Store app): this plays
// the store. An install session goes PENDING, DOWNLOADING, DOWNLOADED, INSTALLING, INSTALLED through
// the registered listeners (on the main looper), after which the module counts as installed.
package com.google.android.play.core.splitinstall;

import java.util.List;

public final class SplitInstallSessionState {
    private final int sessionId;
    private final int status;
    private final int errorCode;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;
    private final List<String> moduleNames;

    SplitInstallSessionState(int sessionId, int status, long bytesDownloaded, long totalBytesToDownload, List<String> moduleNames) {
        this.sessionId = sessionId;
        this.status = status;
        this.errorCode = 0;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.moduleNames = moduleNames;
    }

    public int sessionId() { return sessionId; }
    public int status() { return status; }
    public int errorCode() { return errorCode; }
    public long bytesDownloaded() { return bytesDownloaded; }
    public long totalBytesToDownload() { return totalBytesToDownload; }
    public List<String> moduleNames() { return moduleNames; }
}
