// Stand-in for the Play Store's split install (the real client needs the Play Store app): this plays
// the store. An install session goes PENDING, DOWNLOADING, DOWNLOADED, INSTALLING, INSTALLED through
// the registered listeners (on the main looper), after which the module counts as installed.
package com.google.android.play.core.splitinstall;

import android.app.Activity;
import com.google.android.gms.tasks.Task;
import java.util.Set;

public interface SplitInstallManager {
    void registerListener(SplitInstallStateUpdatedListener listener);

    void unregisterListener(SplitInstallStateUpdatedListener listener);

    Set<String> getInstalledModules();

    Task<Integer> startInstall(SplitInstallRequest request);

    /** Starts the store's confirmation screen for a session that needs it; false when it cannot. */
    boolean startConfirmationDialogForResult(SplitInstallSessionState state, Activity activity, int requestCode);
}
