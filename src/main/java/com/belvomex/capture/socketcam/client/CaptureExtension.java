/*
 * Keeps a single process-wide CaptureExtension that holds a reverse connection to the Capture app
 * and stores on/off states for each device's data sources. Builder checks the context and client
 * handle and returns the existing instance when the handle matches. Otherwise it builds an AppKey
 * from the app's manifest meta-data and creates a new instance, which registers a receiver for
 * connection-state broadcasts. start creates and connects a ReverseClient and marks the extension
 * started. Afterwards the receiver, reaching the extension through the static instance, drops the
 * client or restarts it with a new handle as the broadcasts report. The client calls back through
 * ReverseClientListener for connection state, errors and data source reads and writes, which are
 * cached in memory and saved in shared preferences.
 */
package com.belvomex.capture.socketcam.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.fullstory.FS;
import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.client.Configuration;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.socketcam.utilities.DataSourceSharedPreference;
import com.belvomex.capture.socketcam.utilities.Utilities;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.capture.troy.SocketCamDevice;

import io.sentry.android.core.SentryLogcatAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class CaptureExtension implements ReverseClientListener {
    public static final String TAG = "CaptureExtension";
    /**
     * Assigned only by Builder.build; ConnectionStateReceiver reaches the extension only through
     * this field.
     */
    private static CaptureExtension mInstance;
    /**
     * Set by start and never cleared in this class, so once start has run, every connection-up
     * broadcast restarts the client.
     */
    private boolean isStarted = false;
    private Configuration mConfiguration;
    /**
     * Cache keyed by device name; each inner map is keyed by data source id as a decimal string
     * and filled lazily from shared preferences.
     */
    Map<String, HashMap<String, Integer>> deviceDataSourceMap = new HashMap<>();
    private int mClientHandle;
    private ExtensionScope mExtensionScope;
    private Listener mListener;
    private WeakReference<Context> mContextWeakRef;
    private ReverseClient mReverseClient;
    private CustomViewListener mCustomViewListener;

    private CaptureExtension(WeakReference<Context> contextWeakRef, Configuration configuration,
                             int clientHandle, ExtensionScope extensionScope,
                             Listener listener, CustomViewListener customViewListener) {
        mContextWeakRef = contextWeakRef;
        mConfiguration = configuration;
        mClientHandle = clientHandle;
        mExtensionScope = extensionScope;
        mListener = listener;
        mCustomViewListener = customViewListener;
        //register broadcast receiver to receive Capture broadcast to stay in sync of Capture
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvomex.capture.android.INTENT_CAPTURE_CONNECTION_STATE");
        ConnectionStateReceiver receiver = new ConnectionStateReceiver();
        // On Android 13 and later the receiver is registered as exported, so broadcasts sent by
        // other apps are delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContextWeakRef.get().registerReceiver(
                    receiver,
                    intentFilter,
                    Context.RECEIVER_EXPORTED
            );
        } else {
            // Before Android 13 a receiver is registered without export flags.
            mContextWeakRef.get().registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Restarts the reverse connection from Capture app
     */
    private void restart(int clientHandle) {
        // Does nothing before start has been called. Otherwise it adopts the handle from the
        // broadcast and calls start, which keeps the current client only when its handle already
        // matches.
        FS.log_d(TAG, "SocketCam: restart : isStarted" + " = " + isStarted +
                " mClientHandle = " + mClientHandle);
        if (isStarted) {
            mClientHandle = clientHandle;
            start();
        }
    }

    /**
     * Starts the reverse connection
     */
    public void start() {
        // The flag is set before the early return, so later connection-up broadcasts restart the
        // connection even when the current client is reused.
        isStarted = true;
        FS.log_d(TAG, "SocketCam: start : creating reverse client : client handle" +
                " = " + mClientHandle);
        // Return existing instance.
        if (mReverseClient != null && mReverseClient.getClientHandle() == mClientHandle) {
            FS.log_d(TAG, "SocketCam: start : use existing mReverseClient");
            return;
        }
        mReverseClient = new ReverseClient(mContextWeakRef, mConfiguration, mClientHandle,
                mExtensionScope, mCustomViewListener);
        // The new client sends its state changes, errors and data source requests to this
        // extension.
        mReverseClient.setListener(this);
        mReverseClient.connect();
    }

    /*
     * Disconnects the reverse client and drops the reference to it.
     */
    private void disconnectReverseClient() {
        FS.log_d(TAG, "SocketCam: stop");
        // A second connection-down broadcast finds no client and returns.
        if (null == mReverseClient) return;
        mReverseClient.disconnect();
        mReverseClient = null;
    }

    /**
     * Used to get the current state of the library instance.
     *
     * @return The current instance which provides the data to interact with
     * when using the library. If the library is not yet built the result is null
     */
    @SuppressWarnings("unused")
    public static CaptureExtension getInstance() {
        // When no instance has been built, logs an error and still returns null.
        if (mInstance == null) {
            SentryLogcatAdapter.e(TAG, "CaptureExtension instance is null");
        }
        return mInstance;
    }

    /**
     * An unknown handle ends in the Error thrown by getDeviceName rather than a false result.
     */
    @Override
    public boolean setDataSourceStatus(int dataSourceId, int isEnabled, int deviceHandle) {
        updateDataSourceStatus(dataSourceId, isEnabled, getDeviceName(deviceHandle));
        //this listener is only for datasource, it doesn't care whether the call was success or not
        return true;
    }

    @Override
    public HashMap<String, Integer> getDataSourceStates(int deviceHandle) {
        return getDataSourceStates(getDeviceName(deviceHandle));
    }

    @Override
    public HashMap<String, Integer> getDataSourceStates(String deviceName) {
        // Cached per device name, otherwise loaded from the shared preferences.
        if(deviceDataSourceMap.get(deviceName) != null) {
            return deviceDataSourceMap.get(deviceName);
        } else {
            // The loaded map, empty when nothing is stored, is cached and returned as the same
            // object, so callers that change it change the cache; updateDataSourceStatus relies on
            // this before saving.
            HashMap<String, Integer> datasourceMap = new DataSourceSharedPreference(mContextWeakRef.get())
                .get(deviceName, new HashMap<>());
            deviceDataSourceMap.put(deviceName, datasourceMap);
            return datasourceMap;
        }
    }

    /**
     * For example, data source 5 set to 1 on device D puts key "5" with value 1 into D's cached
     * map, then writes D's whole map back to preferences.
     */
    private void updateDataSourceStatus(int dataSourceId, int isEnabled, String deviceName) {
        HashMap<String, Integer> dataSources = getDataSourceStates(deviceName);
        dataSources.put(String.valueOf(dataSourceId), isEnabled);
        new DataSourceSharedPreference(mContextWeakRef.get())
                .set(deviceName, dataSources);
    }

    /**
     * Needs a current reverse client; throws Error when that client has no device for the handle.
     */
    private String getDeviceName(int deviceHandle) {
        SocketCamDevice device = mReverseClient.getSocketCamDevice(deviceHandle);
        if (device == null) throw new Error("Not registered device handle");
        return device.getDeviceName();
    }

    /**
     * Forwarded only when the Builder was given a listener; otherwise state changes are dropped.
     */
    @Override
    public void onConnectionStateChange(ConnectionState state) {
        if (mListener == null) return;
        mListener.onExtensionStateChanged(state);
    }

    @Override
    public void onError(CaptureError error) {
        if (mListener == null) return;
        mListener.onError(error);
    }

    public interface Listener {
        void onExtensionStateChanged(ConnectionState extensionState);

        void onError(CaptureError error);
    }

    /**
     * Both extras default to 0 when absent, so a broadcast without a status takes the
     * connection-down branch; other status values are ignored.
     */
    public static class ConnectionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("EXTRA_STATUS", 0);
            int clientHandle = intent.getIntExtra("EXTRA_CLIENT_HANDLE", 0);
            FS.log_d(TAG, "ConnectionStateReceiver onReceive" +
                    " : status = " + status);
            // 0: connection down, 3: connection up
            switch (status) {
                case 0:
                    CaptureExtension.getInstance().disconnectReverseClient();
                    break;
                case 3:
                    CaptureExtension.getInstance().restart(clientHandle);
                    break;
                default:
                    //do nothing
                    break;
            }
        }
    }

    public interface CustomViewListener {
        void onViewReady(int customViewResultCode);
    }

    @SuppressWarnings("unused")
    public static class Builder {
        private WeakReference<Context> mContextWeakRef;
        private int mClientHandle;
        private ExtensionScope mExtensionScope;
        private Listener mListener;

        /**
         * Filled by build from meta-data when null, then kept for later builds from the same
         * Builder.
         */
        private AppKey mAppKey;

        private CustomViewListener mCustomViewListener;

        public Builder setContext(Context context) {
            mContextWeakRef = new WeakReference<>(context);
            return this;
        }

        public Builder setClientHandle(int clientHandle) {
            mClientHandle = clientHandle;
            return this;
        }

        public Builder setExtensionScope(ExtensionScope extensionScope) {
            mExtensionScope = extensionScope;
            return this;
        }

        public Builder setListener(Listener listener) {
            mListener = listener;
            return this;
        }

        public Builder setCustomViewListener(CustomViewListener customViewListener) {
            mCustomViewListener = customViewListener;
            return this;
        }

        /**
         * A missing context or a zero client handle is reported through the listener with a null
         * result when one is set, and thrown otherwise.
         */
        public CaptureExtension build() {
            if (null == mContextWeakRef) {
                if (null != mListener) {
                    CaptureError captureError = new CaptureError(
                            -589,
                            "Context is required while building CaptureExtension"
                    );
                    mListener.onError(captureError);
                    return null;
                } else {
                    throw new RuntimeException("Context is required while building " +
                            "CaptureExtension");
                }
            }
            if (0 == mClientHandle) {
                if (null != mListener) {
                    CaptureError captureError = new CaptureError(
                            -590,
                            "Invalid client handle." +
                                    " Client handle is available as a result of opening Capture"
                    );
                    mListener.onError(captureError);
                    return null;
                } else {
                    throw new RuntimeException("Invalid client handle." +
                            " Client handle is available as a result of opening Capture");
                }
            }
            // Return existing instance.
            if (null != mInstance && mInstance.mClientHandle == mClientHandle){
                SentryLogcatAdapter.w(TAG,
                    "Returning the existing instance of CaptureExtension");
                // On reuse only the context is replaced; scope, listeners and app key from this
                // Builder are not applied to the existing instance.
                mInstance.mContextWeakRef = mContextWeakRef;
                return mInstance;
            }
            Configuration configuration = new Configuration();
            // Configuration and the package lookups use the application context rather than the
            // caller's context.
            Context context = mContextWeakRef.get().getApplicationContext();
            // The app id is "android:" followed by the package name, so for package
            // com.example.app it becomes android:com.example.app.
            if (mAppKey == null) {
                String appId = String.format("android:%s", context.getPackageName());
                ApplicationInfo applicationInfo;
                try {
                    applicationInfo = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package entry becomes an unchecked exception.
                    throw new RuntimeException(e);
                }
                Bundle metaData = applicationInfo.metaData;

                // Missing meta-data entries fall back to empty strings.
                String appKey = metaData.getString("com.belvomex.capture.APP_KEY",
                    "");
                String developerId = metaData.getString("com.belvomex.capture.DEVELOPER_ID",
                    "");

                if (null == developerId || null == appKey) {
                    throw new RuntimeException("Appkey parameters are" +
                            " missing from meta data while building CaptureExtension");
                } else {
                    mAppKey = new AppKey(appKey, appId, developerId);
                }
            }
            configuration.appKey(mAppKey);
            configuration.setContext(context);
            configuration.setSdkVersion(Utilities.getSdkVersion(context));
            // A different client handle ends here: the stored instance is replaced by a new one,
            // which registers its own receiver.
            mInstance = new CaptureExtension(mContextWeakRef, configuration, mClientHandle,
                    mExtensionScope, mListener, mCustomViewListener);
            return mInstance;
        }
    }
}
