/*
 * Camera engine whose format type is a Long engine symbology id. A static table pairs engine
 * symbology ids with SktScanDataSource ids. toBarcodeFormat searches this table by data source id,
 * and getSupportedBarcodeFormats walks it to list the symbology ids whose data source is enabled
 * or has no stored state. fromBarcodeFormat uses a separate chain of fixed values to turn scanned
 * formats back into data source ids. Like the C820 engine, it keeps one static instance that
 * createInstance replaces.
 */
package com.belvomex.capture.socketcam.engine;

import android.content.Context;

import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.socketcam.client.CaptureExtension;
import com.belvomex.capture.socketcam.client.ReverseClient;
import com.belvomex.capture.socketcam.client.SktScanDataSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CaptureEngineC860 extends CaptureEngineBase<Long> {

    private static CaptureEngineC860 _instance;
    /**
     * Keys are engine symbology ids and values are data source ids. Two keys share the Code 128
     * data source, so one stored status controls both.
     */
    private static HashMap<Integer, Integer> enableSymbologyMap = new HashMap<>();

    public static CaptureEngineC860 createInstance(WeakReference<Context> contextWeakRef, ReverseClient reverseClient, CaptureExtension.CustomViewListener customListener) {
        _instance = new CaptureEngineC860(contextWeakRef, reverseClient,customListener);
        return _instance;
    }

    public static CaptureEngineC860 getInstance(){
        return _instance;
    }

    static {
        // Mapping of engine symbology ids to capture data source ids.
        enableSymbologyMap.put(436273169, SktScanDataSource.kSktCaptureSymbologyUpcA.getDataSourceId());
        enableSymbologyMap.put(436277249, SktScanDataSource.kSktCaptureSymbologyUpcE0.getDataSourceId());
        enableSymbologyMap.put(436277250, SktScanDataSource.kSktCaptureSymbologyUpcE1.getDataSourceId());
        enableSymbologyMap.put(436281345, SktScanDataSource.kSktCaptureSymbologyEan8.getDataSourceId());
        enableSymbologyMap.put(436285441, SktScanDataSource.kSktCaptureSymbologyEan13.getDataSourceId());
        enableSymbologyMap.put(436289537, SktScanDataSource.kSktCaptureSymbologyCode128.getDataSourceId());
        enableSymbologyMap.put(436289541, SktScanDataSource.kSktCaptureSymbologyIsbt128.getDataSourceId());
        enableSymbologyMap.put(436297729, SktScanDataSource.kSktCaptureSymbologyCode39.getDataSourceId());
        enableSymbologyMap.put(436305921, SktScanDataSource.kSktCaptureSymbologyCode39Trioptic.getDataSourceId());
        enableSymbologyMap.put(436326401, SktScanDataSource.kSktCaptureSymbologyCode93.getDataSourceId());
        enableSymbologyMap.put(436330497, SktScanDataSource.kSktCaptureSymbologyCode11.getDataSourceId());
        enableSymbologyMap.put(436334593, SktScanDataSource.kSktCaptureSymbologyCodabar.getDataSourceId());
        enableSymbologyMap.put(436338689, SktScanDataSource.kSktCaptureSymbologyTelepen.getDataSourceId());
        enableSymbologyMap.put(436342785, SktScanDataSource.kSktCaptureSymbologyMsi.getDataSourceId());
        enableSymbologyMap.put(436350977, SktScanDataSource.kSktCaptureSymbologyCodablockF.getDataSourceId());
        enableSymbologyMap.put(436367361, SktScanDataSource.kSktCaptureSymbologyAztec.getDataSourceId());
        enableSymbologyMap.put(436371457, SktScanDataSource.kSktCaptureSymbologyMaxicode.getDataSourceId());
        enableSymbologyMap.put(436375553, SktScanDataSource.kSktCaptureSymbologyDataMatrix.getDataSourceId());
        enableSymbologyMap.put(436379649, SktScanDataSource.kSktCaptureSymbologyQRCode.getDataSourceId());
        enableSymbologyMap.put(436383745, SktScanDataSource.kSktCaptureSymbologyHanXin.getDataSourceId());
        // Second engine symbology id for the Code 128 data source, alongside 436289537.
        enableSymbologyMap.put(436293633, SktScanDataSource.kSktCaptureSymbologyCode128.getDataSourceId());
        enableSymbologyMap.put(436322305, SktScanDataSource.kSktCaptureSymbologyMatrix2of5.getDataSourceId());
        enableSymbologyMap.put(436314113, SktScanDataSource.kSktCaptureSymbologyStandard2of5.getDataSourceId());
        enableSymbologyMap.put(436310017, SktScanDataSource.kSktCaptureSymbologyInterleaved2of5.getDataSourceId());
        enableSymbologyMap.put(436387841, SktScanDataSource.kSktCaptureSymbologyChinese2of5.getDataSourceId());
        enableSymbologyMap.put(436359169, SktScanDataSource.kSktCaptureSymbologyPdf417Micro.getDataSourceId());
        enableSymbologyMap.put(437256193, SktScanDataSource.kSktCaptureKoreaPost.getDataSourceId());
    }

    protected CaptureEngineC860(WeakReference<Context> contextWeakRef, ReverseClient reverseClient, CaptureExtension.CustomViewListener customListener) {
        super(contextWeakRef, reverseClient, customListener);
    }

    @Override
    public String getDeviceFriendlyName() {
        return "SocketCam C860";
    }

    @Override
    protected CaptureEngineType getEngineType() {
        return CaptureEngineType.C860;
    }

    @Override
    public Long toBarcodeFormat(int barCodeId) {
        if (enableSymbologyMap.containsValue(barCodeId)) {
            for (Map.Entry<Integer, Integer> e : enableSymbologyMap.entrySet()) {
                // Comparing an Integer with an int unboxes it, so values are compared by number,
                // not by object identity.
                if (e.getValue() == barCodeId) {
                    // map keys are int, the engine format type is Long
                    return Long.valueOf(e.getKey());
                }
            }
        }
        return null;
    }

    @Override
    public int fromBarcodeFormat(Long barCodeFormat) {
        int dataSourceId = SktScanDataSource.kSktCaptureNotSpecified.getDataSourceId();

        if (barCodeFormat.longValue() == 8L) {
            return SktScanDataSource.kSktCaptureSymbologyAustraliaPost.getDataSourceId();
        } else if (barCodeFormat.longValue() == 524288L) {
            return SktScanDataSource.kSktCaptureSymbologyAztec.getDataSourceId();
        } else if (barCodeFormat.longValue() == 64L) {
            return SktScanDataSource.kSktCaptureSymbologyCodabar.getDataSourceId();
        } else if (barCodeFormat.longValue() == 33L) {
            return SktScanDataSource.kSktCaptureSymbologyCodablockA.getDataSourceId();
        } else if (barCodeFormat.longValue() == 17L) {
            return SktScanDataSource.kSktCaptureSymbologyCodablockF.getDataSourceId();
        } else if (barCodeFormat.longValue() == 268435456L) {
            return SktScanDataSource.kSktCaptureSymbologyCode11.getDataSourceId();
        } else if (barCodeFormat.longValue() == 16L) {
            return SktScanDataSource.kSktCaptureSymbologyCode128.getDataSourceId();
        } else if (barCodeFormat.longValue() == 32L) {
            return SktScanDataSource.kSktCaptureSymbologyCode39.getDataSourceId();
        } else if (barCodeFormat.longValue() == 262144L) {
            return SktScanDataSource.kSktCaptureSymbologyCode93.getDataSourceId();
        } else if (barCodeFormat.longValue() == 256L) {
            return SktScanDataSource.kSktCaptureSymbologyDataMatrix.getDataSourceId();
        } else if (barCodeFormat.longValue() == 131072L) {
            return SktScanDataSource.kSktCaptureSymbologyJapanPost.getDataSourceId();
        } else if (barCodeFormat.longValue() == 2048L) {
            return SktScanDataSource.kSktCaptureSymbologyMaxicode.getDataSourceId();
        } else if (barCodeFormat.longValue() == 8388608L) {
            return SktScanDataSource.kSktCaptureSymbologyMsi.getDataSourceId();
        } else if (barCodeFormat.longValue() == 4096L) {
            return SktScanDataSource.kSktCaptureSymbologyPdf417.getDataSourceId();
        } else if (barCodeFormat.longValue() == 128L) {
            return SktScanDataSource.kSktCaptureSymbologyPlanet.getDataSourceId();
        } else if (barCodeFormat.longValue() == 8192L) {
            return SktScanDataSource.kSktCaptureSymbologyPostnet.getDataSourceId();
        } else if (barCodeFormat.longValue() == 16384L) {
            return SktScanDataSource.kSktCaptureSymbologyQRCode.getDataSourceId();
        } else if (barCodeFormat.longValue() == 4194304L) {
            return SktScanDataSource.kSktCaptureSymbologyStandard2of5.getDataSourceId();
        } else if (barCodeFormat.longValue() == 4L) {
            return SktScanDataSource.kSktCaptureSymbologyUpcA.getDataSourceId();
        }
        return dataSourceId;
    }

    @Override
    public List<Long> getSupportedBarcodeFormats(int deviceHandle) {
        HashMap<String, Integer> datasourceMap;
        // A handle of 0 means no device is bound, so the defaults stored under the friendly name
        // are used.
        if (deviceHandle != 0) {
            datasourceMap = mEngineListener.getDataSourceStates(deviceHandle);
        } else { // restore default supported barcodeTypes
            datasourceMap = mEngineListener.getDataSourceStates("SocketCam C860");
        }
        List<Long> formats = new ArrayList<>();
        // The result follows the table's HashMap iteration order, not the order of the static
        // block. Both Code 128 keys read the same stored state, so both are kept or both dropped.
        for (Integer b : enableSymbologyMap.keySet()) {
            int barCodeId = enableSymbologyMap.get(b);
            if (datasourceMap.containsKey(String.valueOf(barCodeId))) {
                int datasourceStatus = datasourceMap.get(String.valueOf(barCodeId));
                // skip symbologies with a stored status other than enabled
                if (datasourceStatus != 1) {
                    continue;
                }
            }
            // The int key is widened to Long to match the engine's format type.
            formats.add(Long.valueOf(b.intValue()));
        }
        return formats;
    }

    @Override
    public int getDeviceType() {
        return 29;
    }
}
