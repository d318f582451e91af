/*
 * Drives barcode reading from camera frames. getInstance creates one shared decoder and registers
 * its DefaultDecodePlugin with PluginManager. Settings either fill the decoder's own state, such
 * as enabled symbologies and flash flags, or pass to that plugin or to CameraBridge. onFrame
 * decodes with a ZXing MultiFormatReader limited to the enabled formats and reports one result or
 * a failure to PluginManager.
 */
package com.honeywell.barcode;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.honeywell.plugins.decode.DefaultDecodePlugin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import camerabridge.CameraBridge;

/**
 * The decoder: its settings, its default decode plugin and the camera frames. Every frame reaches
 * the plugins' onImage; frames are decoded only once DecodeManager is activated.
 */
public class HSMDecoder {
    /**
     * The formats it reads: the symbology id that enableSymbology takes, and the id that its
     * results report (0 where results have none of their own).
     */
    private static final Map<BarcodeFormat, int[]> SYMBOLOGY_IDS = new EnumMap<>(BarcodeFormat.class);
    static {
        // EnumMap walks its keys in BarcodeFormat declaration order, not in this put order, so
        // that declaration order sets the order of the possible-formats list.
        SYMBOLOGY_IDS.put(BarcodeFormat.UPC_A, new int[] {436273169, 4});
        SYMBOLOGY_IDS.put(BarcodeFormat.UPC_E, new int[] {436277249, 0});
        SYMBOLOGY_IDS.put(BarcodeFormat.EAN_8, new int[] {436281345, 0});
        SYMBOLOGY_IDS.put(BarcodeFormat.EAN_13, new int[] {436285441, 0});
        SYMBOLOGY_IDS.put(BarcodeFormat.CODE_128, new int[] {436289537, 16});
        SYMBOLOGY_IDS.put(BarcodeFormat.CODE_39, new int[] {436297729, 32});
        SYMBOLOGY_IDS.put(BarcodeFormat.ITF, new int[] {436310017, 0});
        SYMBOLOGY_IDS.put(BarcodeFormat.CODE_93, new int[] {436326401, 262144});
        SYMBOLOGY_IDS.put(BarcodeFormat.CODABAR, new int[] {436334593, 64});
        SYMBOLOGY_IDS.put(BarcodeFormat.AZTEC, new int[] {436367361, 524288});
        SYMBOLOGY_IDS.put(BarcodeFormat.MAXICODE, new int[] {436371457, 2048});
        SYMBOLOGY_IDS.put(BarcodeFormat.DATA_MATRIX, new int[] {436375553, 256});
        SYMBOLOGY_IDS.put(BarcodeFormat.QR_CODE, new int[] {436379649, 16384});
        SYMBOLOGY_IDS.put(BarcodeFormat.PDF_417, new int[] {436359169, 4096});
    }

    /**
     * Created lazily under the class lock and never reset here.
     */
    private static HSMDecoder instance;

    private final Context context;
    private DefaultDecodePlugin defaultPlugin;
    /**
     * Empty means every format in the table; the set stores no duplicate id, and nothing in this
     * class removes one.
     */
    private final Set<Integer> enabledSymbologies = new LinkedHashSet<>();
    private boolean flashOnDecode;
    /**
     * Tracks the torch as last set by toggleFlash, so decoding does not switch off a torch the app
     * turned on.
     */
    private boolean flashToggled;

    private HSMDecoder(Context context) {
        this.context = context;
    }

    public static synchronized HSMDecoder getInstance(Context context) {
        if (instance == null) {
            // Set before the plugin loads: a running plugin's onStart asks for this instance.
            instance = new HSMDecoder(context.getApplicationContext());
            instance.defaultPlugin = new DefaultDecodePlugin(instance.context);
            // Runs only on first creation, so the default plugin is registered once.
            PluginManager.addPlugin(instance.defaultPlugin);
        }
        return instance;
    }

    public void enableSymbology(int symbologyId) {
        enabledSymbologies.add(symbologyId);
    }

    public void enableFlashOnDecode(boolean enabled) {
        flashOnDecode = enabled;
    }

    public void enableSound(boolean enabled) {
        // defaultPlugin is set inside getInstance before addPlugin runs, so these plugin settings
        // reach it.
        defaultPlugin.enableSound(enabled);
    }

    public void enableAimer(boolean enabled) {
        defaultPlugin.enableAimer(enabled);
    }

    public void setAimerColor(int color) {
        defaultPlugin.setAimerColor(color);
    }

    public void setOverlayText(String text) {
        defaultPlugin.setText(text);
    }

    public void setOverlayTextColor(int color) {
        defaultPlugin.setTextColor(color);
    }

    public void setActiveCamera(ActiveCamera camera) {
        CameraBridge.getInstance(context).setActiveCamera(camera);
    }

    public void setCaptureRequestBuilderListener(CaptureRequestBuilderListener listener) {
        CameraBridge.getInstance(context).setCaptureListener(listener);
    }

    public void addResultListener(DecodeResultListener listener) {
        defaultPlugin.addResultListener(listener);
    }

    public void removeResultListener(DecodeResultListener listener) {
        defaultPlugin.removeResultListener(listener);
    }

    public void toggleFlash(boolean on) {
        CameraBridge.getInstance(context).setTorch(on);
        flashToggled = on;
    }

    public boolean isFlashToggled() {
        return flashToggled;
    }

    /** A camera frame: its luminance plane (width x height bytes). */
    public void onFrame(byte[] luminance, int width, int height) {
        PluginManager.onImage(luminance, width, height);
        // Plugins get the frame before this check, so they still receive frames while the decoder
        // is not activated.
        if (!DecodeManager.getInstance(context).isActivated()) {
            return;
        }
        // decode returns at most one result.
        HSMDecodeResult[] results = decode(luminance, width, height);
        if (results.length == 0) {
            // No barcode means no flash and no onDecode call.
            PluginManager.onDecodeFailed();
            return;
        }
        // Turns the torch on and straight off as a decode flash. This is skipped when toggleFlash
        // left the torch on, because it would otherwise end with the torch off.
        if (flashOnDecode && !flashToggled) {
            CameraBridge.getInstance(context).setTorch(true);
            CameraBridge.getInstance(context).setTorch(false);
        }
        PluginManager.onDecode(results);
    }

    private HSMDecodeResult[] decode(byte[] luminance, int width, int height) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Map.Entry<BarcodeFormat, int[]> e : SYMBOLOGY_IDS.entrySet()) {
            // For example, after enableSymbology with CODE_128's first table value, only CODE_128
            // is passed; an empty set passes all fourteen formats.
            if (enabledSymbologies.isEmpty() || enabledSymbologies.contains(e.getValue()[0])) formats.add(e.getKey());
        }
        Map<DecodeHintType, Object> hints = new HashMap<>();
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        try {
            // The whole frame is the crop, width by height from the top left, unmirrored; a fresh
            // reader for each frame keeps no state between frames.
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))), hints);
            // ZXing gives text, so the bytes are that text encoded as UTF-8; the result id is the
            // format's second table value.
            return new HSMDecodeResult[] {new HSMDecodeResult(result.getText().getBytes(StandardCharsets.UTF_8),
                    result.getBarcodeFormat().name(), SYMBOLOGY_IDS.get(result.getBarcodeFormat())[1])};
        } catch (NotFoundException e) {
            return new HSMDecodeResult[0];
        } catch (Exception e) {
            HSMLog.e(e);
            return new HSMDecodeResult[0];
        }
    }
}
