/*
 * Bridges on-device camera scan engines to an RPC connection. It connects with the configured app
 * key and optional retries, tracks connection state, and pushes each state change to a
 * ReverseClientListener. When the stored SocketCam status is 0, it opens one remote device per
 * available engine and keeps each under its RPC handle. Incoming property requests go to the
 * device that owns the handle. If no device owns the handle, they go to this client's own
 * getProperty or setProperty, and the result is sent back as a device property reply. Engines
 * report scans through sendData and sendDataCanceled, which forward them as events.
 */
package com.belvomex.capture.socketcam.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fullstory.FS;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.Configuration;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.client.PropertyCallbackAdapter;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.TroyRpcClientListener;
import com.belvomex.capture.socketcam.engine.CaptureEngineC820;
import com.belvomex.capture.socketcam.engine.CaptureEngineC860;
import com.belvomex.capture.socketcam.engine.CaptureEngineListener;
import com.belvomex.capture.socketcam.rpc.SocketCamRpcClient;
import com.belvomex.capture.socketcam.rpc.TroyRpcClient;
import com.belvomex.capture.socketcam.utilities.CaptureSharedPreferences;
import com.belvomex.capture.socketcam.utilities.Utilities;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.capture.troy.SocketCamDevice;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;

import io.sentry.android.core.SentryLogcatAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ReverseClient implements TroyRpcClientListener, CaptureEngineListener {

    public static final String TAG = "ReverseClient";

    /**
     * Built once in the constructor with this object as its listener, so connection results and
     * property requests arrive through the listener methods below.
     */
    private final TroyRpcClient mRpcClient;
    private ReverseClientListener mReverseClientListener;
    private final Configuration mConfiguration;

    /**
     * Error attached to the next move to state 0 in onDisconnected, which then clears it;
     * disconnect and onConnectionFailure set it.
     */
    private CaptureError mReasonForDisconnection;
    private int mMaxRetries;
    /**
     * Counts every attempt, including the first; retries continue while it is at most mMaxRetries,
     * and onConnected pushes it past that bound.
     */
    private int mConnectionAttempts;

    private WeakReference<Context> mContextWeakRef;
    /**
     * Replaced by whatever transitionTo returns on each change; isConnected reads it, and so do
     * the property and openDevice checks.
     */
    private ConnectionState mConnectionState;

    private int mClientHandle;
    private int mHandle;

    // maps a socketCamDevice to its handle
    private final Map<Integer, SocketCamDevice> mSocketCamDeviceList;
    /**
     * Holds at most one engine per type: C820 always, and C860 only when canSupportC860 was true
     * at construction. openDevice skips types that are absent here.
     */
    private HashMap<CaptureEngineType, CaptureEngine> mEngineList;

    /**
     * Registered in connect and unregistered in disconnect. On each broadcast it sends the current
     * wall-clock time in milliseconds, inside a string property value, to the RPC side and only
     * logs the outcome.
     */
    private BroadcastReceiver SocketcamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FS.log_d(TAG, "Setting Socketcam upgrade time");
            Property property =
                    Property.create(-2141913085,
                    "SocketCamLicense=upgrade_time:"+System.currentTimeMillis());
            mRpcClient.setProperty(property, new PropertyCallbackAdapter(new PropertyCallback() {
                @Override
                public void onComplete(@Nullable CaptureError error, @Nullable Property property) {
                    if(error!=null) {
                        FS.log_d(TAG, "Setting upgrade time failed with error code "+
                                error.getCode());
                    } else {
                        FS.log_d(TAG, "Upgrade time set successfully!");
                    }
                }
            }));
        }
    };

    /**
     * Both engines get this object as their listener, so their scan results come back through
     * sendData and sendDataCanceled.
     */
    public ReverseClient(WeakReference<Context> context,Configuration configuration,
                         int clientHandle,ExtensionScope scope,
                         CaptureExtension.CustomViewListener customViewListener) {

        mClientHandle = clientHandle;
        mContextWeakRef = context;
        mConfiguration = configuration;

        mConnectionState = new ConnectionState();
        mRpcClient = new SocketCamRpcClient.Builder()
                .setCaptureClientHandle(clientHandle)
                .setExtensionScope(scope)
                .setContext(mContextWeakRef)
                .setListener(this)
                .build();
        mSocketCamDeviceList = new HashMap<>();
        mEngineList = new HashMap<CaptureEngineType, CaptureEngine>();
        mEngineList.put(CaptureEngineType.C820,
                CaptureEngineC820.createInstance(context,this, customViewListener));

        // canSupportC860 reads mContextWeakRef, so that field must already be assigned by this
        // point.
        if (canSupportC860()) {
            mEngineList.put(CaptureEngineType.C860,
                    CaptureEngineC860.createInstance(context,this, customViewListener));
        }

    }

    /**
     * Must be set before connect, because updateConnectionState calls this listener on every
     * transition; onError and the data source methods also use it.
     */
    public void setListener(ReverseClientListener reverseClientListener) {
        FS.log_d(TAG, "SocketCam: setListener");
        mReverseClientListener = reverseClientListener;
    }

    /**
     * Makes a single attempt: with maxRetries 0, the first failure leaves mConnectionAttempts at
     * 1, which exceeds 0, so no retry follows.
     */
    public void connect() {
        FS.log_d(TAG, "SocketCam: connect ");
        connect(0);
    }

    /**
     * Moves the state to 2, resets the counter and starts the first attempt, which raises the
     * counter to 1; the outcome arrives later through onConnected or onConnectionFailure.
     */
    public void connect(int maxRetries) {
        FS.log_d(TAG, "SocketCam: connect : maxRetries = " + maxRetries);
        mMaxRetries = maxRetries;

        updateConnectionState(2);
        mConnectionAttempts = 0;

        establishRpcConnection();

        try {
            // Uses the in-process local broadcast bus, so only intents sent through
            // LocalBroadcastManager with this action reach the receiver.
            IntentFilter intentFilter = new IntentFilter("com.belvomex.capture.android.ACTION_SOCKETCAM_UPGRADE_TIME");
            LocalBroadcastManager.getInstance(mContextWeakRef.get()).registerReceiver(SocketcamReceiver, intentFilter);

        } catch (Exception e){
        }
    }

    /**
     * With the link up, the state goes to 1 with a client-closed error and the RPC client is told
     * to disconnect. With the link down, onDisconnected runs at once and reports state 0 with
     * whatever reason is stored, such as the error set by onConnectionFailure.
     */
    public void disconnect() {
        FS.log_d(TAG, "SocketCam: disconnect() called : client isconnected : " + mRpcClient.isConnected());
        if (mRpcClient.isConnected()) {
            CaptureError error = new CaptureError(-588, "Capture client is closed");
            // Overwrites any reason stored earlier, including one just recorded by
            // onConnectionFailure.
            mReasonForDisconnection = error;
            updateConnectionState(1, error);
            mRpcClient.disconnect();
        } else {
            onDisconnected();
        }
        try {
            LocalBroadcastManager.getInstance(mContextWeakRef.get()).unregisterReceiver(SocketcamReceiver);
        } catch (Exception e){
        }
    }

    /**
     * Handles a single property id, and any other id gets error -15. When not connected it returns
     * without calling the callback, so the caller gets no reply. An exception, including one from
     * unboxing a null byte value in updateSocketCam, becomes error -33 carrying the original
     * property.
     */
    public void setProperty(Property property, PropertyCallback callback) {
        if (!isConnected()) return;
        FS.log_d(TAG, "SocketCam: setProperty : property = " + property.id);
        try {

            CaptureError error;
            switch (property.id) {
                case -2147352569:
                    error = updateSocketCam(property.byte_);
                    break;
                default:
                    error = new CaptureError(-15,
                            "Property not supported");
                    break;
            }
            // On success the error is null and the reply carries only the property id, not the
            // value that was set.
            callback.onComplete(error, Property.create(property.id));
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "SocketCam: setSocketCamStatus : unknown status", e);
            e.printStackTrace();
            callback.onComplete(new CaptureError(-33, e.getMessage()),
                    property);

        }
    }

    /**
     * Answers with the stored status, which is 1 when none has been saved; like setProperty, it
     * stays silent when not connected.
     */
    public void getProperty(Property property, PropertyCallback callback) {
        if (!isConnected()) return;
        FS.log_d(TAG, "SocketCam: getProperty : property = " + property.id);
        CaptureError error = null;
        switch (property.id) {
            case -2147352569:
                byte status = getSocketCamStatus();
                property = Property.create(property.id, status);
                break;

            default:
                error = new CaptureError(-15,
                "Property not supported");
                break;
        }
        // On the unsupported path, the request's own property comes back together with the error.
        callback.onComplete(error, property);
    }

    //********************************
    // TroyRpcClientListener() methods
    //********************************

    @Override
    public void onConnected(int handle) {
        FS.log_d(TAG, "SocketCam: onConnected");
        mHandle = handle;
        // Puts the counter past mMaxRetries so that a later connection failure does not start
        // retries.
        mConnectionAttempts = mMaxRetries + 1;
        // Steps through 3 and then 4 before openDevice runs, because openDevice's isConnected
        // check reads the state set here; the listener is told of both steps.
        updateConnectionState(3);
        updateConnectionState(4);
        openDevice();

    }

    /**
     * Params carry a device handle and a JSON property. A handle found in mSocketCamDeviceList
     * sends the request to that device. Any other handle is answered by getProperty here, and the
     * result goes back as a device property reply for the same handle. Malformed JSON is only
     * printed and gets no reply.
     */
    @Override
    public void onGetPropertyRequest(JSONObject params) {
        FS.log_d(TAG, "SocketCam: onGetPropertyRequest");
        try {
            final int handle = params.getInt("handle");
            final Property property = Property.valueOf(params.getJSONObject("property"));
            SocketCamDevice socketCamDevice = mSocketCamDeviceList.get(handle);
            FS.log_d(TAG, "onComplete : handle = " + handle +
                    " socketCamDevice : " + socketCamDevice);
            if (socketCamDevice != null) {
                socketCamDevice.getProperty(property);
            } else {
                getProperty(property, new PropertyCallback() {

                    @Override
                    public void onComplete(CaptureError error, Property property) {
                        FS.log_d(TAG, "onComplete : error : " + error);
                        if (error == null) {
                            onGetPropertyResponse(handle, property);
                        } else {
                            onGetPropertyFailedResponse(handle, property,
                                    Convert.toPropertyError(error));
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same routing as the get path. An unknown handle is answered by setProperty, whose result or
     * converted error is sent back under the request's handle.
     */
    @Override
    public void onSetPropertyRequest(JSONObject params) {
        FS.log_d(TAG, "SocketCam: onPropertyRequest");
        try {
            final int handle = params.getInt("handle");
            final Property property = Property.valueOf(params.getJSONObject("property"));
            SocketCamDevice socketCamDevice = mSocketCamDeviceList.get(handle);
            if (socketCamDevice != null) {
                socketCamDevice.setProperty(property);
            } else {
                // we don't dispatch the messages to specific device here
                setProperty(property, new PropertyCallback() {

                    @Override
                    public void onComplete(CaptureError error, Property property) {
                        if (error == null) {
                            onSetPropertyResponse(handle, property);
                        } else {
                            onSetPropertyFailedResponse(handle, property,
                                    Convert.toPropertyError(error));
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(RpcError rpcError) {
        // Wraps the RPC error and passes it straight to the listener; the connection state stays
        // as it is.
        mReverseClientListener.onError(new CaptureError(rpcError));
    }

    @Override
    public void onDisconnected() {
        FS.log_d(TAG, "SocketCam: onDisconnected");
        // Reports state 0 with the stored reason, or with no error when none is stored. Clearing
        // the reason afterwards keeps it from being attached to a later disconnection.
        updateConnectionState(0, mReasonForDisconnection);
        mReasonForDisconnection = null;

    }

    @Override
    public void onConnectionFailure(RpcError rpcError) {
        FS.log_d(TAG, "SocketCam: onConnectionFailure");
        // Only code -32500 is retried. Any other code, or a used-up retry budget, records the
        // error as the reason and disconnects.
        if ((rpcError.getCode() == -32500)
                && retryRpcConnection()) {
            return;
        }

        CaptureError error = new CaptureError(rpcError);
        mReasonForDisconnection = error;
        disconnect();
    }

    //***************
    // private methods
    //***************

    private void establishRpcConnection() {
        FS.log_d(TAG, "SocketCam: establishRpcConnection");
        // Incremented before the call, so the counter equals the number of attempts made,
        // including the one in progress.
        mConnectionAttempts++;
        mRpcClient.connect(mConfiguration.getAppKey(), Utilities.getSdkVersion(mContextWeakRef.get()));
    }

    /**
     * Returns true only when another attempt was started. The delay grows linearly: with
     * mMaxRetries 2, failures after attempts 1 and 2 wait 100 and 200 ms, and the failure after
     * attempt 3 finds 3 > 2 and gives up, for 3 attempts in all. The sleep blocks whichever thread
     * delivered the failure; an interrupt skips the retry and returns false.
     */
    private boolean retryRpcConnection() {
        boolean waitForRetry = false;
        try {

            if (mConnectionAttempts <= mMaxRetries) {
                int delayInMillis = 100 * mConnectionAttempts;
                FS.log_d(TAG, "SocketCam: Retrying connection after " + delayInMillis +
                    " millisecond delay");

                Thread.sleep(delayInMillis);
                establishRpcConnection();
                waitForRetry = true;
            } else {
                FS.log_d(TAG, "SocketCam: Not retrying connection");
                if (mConnectionAttempts >= mMaxRetries) {
                    FS.log_d(TAG, "SocketCam: Still unable to connect after " + mMaxRetries + " retries");
                }
            }
        } catch (InterruptedException ignored) {
        }
        return waitForRetry;
    }

    private void updateConnectionState(int newState) {
        updateConnectionState(mConnectionState.transitionTo(newState));
    }

    /**
     * A null error is treated as no error, so the plain transition is used.
     */
    private void updateConnectionState(int newState, CaptureError error) {
        FS.log_d(TAG, "SocketCam: updateConnectionState : error = " + error);
        if (error != null) {

            updateConnectionState(mConnectionState.transitionTo(newState, error));
        } else {
            updateConnectionState(mConnectionState.transitionTo(newState));
        }
    }

    /**
     * Both int overloads end here; this stores the new state and then notifies the listener, so
     * every transition is reported in order.
     */
    private void updateConnectionState(ConnectionState newConnectionState) {
        FS.log_d(TAG, "SocketCam: notifyConnectionStateListener : connectionState = " +
                newConnectionState.intValue());
        mConnectionState = newConnectionState;
        mReverseClientListener.onConnectionStateChange(newConnectionState);
    }

    private boolean isConnected() {
        return mConnectionState.isConnected();
    }

    /**
     * Builds a new preferences wrapper on each read. The default of 1 applies until a status is
     * saved, so openDevice does nothing before status 0 is stored.
     */
    private byte getSocketCamStatus() {
        byte socketCamStatus = new CaptureSharedPreferences(mContextWeakRef.get()).get(
                "SocketCamStatus",
                (byte) 1);
        FS.log_d(TAG, "SocketCam: getSocketCamStatus : socketCamStatus = " +
                socketCamStatus);
        return socketCamStatus;
    }

    /**
     * Accepts 0 to 3 and treats 3 as 1. When the stored value already matches, it returns null
     * with no side effects; for example, stored 1 with requested 3 does nothing. Reading with a
     * default of -1 means the first request always counts as a change. A null argument throws on
     * the range check.
     */
    private CaptureError updateSocketCam(Byte status) {
        FS.log_d(TAG, "SocketCam: updateSocketCam : status = " + status);
        // sanity check
        if ((status < 0) || (status > 3)) {
            return new CaptureError(-18,
                "Invalid parameter. SocketCamStatus should be from 1 to 4");
        }
        // status 3 is handled the same as status 1
        if (status == 3) {
            status = (byte) 1;
        }
        CaptureSharedPreferences sharedPreferences = new CaptureSharedPreferences(mContextWeakRef.get());
        byte currentSocketCamStatus = sharedPreferences.get(
                "SocketCamStatus",
                (byte) -1);
        if (currentSocketCamStatus == status)
            return null;
        // save the settings
        sharedPreferences.set("SocketCamStatus", status.byteValue());

        // handle status changes
        switch (status) {
            case 0:
                openDevice();
                break;
            case 1:
            case 2:
                closeDevice();
                break;
            default:
                return new CaptureError(-15,
                        "Property not supported");
        }
        return null;
    }

    /**
     * The primary package needs a version code strictly above 3010032: 3010032 gives false and
     * 3010033 gives true. Only when that package is missing is the fallback package checked, and
     * it needs 10709000 or more. An installed but older primary package gives false without
     * checking the fallback, and so does having neither package installed.
     */
    private boolean canSupportC860(){
        Context context = mContextWeakRef.get();
        PackageManager manager = context.getPackageManager();
        boolean canSupportC860 = false;
        try {
            PackageInfo pInfo = manager.getPackageInfo("com.belvomex.companion", 0);
            canSupportC860 = pInfo.versionCode > 3010032;

        } catch (PackageManager.NameNotFoundException e) {
            FS.log_d(TAG, "SocketCam: Companion Package NOT found");
            //If companion App not found, look for "Capture Preview" debug build"
            try {
                PackageInfo pInfo = manager.getPackageInfo("com.belvomex.tools" +
                        ".capturepreview.debug", 0);
                canSupportC860 = pInfo.versionCode >= 10709000;
            } catch (PackageManager.NameNotFoundException e1) {
                FS.log_d(TAG, "SocketCam: Capture Preview NOT found");
            }
        }
        FS.log_d(TAG, "SocketCam: canSupportC860 : " +
                canSupportC860);
        return canSupportC860;
    }

    /**
     * Runs only while connected with stored status 0, and is called from onConnected and on a
     * status change to 0. For each type that has an engine, it asks the RPC side to open a device.
     * The handle in each successful response becomes the key for a SocketCamDevice wrapping the
     * new Device and its engine. Errors are only logged.
     */
    public void openDevice() {

        if (isConnected() && getSocketCamStatus() == 0) {
            for (CaptureEngineType type : CaptureEngineType.values()) {
                // Drawn fresh per engine so each opened device gets its own name, which is also
                // the name given to its Device object.
                String deviceName = UUID.randomUUID().toString();
                final CaptureEngine engine = mEngineList.get(type);
                if (engine != null) {
                    mRpcClient.openDevice(deviceName, engine.getDeviceType(), engine.getDeviceFriendlyName(),
                            new RpcRequest.Callback() {
                                @Override
                                public void onResponse(RpcResponse response) {
                                    JSONObject result = response.getResult();
                                    if (result != null) {
                                        FS.log_d(TAG, "SocketCam:  open device is successful");
                                        try {
                                            int handle = result.getInt("handle");
                                            Device device = new Device(engine.getDeviceType(), deviceName,
                                                    engine.getDeviceFriendlyName());
                                            SocketCamDevice socketCamDevice = new SocketCamDevice(handle, device, engine);
                                            mSocketCamDeviceList.put(handle, socketCamDevice);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        RpcError error = response.getError();
                                        if (error != null) {
                                            SentryLogcatAdapter.e(TAG, "SocketCam: error opening " +
                                                    " device : error " + error.getCode());
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Sends one close request per open device. Each entry is removed only in its response
     * callback, whatever that response holds, so the map keeps the devices until their replies
     * arrive.
     */
    private void closeDevice() {
        if (mSocketCamDeviceList != null && !mSocketCamDeviceList.isEmpty()) {
            for (final SocketCamDevice device : mSocketCamDeviceList.values()) {
                mRpcClient.closeDevice(device.getHandle(),new RpcRequest.Callback() {
                    @Override
                    public void onResponse(RpcResponse response) {
                        FS.log_d(TAG, "SocketCam: closeDevice : done");
                        mSocketCamDeviceList.remove(device.getHandle());
                    }
                });
            }
        }
    }

    /**
     * The same handle that was given to the RPC client builder.
     */
    public int getClientHandle() {
        return mClientHandle;
    }

    /**
     * Replies to a client-level set with only the property id; the RPC result is ignored.
     */
    @Override
    public void onSetPropertyResponse(int deviceHandle, Property property) {
        Property newProperty = Property.create(property.id);
        mRpcClient.setDeviceProperty(deviceHandle, newProperty, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse rpcResponse) {
            }
        });
    }

    /**
     * Sends the property with its value back under the device handle; the RPC result is ignored.
     */
    @Override
    public void onGetPropertyResponse(int deviceHandle, Property property) {
        FS.log_d(TAG, "onGetPropertyResponse : handle = " + deviceHandle +
                " mRpcClient = " + mRpcClient);
        mRpcClient.getDeviceProperty(deviceHandle, property, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse rpcResponse) {
            }
        });
    }

    /**
     * Failure replies use the same RPC calls as the success replies, with the converted error
     * added; results are ignored here too.
     */
    @Override
    public void onSetPropertyFailedResponse(int deviceHandle, Property property,
                                      PropertyError error) {
        mRpcClient.setDeviceProperty(deviceHandle, property, error, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse rpcResponse) {
            }
        });
    }

    @Override
    public void onGetPropertyFailedResponse(int deviceHandle, Property property,
                                      PropertyError error) {
        mRpcClient.getDeviceProperty(deviceHandle, property, error, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse rpcResponse) {
            }
        });
    }

    /**
     * Returns null for a handle that no open device uses.
     */
    public SocketCamDevice getSocketCamDevice(int handle){
        return mSocketCamDeviceList.get(handle);
    }

    @Override
    public void sendData(int deviceHandle, byte[] data, int dataId) {
        FS.log_d(TAG, "SocketCam: sendData : handle = " + deviceHandle );
        Event event = Event.create(5,
                DecodedData.create(dataId, data), 0L);
        FS.log_d(TAG, "SocketCam: sendData : Event = " + event.toJsonObject());
        ((SocketCamRpcClient) mRpcClient).sendData(deviceHandle, event,new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse response) {
            }
        });
    }

    @Override
    public void sendDataCanceled(int deviceHandle) {
        FS.log_d(TAG, "SocketCam: sendData : handle = " + deviceHandle);
        Event event = Event.create(5, DecodedData.create(-91L), 0L);
        FS.log_d(TAG, "SocketCam: sendData : troyEvent = " + event.toJsonObject());
        ((SocketCamRpcClient) mRpcClient).sendData(deviceHandle, event, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse response) {
            }
        });
    }

    @Override
    public boolean setDataSourceStatus(int dataSourceId, int dataSourceState, int deviceHandle) {
        return mReverseClientListener.setDataSourceStatus(dataSourceId, dataSourceState, deviceHandle);
    }

    @Override
    public HashMap<String, Integer> getDataSourceStates(int deviceHandle) {
        return mReverseClientListener.getDataSourceStates(deviceHandle);
    }

    @Override
    public HashMap<String, Integer> getDataSourceStates(String deviceName) {
        return mReverseClientListener.getDataSourceStates(deviceName);
    }
}
