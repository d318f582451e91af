/*
 * Answers property get and set requests for a SocketCam device, opens the permission activity that
 * hosts the view finder, and forwards scan results. Every answer, whether success or failure, goes
 * back through the CaptureEngineListener passed to the constructor. That listener also holds the
 * per-device data source states that status reads return and that status writes update. Subclasses
 * convert between integer data source ids and their own format type T. A null from toBarcodeFormat
 * marks an id the engine cannot decode: a status write then fails and a status read returns 2. The
 * context is held only weakly, so it must still be alive when the battery level is read or the
 * view finder is opened.
 */
package com.belvomex.capture.socketcam.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.belvomex.capture.Property;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.socketcam.client.CaptureExtension;
import com.belvomex.capture.socketcam.view.SocketCamPermissionActivity;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.capture.types.DataSource;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Base class for the SocketCam camera engines: handles property requests,
 * the view finder trigger and scanned data forwarding.
 */
public abstract class CaptureEngineBase<T> implements CaptureEngine<T> {

    /**
     * The logger is keyed by the CaptureEngine interface name, so all engine subclasses log under
     * one name.
     */
    private static final Logger Log = Logger.getLogger(CaptureEngine.class.getName());
    /**
     * This member is a weak reference to the context used to start the view finder
     */
    WeakReference<Context> mContextWeakRef;
    /**
     * Receives every response, and is also queried for stored data source states and asked to
     * store new ones.
     */
    protected CaptureEngineListener mEngineListener;

    /**
     * Fallback values that getIntExtra returns when the battery intent carries no level or scale
     * extra.
     */
    private static int DEFAULT_BATTERY_LEVEL = -1;
    private static int DEFAULT_BATTERY_SCALE = -1;

    /**
     * The maximum level, 100, goes above bit 16 of the packed battery value through
     * SHIFT_MAX_BATTERY_LEVEL; the current level goes above bit 8 through
     * SHIFT_REAL_BATTERY_LEVEL.
     */
    private static long MAX_BATTERY_LEVEL = 0b1100100;
    private static int SHIFT_MAX_BATTERY_LEVEL = 0b10000;
    private static int SHIFT_REAL_BATTERY_LEVEL = 0b1000;

