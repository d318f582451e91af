/*
 * Runs a JSON-RPC client session that opens a reverse client over an RPC transport and then
 * carries device and property traffic for it. connect sends an open request, and handleResponse
 * matches its reply by id, stores the returned client handle and registers this object with the
 * transport as both notification listener and polling-request generator. Polling requests and
 * close messages carry that handle. Incoming notifications are dispatched to the listener as get
 * or set property requests, which the get/set device property methods answer. All request ids come
 * from one shared counter, and a handle of zero marks the session as closed.
 */
package com.belvomex.capture.socketcam.rpc;

import android.content.Context;

import com.fullstory.FS;
import com.belvomex.capture.AppKey;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.BasicRpcFormatter;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.RpcPollingRequestGenerator;
import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.capture.rpc.TroyRpcClientListener;
import com.belvomex.capture.rpc.http.HttpRpcTransport;
import com.belvomex.capture.socketcam.utilities.Utilities;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.json.JsonObject;

import io.sentry.android.core.SentryLogcatAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketCamRpcClient implements TroyRpcClient, RpcTransport.Listener, RpcPollingRequestGenerator {
    /**
     * Does nothing, so a transport-level connection failure reported here raises no listener
     * event; the failure path of connect's own send callback is what reports open failures.
     */
    @Override
    public void transportConnectionFailure() {
    }

    /**
     * The builder has no setters for the formatter or the transport, so build always falls back to
     * a BasicRpcFormatter and a default HttpRpcTransport.
     */
    public static class Builder {

        private TroyRpcClientListener mListener;
        private RpcFormatter mFormatter;
        private HttpRpcTransport mTransport;
        private ExtensionScope mExtensionScope;
        /**
         * Handle of the owning capture client; it goes into the open request and into setProperty
         * requests, unlike the reverse-client handle returned by the server.
         */
        private int mCaptureClientHandle;

        public Builder setListener(TroyRpcClientListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setCaptureClientHandle(int captureClientHandle) {
            mCaptureClientHandle = captureClientHandle;
            return this;
        }

        public Builder setExtensionScope(ExtensionScope extensionScope) {
            mExtensionScope = extensionScope;
            return this;
        }

        public Builder setContext(WeakReference<Context> context) {
            mContext = context;
            return this;
        }

        /**
         * If this is never set, the later context lookups dereference null and the resulting
         * exception is logged by getConnectionParam's catch-all.
         */
        private WeakReference<Context> mContext;

        public SocketCamRpcClient build() {
            if (mFormatter == null) {
                mFormatter = new BasicRpcFormatter();
            }
            if (mTransport == null) {
                mTransport = new HttpRpcTransport.Builder().build();
            }
            return new SocketCamRpcClient(mFormatter, mTransport, mListener, mCaptureClientHandle, mExtensionScope, mContext);
        }
    }

    private final TroyRpcClientListener mTroyListener;
    private final RpcFormatter mRpcFormatter;
    private final RpcTransport mRpcTransport;
    /**
     * Starts at 1 and only advances in getNextRequestId, so every issued id is odd and stays
     * between 1 and 999.
     */
    private int mRequestCounter;
    /**
     * Stays fixed for the life of the client, because the builder sets it once.
     */
    private int mCaptureClientHandle;
    private ExtensionScope mExtensionScope;
    private WeakReference<Context> mContext;
    /**
     * Remembered so that handleResponse can recognise the reply to the open request among
     * responses.
     */
    private int REQID_TROY_OPEN;
    private int REQID_TROY_CLOSE;

    public static final String TAG = "SocketCamRpcClient";
    /**
     * Reverse-client handle from the open response; zero means not connected, and
     * onTransportClosed resets it to zero.
     */
    private int mClientHandle;

    private SocketCamRpcClient(RpcFormatter rpcFormatter, RpcTransport rpcTransport,
                               TroyRpcClientListener troyListener, int captureClientHandle, ExtensionScope extensionScope, WeakReference<Context> context) {
        mRpcFormatter = rpcFormatter;
        mRpcTransport = rpcTransport;
        mTroyListener = troyListener;
        mCaptureClientHandle = captureClientHandle;
        mExtensionScope = extensionScope;
        mRequestCounter = 1;
        mContext = context;
    }

    /**
     * Handles unsolicited messages pushed by the transport after subscription, turning them into
     * listener calls.
     */
    @Override
    public void transportReceivedNotification(String responseText) {
        RpcResponse rpcResponse = mRpcFormatter.parseRpcResponse(responseText);
        if (rpcResponse == null) {
            return;
        }
        RpcError error = rpcResponse.getError();
        JSONObject result = rpcResponse.getResult();
        // Error code -11 first tears down the session through onTransportClosed and then also
        // reports the error, so the listener sees onDisconnected before onError.
        if (error != null) {
            // error code 1 is ignored
            if (error.getCode() != 1) {
                if (error.getCode() == -11) {
                    onTransportClosed();
                }
                SentryLogcatAdapter.e(TAG,"SocketCam: ❗️ ERR: " + error.getCode());
                mTroyListener.onError(error);
            }
            return;
        }
        // A message with neither error nor result is dropped without notice.
        if (result == null) {
            return;
        }
        // A missing "method" or "params" key throws JSONException, which is only logged; the
        // listener is not told.
        try {
            String type = result.getString("method");
            JSONObject params = result.getJSONObject("params");
            switch (type) {
                case "troygetpropertyrequest":
                    mTroyListener.onGetPropertyRequest(params);
                    break;
                case "troysetpropertyrequest":
                    mTroyListener.onSetPropertyRequest(params);
                    break;
                default:
                    FS.log_d(TAG,"SocketCam: Unkown method");
            }
        } catch (JSONException e) {
            handleJsonError(e);
        }
    }

    /**
     * Fails fast with IllegalArgumentException on an incomplete app key, before any request id is
     * used or anything is sent.
     */
    @Override
    public void connect(AppKey appKey, final String propertyId) {
        FS.log_d(TAG,"SocketCam: Connect reverse client");
        if (appKey.isIncomplete()) {
            throw new IllegalArgumentException("Missing appkey");
        }

        // The id must be stored before sending, because the response callback compares against it.
        REQID_TROY_OPEN = getNextRequestId();
        String requestText = mRpcFormatter.renderRpcRequest(new RpcRequest.Builder()
                .setMethod("troyopenreverseclient")
                .setId(REQID_TROY_OPEN)
                .setParams(getConnectionParam(appKey))
                .build());
        mRpcTransport.send(requestText, new RpcTransport.Callback() {
            @Override
            public void onResponse(String responseText) {
                handleResponse(responseText);
            }

            @Override
            public void onError() {
                // A transport failure is reported as a connection failure with the synthetic error
                // code -32500, matching the code wrap uses.
                handleConnectionFailure(new RpcError(-32500));
            }
        });
    }

    @Override
    public boolean isConnected() {
        return mClientHandle != 0;
    }

    /**
     * Both the reply and a transport error lead to onTransportClosed, so a connected client always
     * ends in the disconnected state whether or not the server answers. When not connected, the
     * local teardown runs at once.
     */
    @Override
    public void disconnect() {
        FS.log_d(TAG,"SocketCam: disconnect");
        String requestText = null;
        if (isConnected()) {
            try {
                REQID_TROY_CLOSE = getNextRequestId();
                requestText = mRpcFormatter.renderRpcRequest(new RpcRequest.Builder()
                        .setMethod("close")
                        .setId(REQID_TROY_CLOSE)
                        .setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":" + mClientHandle + "}")))
                        .build());
            } catch (JSONException e) {
                handleJsonError(e);
                // Resets the close id when the request could not be built; the send below still
                // runs with whatever text was produced.
                REQID_TROY_CLOSE = 0;
            }

            mRpcTransport.send(requestText, new RpcTransport.Callback() {

                @Override
                public void onResponse(String responseText) {
                    onTransportClosed();
                }

                @Override
                public void onError() {
                    onTransportClosed();
                }
            });
        } else {
            onTransportClosed();
        }
    }

    /**
     * Uses the capture client handle rather than the reverse-client handle, although the log line
     * prints the latter.
     */
    @Override
    public void setProperty(Property property, RpcRequest.Callback callback) {
        FS.log_d(TAG,"SocketCam: setProperty() : handle = " + mClientHandle + " property = " + property + " callback = " + callback);
        String requestText = createPropertyRequest("setproperty", getNextRequestId(), mCaptureClientHandle, property);
        mRpcTransport.send(requestText, wrap(callback));
    }

    @Override
    public void openDevice(String guid, int deviceType, String name, RpcRequest.Callback callback) {
        FS.log_d(TAG,"SocketCam: openDevice");

        // The id is taken before the params are built, so a JSON failure still uses up one id and
        // sends whatever params were set.
        int requestId = getNextRequestId();
        JSONObject params = new JSONObject();
        try {
            params.put("handle", mClientHandle);
            params.put("guid", guid);
            params.put("type", deviceType);
            params.put("name", name);

        } catch (JSONException e) {
            handleJsonError(e);
        }

        String request = mRpcFormatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(requestId)
                .setMethod("troyopendevice")
                .setParams(new JsonObjectWrapper(params))
                .build());
        mRpcTransport.send(request, wrap(callback));
    }

    @Override
    public void closeDevice(int deviceHandle, RpcRequest.Callback callback) {
        FS.log_d(TAG,"SocketCam: closeDevice : handle :" + deviceHandle);
        JSONObject params = new JSONObject();
        try {
            params.put("handle", deviceHandle);
        } catch (JSONException e) {
            handleJsonError(e);
        }
        int nextRequestId = getNextRequestId();
        String request = mRpcFormatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(nextRequestId)
                .setMethod("troyclose")
                .setParams(new JsonObjectWrapper(params))
                .build());
        mRpcTransport.send(request, wrap(callback));
    }

    /**
     * Sends the answer to a property request received through transportReceivedNotification,
     * carrying the property and no error field.
     */
    @Override
    public void getDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
        FS.log_d(TAG,"SocketCam: getDeviceProperty");
        sendGetOrSetPropertyResponse("troygetpropertyresponse", handle, property, null, callback);
    }

    @Override
    public void setDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
        FS.log_d(TAG,"SocketCam: setDeviceProperty");
        sendGetOrSetPropertyResponse("troysetpropertyresponse", handle, property, null, callback);
    }

    /**
     * Wraps the event in a troynotifyevent request for the given device handle; the callback gets
     * the parsed reply, or a -32500 error response if the transport fails.
     */
    public void sendData(int handle, Event troyEvent, RpcRequest.Callback callback) {
        FS.log_d(TAG,"SocketCam: sendData : troyEvent "+ troyEvent);
        String req = createTroyDataEvent(handle, troyEvent);
        FS.log_d(TAG,"SocketCam: sendData : req "+ req);
        mRpcTransport.send(req, troySendDataResponse(callback));
    }

    // return not_supported_error for get/set property in troy
    @Override
    public void getDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback) {
        FS.log_d(TAG,"SocketCam: getDeviceProperty return not_supported_error");
        sendGetOrSetPropertyResponse("troygetpropertyresponse", handle, property, error, callback);
    }

    @Override
    public void setDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback) {
        FS.log_d(TAG,"SocketCam: setDeviceProperty return not_supported_error");
        sendGetOrSetPropertyResponse("troysetpropertyresponse", handle, property, error, callback);
    }

    /**
     * Shared by all four get/set device property variants; the only differences are the method
     * name and whether an error object is added.
     */
    private void sendGetOrSetPropertyResponse(String method, int handle, Property property, PropertyError error, RpcRequest.Callback callback) {
        FS.log_d(TAG,"SocketCam: sendGetOrSetPropertyResponse : method = " + method);
        String request = createTroyPropertyRequest(method, getNextRequestId(), handle, property, error);
        mRpcTransport.send(request, troyGetSetResponse(callback));
    }

    private String createTroyPropertyRequest(String method, int requestId, int handle, Property property, PropertyError error) {
        JSONObject params = new JSONObject();
        try {
            params.put("handle", handle);
            params.put("property", property.toJsonObject());
            // The error key is only added when an error is supplied, so the variants without one
            // send just handle and property.
            if (error != null) {
                params.put("error", error.toJsonObject());
            }
        } catch (JSONException e) {
            handleJsonError(e);
        }
        return mRpcFormatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(requestId)
                .setMethod(method)
                .setParams(new JsonObjectWrapper(params))
                .build());
    }

    private String createTroyDataEvent(int handle, Event troyEvent) {
        FS.log_d(TAG,"SocketCam: createTroyDataEvent");
        JSONObject params = new JSONObject();
        try {
            params.put("handle", handle);
            params.put("event", troyEvent.toJsonObject());
        } catch (JSONException e) {
            handleJsonError(e);
        }
        return mRpcFormatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(getNextRequestId())
                .setMethod("troynotifyevent")
                .setParams(new JsonObjectWrapper(params))
                .build());
    }

    /**
     * Steps by two and wraps past 999 back to 1, e.g. 997 gives 999, and 999 gives 1001, which
     * resets to 1. Ids therefore repeat after 500 calls.
     */
    private int getNextRequestId() {
        mRequestCounter += 2;
        if (mRequestCounter > 999) {
            mRequestCounter = 1;
        }
        return mRequestCounter;
    }


    private void handleConnectionFailure(RpcError error) {
        FS.log_d(TAG,"SocketCam: handleConnectionFailure : error code : " + error.getCode() + " message : " + error.getMessage());
        mTroyListener.onConnectionFailure(error);
    }

    private void handleJsonError(JSONException e) {
        SentryLogcatAdapter.e(TAG,"SocketCam: JSONException", e);
    }

    /**
     * Builds a troywaitforrequest request tagged with the current reverse-client handle, so it is
     * only meaningful after a successful open. Each call takes a new id, and null is returned if
     * the JSON cannot be built.
     */
    @Override
    public String getPollingRequest() {
        try {
            return mRpcFormatter.renderRpcRequest(new RpcRequest.Builder()
                    .setId(getNextRequestId())
                    .setMethod("troywaitforrequest")
                    .setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":" + mClientHandle + "}")))
                    .build());
        } catch (JSONException e) {
            handleJsonError(e);
            return null;
        }
    }

    /**
     * Only connect sends through this path, so it sees the open reply or nothing.
     */
    private void handleResponse(String responseText) {
        FS.log_d(TAG,"SocketCam: handleResponse : " + responseText);
        if (responseText == null) {
            return;
        }
        RpcResponse rpcResponse = mRpcFormatter.parseRpcResponse(responseText);
        // Only the response to the open request is handled here. Responses with any other id, or
        // none, are dropped.
        if (Integer.valueOf(REQID_TROY_OPEN).equals(rpcResponse.getId())) {  // open troy reverse client response
            JSONObject result = rpcResponse.getResult();
            FS.log_d(TAG,"SocketCam: open troy response : result " + result);
            if (result != null) {
                // optInt yields 0 when the handle is missing, which leaves isConnected false.
                mClientHandle = result.optInt("handle");
                JSONObject paramJSON = result.optJSONObject("property");
                if (paramJSON != null) {
                    Property property = Property.valueOf(paramJSON);
                    if (property != null) {
                        // Only a property whose id equals this constant is treated as carrying a
                        // token string, which is stored through Utilities with the current
                        // context.
                        if (property.id == -2141913085) {
                            String token = property.getString();
                            Utilities.setSdkToken(mContext.get(), token);
                        }
                    }
                }
                // Subscription happens before onConnected, so the transport is already delivering
                // to this object when the listener is told the session is open.
                mRpcTransport.subscribe(this, this);
                mTroyListener.onConnected(mClientHandle);
            } else {
                // A null result is taken to mean the reply carries an error object.
                RpcError error = rpcResponse.getError();
                SentryLogcatAdapter.e(TAG,"SocketCam: Unable to open Capture client. Caused by error code = " + error.getCode() + " message = " + error.getMessage());
                // Error code -93 is raised as IllegalArgumentException from inside the transport
                // callback instead of being passed to the listener; other codes go to
                // onConnectionFailure.
                if (error.getCode() == -93) {
                    SentryLogcatAdapter.e(TAG,"SocketCam: App key does not match the one from portal");
                    throw new IllegalArgumentException(error.getMessage());
                } else {
                    handleConnectionFailure(error);
                }
            }
        }
    }

    /**
     * Common teardown for disconnect, for error -11 and for close replies. Zeroing the handle
     * makes isConnected false before the listener hears onDisconnected.
     */
    private void onTransportClosed() {
        FS.log_d(TAG,"SocketCam: onTransportClosed");
        mClientHandle = 0;
        mRpcTransport.unsubscribe();
        mTroyListener.onDisconnected();
    }

    /**
     * Starts from the app key's own JSON and adds the capture handle, scope, requested property
     * ids and the SDK version.
     */
    private JsonObject getConnectionParam(AppKey appKey) {
        FS.log_d(TAG,"SocketCam: getConnectionParam");
        JSONObject params = appKey.toJsonObject();
        try {
            params.put("capturehandle", mCaptureClientHandle);
            params.put("scope", mExtensionScope);
            JSONArray properties = new JSONArray(getPropertyIDList());
            params.put("propertyIDs", properties);
            params.put("sdkversion", Utilities.getSdkVersion(mContext.get()));
        } catch (JSONException e) {
            handleJsonError(e);
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG,"SocketCam: Exception creating connection param", e);
        }
        FS.log_d(TAG,"SocketCam: params : " + params);
        return new JsonObjectWrapper(params);
    }

    /**
     * Returns a one-element list; this id is passed as the propertyIDs array of the open request.
     */
    private ArrayList getPropertyIDList() {
        ArrayList propertyIDs = new ArrayList();
        propertyIDs.add(-2147352569);
        return propertyIDs;
    }

    /**
     * Adapts a transport callback to a request callback so the caller gets exactly one onResponse,
     * either the parsed reply or a built response holding error -32500 when the transport fails.
     */
    private RpcTransport.Callback wrap(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {
            @Override
            public void onResponse(String responseText) {
                RpcResponse response = mRpcFormatter.parseRpcResponse(responseText);
                FS.log_d(TAG,"SocketCam: wrap : onResponse : " + response.toJsonString());
                callback.onResponse(response);
            }

            @Override
            public void onError() {
                RpcError error = new RpcError(-32500);
                callback.onResponse(new RpcResponse.Builder().setError(error).build());
            }
        };
    }

    /**
     * Adds log lines around a new wrap of the same callback, so get/set property answers behave
     * like wrapped requests.
     */
    private RpcTransport.Callback troyGetSetResponse(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {
            @Override
            public void onResponse(String responseText) {
                FS.log_d(TAG,"SocketCam: troyGetSetResponse success");
                wrap(callback).onResponse(responseText);
            }

            @Override
            public void onError() {
                SentryLogcatAdapter.e(TAG,"SocketCam: troyGetSetResponse error");
                wrap(callback).onError();
            }
        };
    }

    /**
     * Same delegation as troyGetSetResponse, with logging specific to data events.
     */
    private RpcTransport.Callback troySendDataResponse(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {

            @Override
            public void onResponse(String responseText) {
                FS.log_d(TAG,"SocketCam: send data success");
                wrap(callback).onResponse(responseText);
            }

            @Override
            public void onError() {
                SentryLogcatAdapter.e(TAG,"SocketCam: send data error");
                wrap(callback).onError();
            }
        };
    }

    /**
     * Unlike createTroyPropertyRequest, a JSONException here is neither logged nor passed on, and
     * the params built so far are sent as they are.
     */
    private String createPropertyRequest(String method, int requestId, int handle, Property property) {
        JSONObject params = new JSONObject();
        try {
            params.put("handle", handle);
            params.put("property", property.toJsonObject());
        } catch (JSONException e) {
        }
        return mRpcFormatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(requestId)
                .setMethod(method)
                .setParams(new JsonObjectWrapper(params))
                .build());
    }
}
