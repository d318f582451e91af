/*
 * Keeps one SDK printer object per printerId string and forwards JS calls to it.
 * initWithPrinterDeviceName must run first for an id, because every other method goes through
 * with, which rejects with ERR_NOT_FOUND for an unknown id. Most methods forward a single SDK call
 * and resolve with null, while getStatus and sendData convert the returned status into a map. JS
 * numbers arrive as doubles and are truncated to int before they reach the SDK.
 */
package com.zalronor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import escpos.sdk.Printer;
import escpos.sdk.PrinterException;
import escpos.sdk.PrinterStatusInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/** The receipt printers JS drives, kept by printerId; each call settles its promise. */
public class EscPosPrinterModule extends NativeEscPosPrinterSpec {
    /**
     * Maps printerId to its SDK printer; initWithPrinterDeviceName with an id already present
     * replaces the earlier entry.
     */
    private final Map<String, Printer> printers = new HashMap<>();

    public EscPosPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /** The public int constants of an SDK class, by name. */
    static Map<String, Object> constantsOf(Class<?> sdkClass) {
        // Collected by reflection: getFields returns only public fields, inherited ones included,
        // and the static and int filter drops everything else. Each remaining constant is exported
        // under its field name with its current value, and the discovery module reuses this for
        // its own SDK class.
        Map<String, Object> constants = new HashMap<>();
        for (Field field : sdkClass.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                try {
                    // A null receiver works here because only static fields reach this line.
                    constants.put(field.getName(), field.getInt(null));
                } catch (IllegalAccessException e) {
                    // An access failure is turned into an unchecked exception rather than skipped,
                    // so no constant is silently left out.
                    throw new IllegalStateException(e);
                }
            }
        }
        return constants;
    }

    @Override
    protected Map<String, Object> getTypedExportedConstants() {
        return constantsOf(Printer.class);
    }

    /**
     * One SDK operation that may throw PrinterException; its return value becomes the resolved
     * value, which is null for commands that return nothing.
     */
    private interface PrinterCall {
        Object run(Printer printer) throws PrinterException;
    }

    /** Runs a call on a known printer: resolves its result, or rejects with the SDK's error code. */
    private void with(String printerId, Promise promise, PrinterCall call) {
        // The lookup comes first, so an unknown id is rejected without running the call.
        Printer printer = printers.get(printerId);
        if (printer == null) {
            promise.reject(String.valueOf(Printer.ERR_NOT_FOUND), "No printer " + printerId);
            return;
        }
        try {
            // A PrinterException from the call rejects the promise below instead; exceptions of
            // other types are not caught here.
            promise.resolve(call.run(printer));
        } catch (PrinterException e) {
            promise.reject(String.valueOf(e.getErrorStatus()), e.getMessage());
        }
    }

    /**
     * Copies each status field into a JS map as an int, under the key names JS reads.
     */
    private static WritableMap status(PrinterStatusInfo info) {
        WritableMap map = Arguments.createMap();
        map.putInt("connection", info.connection);
        map.putInt("online", info.online);
        map.putInt("coverOpen", info.coverOpen);
        map.putInt("paper", info.paper);
        map.putInt("batteryLevel", info.batteryLevel);
        map.putInt("errorStatus", info.errorStatus);
        return map;
    }

    @Override
    public void initWithPrinterDeviceName(String printerId, String printerName, double printerModel, Promise promise) {
        try {
            // The model number is truncated to int, and the language is always LANG_EN. The
            // promise resolves with the name that was passed in.
            printers.put(printerId, new Printer((int) printerModel, Printer.LANG_EN, getReactApplicationContext()));
            promise.resolve(printerName);
        } catch (PrinterException e) {
            promise.reject(String.valueOf(e.getErrorStatus()), e.getMessage());
        }
    }

    @Override
    public void connect(String printerId, double timeout, Promise promise) {
        // A printer's id is its target, the address that discovery reports (e.g. TCP:127.0.0.1).
        with(printerId, promise, p -> { p.connect(printerId, (int) timeout); return null; });
    }

    @Override
    public void disconnect(String printerId, Promise promise) {
        with(printerId, promise, p -> { p.disconnect(); return null; });
    }

    @Override
    public void getStatus(String printerId, Promise promise) {
        // Resolves with the status map built by status().
        with(printerId, promise, p -> status(p.getStatus()));
    }

    @Override
    public void getPrinterSetting(String printerId, double func, double timeout, Promise promise) {
        with(printerId, promise, p -> p.getPrinterSetting((int) timeout, (int) func));
    }

    @Override
    public void sendData(String printerId, double timeout, Promise promise) {
        // Resolves with the status the SDK returns from sending, converted to a map.
        with(printerId, promise, p -> status(p.sendData((int) timeout)));
    }

    /** image: {uri} (a file) or {base64} (encoded image bytes). */
    @Override
    public void addImage(String printerId, ReadableMap image, double width, double height, double color, double mode,
            double halftone, double brightness, Promise promise) {
        // A uri is reduced to its path before decoding the file; otherwise the base64 string is
        // decoded to bytes. If neither key is present or decoding yields nothing, bitmap stays
        // null and is passed on as is.
        with(printerId, promise, p -> {
            Bitmap bitmap = null;
            if (image != null && image.hasKey("uri")) {
                bitmap = BitmapFactory.decodeFile(Uri.parse(image.getString("uri")).getPath());
            } else if (image != null && image.hasKey("base64")) {
                byte[] bytes = Base64.decode(image.getString("base64"), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            // The image is placed at offset 0,0; every argument except brightness is truncated to
            // int, and brightness stays a double.
            p.addImage(bitmap, 0, 0, (int) width, (int) height, (int) color, (int) mode, (int) halftone, brightness);
            return null;
        });
    }

    @Override
    public void addPulse(String printerId, double drawer, double time, Promise promise) {
        with(printerId, promise, p -> { p.addPulse((int) drawer, (int) time); return null; });
    }

    @Override
    public void addText(String printerId, String data, Promise promise) {
        with(printerId, promise, p -> { p.addText(data); return null; });
    }

    @Override
    public void addTextLang(String printerId, double lang, Promise promise) {
        with(printerId, promise, p -> { p.addTextLang((int) lang); return null; });
    }

    @Override
    public void addTextAlign(String printerId, double align, Promise promise) {
        with(printerId, promise, p -> { p.addTextAlign((int) align); return null; });
    }

    @Override
    public void addTextSize(String printerId, double width, double height, Promise promise) {
        with(printerId, promise, p -> { p.addTextSize((int) width, (int) height); return null; });
    }

    @Override
    public void addTextSmooth(String printerId, double smooth, Promise promise) {
        with(printerId, promise, p -> { p.addTextSmooth((int) smooth); return null; });
    }

    @Override
    public void addTextStyle(String printerId, double reverse, double ul, double em, double color, Promise promise) {
        with(printerId, promise, p -> { p.addTextStyle((int) reverse, (int) ul, (int) em, (int) color); return null; });
    }

    @Override
    public void addBarcode(String printerId, String data, double type, double hri, double font, double width, double height,
            Promise promise) {
        // Each numeric argument is truncated toward zero; for example, a width of 2.7 reaches the
        // SDK as 2.
        with(printerId, promise, p -> { p.addBarcode(data, (int) type, (int) hri, (int) font, (int) width, (int) height); return null; });
    }

    @Override
    public void addSymbol(String printerId, String data, double type, double level, double width, double height, double size,
            Promise promise) {
        with(printerId, promise, p -> { p.addSymbol(data, (int) type, (int) level, (int) width, (int) height, (int) size); return null; });
    }

    @Override
    public void addFeedLine(String printerId, double line, Promise promise) {
        with(printerId, promise, p -> { p.addFeedLine((int) line); return null; });
    }

    /** data: the raw command bytes, base64-encoded. */
    @Override
    public void addCommand(String printerId, String data, Promise promise) {
        // A null data string is passed through as null rather than decoded.
        with(printerId, promise, p -> { p.addCommand(data == null ? null : Base64.decode(data, Base64.DEFAULT)); return null; });
    }

    @Override
    public void addLineSpace(String printerId, double space, Promise promise) {
        with(printerId, promise, p -> { p.addLineSpace((int) space); return null; });
    }

    @Override
    public void addCut(String printerId, double type, Promise promise) {
        with(printerId, promise, p -> { p.addCut((int) type); return null; });
    }

    @Override
    public void clearCommandBuffer(String printerId, Promise promise) {
        with(printerId, promise, p -> { p.clearCommandBuffer(); return null; });
    }
}
