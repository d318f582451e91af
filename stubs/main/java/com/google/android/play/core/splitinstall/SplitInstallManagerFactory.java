// Stand-in for the Play Store's split install (the real client needs the Play Store app): this plays
// the store. An install session goes PENDING, DOWNLOADING, DOWNLOADED, INSTALLING, INSTALLED through
// the registered listeners (on the main looper), after which the module counts as installed.
package com.google.android.play.core.splitinstall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SplitInstallManagerFactory {
    /** The store's install confirmation screen. */
    public static final String ACTION_CONFIRM = "com.google.android.play.core.splitinstall.CONFIRM";
    static final String STORE_PACKAGE = "com.android.vending";
    private static final long TOTAL_BYTES = 1_000_000;
    /** What the device has installed; each app (its application context) has its own manager. */
    private static final Set<String> INSTALLED = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Map<Context, Store> STORES = new WeakHashMap<>();

    private SplitInstallManagerFactory() {}

    public static synchronized SplitInstallManager create(Context context) {
        return STORES.computeIfAbsent(context.getApplicationContext(), c -> new Store());
    }

    private static final class Store implements SplitInstallManager {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final CopyOnWriteArrayList<SplitInstallStateUpdatedListener> listeners = new CopyOnWriteArrayList<>();
        private int nextSessionId = 1;

        @Override
        public void registerListener(SplitInstallStateUpdatedListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(SplitInstallStateUpdatedListener listener) {
            listeners.remove(listener);
        }

        @Override
        public Set<String> getInstalledModules() {
            // Starts empty in each process and holds only modules installed through this stub,
            // shared by every manager, while the Play client lists the app's installed splits.
            return new LinkedHashSet<>(INSTALLED);
        }

        @Override
        public Task<Integer> startInstall(SplitInstallRequest request) {
            TaskCompletionSource<Integer> result = new TaskCompletionSource<>();
            int sessionId = nextSessionId++;
            main.post(() -> result.setResult(sessionId));
            // Every session succeeds on a fixed clock, unlike the Play store, whose sessions can
            // end FAILED or stop at REQUIRES_USER_CONFIRMATION: PENDING at 100 ms, 500000 of
            // 1000000 bytes at 200 ms, DOWNLOADED at 400 ms and INSTALLED at 600 ms.
            int[] statuses = {SplitInstallSessionStatus.PENDING, SplitInstallSessionStatus.DOWNLOADING, SplitInstallSessionStatus.DOWNLOADING,
                    SplitInstallSessionStatus.DOWNLOADED, SplitInstallSessionStatus.INSTALLING, SplitInstallSessionStatus.INSTALLED};
            long[] bytes = {0, TOTAL_BYTES / 2, TOTAL_BYTES, TOTAL_BYTES, TOTAL_BYTES, TOTAL_BYTES};
            for (int i = 0; i < statuses.length; i++) {
                int status = statuses[i];
                SplitInstallSessionState state = new SplitInstallSessionState(sessionId, status, bytes[i], TOTAL_BYTES, request.getModuleNames());
                main.postDelayed(() -> {
                    if (status == SplitInstallSessionStatus.INSTALLED) INSTALLED.addAll(request.getModuleNames());
                    for (SplitInstallStateUpdatedListener l : listeners) l.onStateUpdate(state);
                }, 100L * (i + 1));
            }
            return result.getTask();
        }

        @Override
        public boolean startConfirmationDialogForResult(SplitInstallSessionState state, Activity activity, int requestCode) {
            try {
                activity.startActivityForResult(new Intent(ACTION_CONFIRM).setPackage(STORE_PACKAGE)
                        .putExtra("sessionId", state.sessionId()), requestCode);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
    }
}
