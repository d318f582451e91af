/*
 * Searches for printers for JS and reports them as events. startDiscovery builds an SDK filter
 * from the JS options, empties the shared found list and starts the SDK search. Each device the
 * SDK reports becomes a map, is appended to found, and the whole list so far is emitted as
 * onDiscovery. stopDiscovery ends the search, enableLocationSetting reports through one of two
 * events, and pairBluetoothDevice resolves with the address when the SDK returns 0.
 */
package com.zalronor;

import android.content.Context;
import android.location.LocationManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;

import escpos.sdk.Discovery;
import escpos.sdk.PrinterException;

import java.util.Map;

/** Finds printers for JS: each discovery reports the printers found so far as onDiscovery. */
public class EscPosPrinterDiscoveryModule extends NativeEscPosPrinterDiscoverySpec {
    /**
     * Shared across calls. startDiscovery clears it, so a new search emits only its own printers.
     * Within one search each event carries every device reported so far; for example, the third
     * device's event lists three.
     */
    private final WritableNativeArray found = new WritableNativeArray();

    public EscPosPrinterDiscoveryModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    protected Map<String, Object> getTypedExportedConstants() {
        // Exposes the Discovery class's public static int constants to JS, so filter values can be
        // passed back by name.
        return EscPosPrinterModule.constantsOf(Discovery.class);
    }

    /** options: portType, deviceModel, deviceType, filterType, deviceName (absent: all). */
    @Override
    public void startDiscovery(ReadableMap options, Promise promise) {
        Discovery.FilterOption filter = new Discovery.FilterOption();
        // An option missing from the map leaves the FilterOption's own default in place; numeric
        // options are read as ints.
        if (options.hasKey("portType")) filter.portType = options.getInt("portType");
        if (options.hasKey("deviceModel")) filter.deviceModel = options.getInt("deviceModel");
        if (options.hasKey("deviceType")) filter.deviceType = options.getInt("deviceType");
        if (options.hasKey("filterType")) filter.filterType = options.getInt("filterType");
        if (options.hasKey("deviceName")) filter.deviceName = options.getString("deviceName");
        found.clear();
        try {
            Discovery.start(getReactApplicationContext(), filter, device -> {
                WritableMap printer = Arguments.createMap();
                printer.putString("deviceName", device.deviceName);
                printer.putString("target", device.target);
                printer.putString("ipAddress", device.ipAddress);
                printer.putString("macAddress", device.macAddress);
                printer.putString("bdAddress", device.bdAddress);
                printer.putInt("deviceType", device.deviceType);
                found.pushMap(printer);
                emitOnDiscovery(found);
            });
            // Resolves once the search has been started; devices reach JS through onDiscovery
            // events, not through this promise.
            promise.resolve(null);
        } catch (PrinterException e) {
            // The SDK's error status becomes the rejection code, as a string.
            promise.reject(String.valueOf(e.getErrorStatus()), e.getMessage());
        }
    }

    @Override
    public void stopDiscovery(Promise promise) {
        try {
            Discovery.stop();
            promise.resolve(null);
        } catch (PrinterException e) {
            promise.reject(String.valueOf(e.getErrorStatus()), e.getMessage());
        }
    }

    /** Network discovery needs location on: tells JS whether it is. */
    @Override
    public void enableLocationSetting(Promise promise) {
        LocationManager location = (LocationManager) getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (location != null && location.isLocationEnabled()) {
            emitEnableLocationSettingSuccess();
        } else {
            emitEnableLocationSettingFailure();
        }
        // Resolves in both cases; JS learns the outcome from which event fired.
        promise.resolve(null);
    }

    @Override
    public void pairBluetoothDevice(String macAddress, Promise promise) {
        int result = Discovery.pairBluetoothDevice(macAddress);
        // Any nonzero result from the SDK is passed to JS as the rejection code, alongside the
        // address.
        if (result == 0) {
            promise.resolve(macAddress);
        } else {
            promise.reject(String.valueOf(result), "Pairing failed for " + macAddress);
        }
    }
}