    /**
     * Registers a null receiver, which returns the last sticky ACTION_BATTERY_CHANGED intent
     * without subscribing to later ones, then scales level to a percentage and packs it with the
     * maximum. Example: level 50 of scale 100 gives 50; 50 << 8 is 12800, 100 << 16 is 6553600,
     * and the OR yields 6566400.
     */
    public long getBatteryLevel() {

        Context context = mContextWeakRef.get();

        int realBatteryLevel;

        Intent batteryIntent;
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // The overload that takes a receiver export flag exists only from API 33, so older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            batteryIntent = context.registerReceiver(null, iFilter, Context.RECEIVER_EXPORTED);
        } else {
            batteryIntent = context.registerReceiver(null, iFilter);
        }

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, DEFAULT_BATTERY_LEVEL);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, DEFAULT_BATTERY_SCALE);
        // Dividing in double keeps the fraction until the int cast truncates it, e.g. 37 of 50
        // gives 74.
        realBatteryLevel = (int) (level * 100.0 / scale);

        // packed value: maximum level in bits 16+, current level in bits 8-15
        return realBatteryLevel << SHIFT_REAL_BATTERY_LEVEL | MAX_BATTERY_LEVEL << SHIFT_MAX_BATTERY_LEVEL;
    }

    /**
     * When this listener is set, a trigger request is handed to it instead of opening the built-in
     * view finder.
     */
    private CaptureExtension.CustomViewListener mCustomViewListener;

    /**
     * This constructor add reference on listener interface to send response from SocketCam to the client
     */
    protected CaptureEngineBase(WeakReference<Context> contextWeakRef, CaptureEngineListener listener, CaptureExtension.CustomViewListener customListener) {
        mContextWeakRef = contextWeakRef;
        mEngineListener = listener;
        mCustomViewListener = customListener;
    }

    @Override
    public void getProperty(Property property, int deviceHandle) {
        Log.fine("SocketCam: getProperty");
        // Each branch sends exactly one listener callback, either a response under the same id or
        // a failure, so the caller always gets one answer.
        switch (property.id) {
            // data source status
            case 7798788:
                // The status is looked up for the data source id carried in the request and
                // returned wrapped with that same id.
                int barcodeId = property.getDataSource().getId();
                int status = getDataSourceStatus(barcodeId, deviceHandle);
                mEngineListener.onGetPropertyResponse(deviceHandle, Property.create(7798788, DataSource.create(barcodeId, status)));
                break;
            // friendly name
            case 327936:
                mEngineListener.onGetPropertyResponse(deviceHandle, Property.create(327936, getDeviceFriendlyName()));
                break;
            // battery level
            case 65803:
                // The cast loses nothing: even at 100 percent the packed value is 6579200, below
                // 2^23.
                int batteryLevel = (int) getBatteryLevel();
                mEngineListener.onGetPropertyResponse(deviceHandle, Property.create(65803, batteryLevel));
                break;
            default:
                Log.fine("SocketCam: unknown property");
                getPropertyFailed(property, deviceHandle);
        }
    }

    private void getPropertyFailed(Property property, int deviceHandle) {
        // Unsupported get requests are reported with error code -15 and a fixed message;
        // setPropertyFailed builds the same error for set requests.
        PropertyError error = new PropertyError.Builder().setErrorCode(-15).setErrorMessage("Property not supported").build();
        mEngineListener.onGetPropertyFailedResponse(deviceHandle, property, error);
    }

    @Override
    public void setProperty(Property property, int deviceHandle) {
        Log.fine("SocketCam: setProperty");
        switch (property.id) {
            // This id is acknowledged by echoing the request back, with no other action.
            case 590105:
                mEngineListener.onSetPropertyResponse(deviceHandle, property);
                break;
            // data source status
            case 7798788:
                DataSource device = property.getDataSource();
                // Succeeds only when the engine can map the id and the listener accepts the new
                // status; otherwise the request is answered as not supported.
                if(setDataSourceStatus(device.getId(), device.getStatus(), deviceHandle)) {
                    mEngineListener.onSetPropertyResponse(deviceHandle, property);
                } else {
                    setPropertyFailed(property, deviceHandle);
                }
                break;
            // trigger
            case 1179653:
                handleSetTriggerProperty(property, deviceHandle);
                break;
            default:
                Log.fine("SocketCam: unknown property");
                setPropertyFailed(property, deviceHandle);
        }
    }

    private void setPropertyFailed(Property property, int deviceHandle) {
        PropertyError error = new PropertyError.Builder().setErrorCode(-15).setErrorMessage("Property not supported").build();
        mEngineListener.onSetPropertyFailedResponse(deviceHandle, property, error);
    }

    /**
     * With a custom view listener, every trigger value is accepted and the listener is told the
     * view is ready. The trigger byte is only inspected when the built-in view finder is used.
     */
    private void handleSetTriggerProperty(Property property, int deviceHandle) {
        if (mCustomViewListener != null) {
            mCustomViewListener.onViewReady(deviceHandle);
            mEngineListener.onSetPropertyResponse(deviceHandle, property);
        } else {

            // A byte of 1 opens the view finder for a single decode, and 5 opens it in continuous
            // mode.
            if (property.getByte() == 1) {
                triggerViewFinder(deviceHandle, false);
                mEngineListener.onSetPropertyResponse(deviceHandle, property);
            } else if (property.getByte() == 5) {
                triggerViewFinder(deviceHandle, true);
                mEngineListener.onSetPropertyResponse(deviceHandle, property);
            } else if (property.getByte() == 2) {
                // acknowledged without opening the view finder
                mEngineListener.onSetPropertyResponse(deviceHandle, property);
            } else {
                Log.fine("SocketCam: unknown trigger type");
                setPropertyFailed(property, deviceHandle);
            }
        }
    }

    /**
     * Starts SocketCamPermissionActivity and passes three extras: the engine type name, which
     * selects the target screen, the device handle and the decode mode.
     */
    public void triggerViewFinder(int deviceHandle, boolean continuousMode) {
        Log.fine("SocketCam: triggerViewFinder");

        Context ctx = mContextWeakRef.get();

        Intent intent = new Intent(ctx, SocketCamPermissionActivity.class);
        intent.putExtra("TARGET_ACTIVITY", getEngineType().toString());
        intent.putExtra("EXTRA_DEVICE_HANDLE", deviceHandle);
        intent.putExtra("EXTRA_DECODE_CONTINUOUS_MODE", continuousMode);

        // Starting an activity from a non-Activity context, such as the application, requires
        // FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP avoids stacking a second copy when one is already on
        // top.
        if (!(ctx instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        ctx.startActivity(intent);
    }

    /**
     * Returns false without touching the listener's stored states when the engine has no format
     * for the id.
     */
    public boolean setDataSourceStatus(int barCodeId, int mode, int deviceHandle) {
        T supportedFormat = toBarcodeFormat(barCodeId);

        if (supportedFormat == null) {
            return false; // not supported
        }

        return mEngineListener.setDataSourceStatus(barCodeId, mode, deviceHandle);
    }

    abstract protected CaptureEngineType getEngineType();

    /**
     * Returns 2 for ids the engine cannot map. Otherwise it returns the value the listener stores
     * under the id's decimal string, or 1 when nothing is stored for that id.
     */
    public int getDataSourceStatus(int barcodeId, int deviceHandle) {
        T dataSource = toBarcodeFormat(barcodeId);

        if (dataSource == null) {
            return 2;
        }

        HashMap<String, Integer> datasourceMap = mEngineListener.getDataSourceStates(deviceHandle);

        if (datasourceMap.containsKey(String.valueOf(barcodeId))) {
            return datasourceMap.get(String.valueOf(barcodeId));
        } else {
            return 1;
        }
    }

    @Override
    public void onDataScanned(int deviceHandle, byte[] data, T barCodeFormat) {
        Log.fine("CaptureEngine: onDataScanned");
        // Unmapped formats arrive here as the not-specified data source id.
        int barCodeId = fromBarcodeFormat(barCodeFormat);
        mEngineListener.sendData(deviceHandle, data, barCodeId);
    }

    @Override
    public void onDataScanCanceled(int deviceHandle) {
        Log.fine("CaptureEngine: onDataScanCanceled");
        mEngineListener.sendDataCanceled(deviceHandle);
    }
}
