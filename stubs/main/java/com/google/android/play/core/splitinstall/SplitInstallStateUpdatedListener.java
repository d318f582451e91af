// Stand-in for the Play Store's split install (the real client needs the Play Store app): this plays
// the store. An install session goes PENDING, DOWNLOADING, DOWNLOADED, INSTALLING, INSTALLED through
// the registered listeners (on the main looper), after which the module counts as installed.
package com.google.android.play.core.splitinstall;

public interface SplitInstallStateUpdatedListener {
    void onStateUpdate(SplitInstallSessionState state);
}
