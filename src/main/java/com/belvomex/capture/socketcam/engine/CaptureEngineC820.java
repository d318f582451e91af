/*
 * Camera engine that uses ZXing BarcodeFormat values as its format type and translates between
 * SktScanDataSource ids and ZXing formats in both directions. It builds the list of formats to
 * decode from the data source states the listener stores, either per device or under the friendly
 * name when no device handle is given. createInstance builds a new engine and replaces the single
 * static instance that getInstance returns.
 */
package com.belvomex.capture.socketcam.engine;

import android.content.Context;

import com.fullstory.FS;
import com.google.zxing.BarcodeFormat;
import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.socketcam.client.CaptureExtension;
import com.belvomex.capture.socketcam.client.ReverseClient;
import com.belvomex.capture.socketcam.client.SktScanDataSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CaptureEngineC820 extends CaptureEngineBase<BarcodeFormat> {

    private static final String TAG = "CaptureEngineC820";
    /**
     * Null until createInstance runs; each later call overwrites it.
     */
    private static CaptureEngineC820 _instance;

    public static CaptureEngineC820 createInstance(WeakReference<Context> contextWeakRef, ReverseClient reverseClient, CaptureExtension.CustomViewListener customListener) {
        _instance = new CaptureEngineC820(contextWeakRef, reverseClient, customListener);
        return _instance;
    }

    public static CaptureEngineC820 getInstance() {
        return _instance;
    }

    protected CaptureEngineC820(WeakReference<Context> contextWeakRef, ReverseClient reverseClient, CaptureExtension.CustomViewListener customListener) {
        super(contextWeakRef, reverseClient, customListener);
    }

    @Override
    public String getDeviceFriendlyName() {
        return "SocketCam C820";
    }

    @Override
    protected CaptureEngineType getEngineType() {
        return CaptureEngineType.C820;
    }

    /**
     * Only the fifteen data sources listed below have a ZXing counterpart. Any other id is logged
     * and yields null, which the base class treats as unsupported for both status reads and
     * writes.
     */
    @Override
    public BarcodeFormat toBarcodeFormat(int barCodeId) {
        switch (SktScanDataSource.valueOf(barCodeId)) {
            case kSktCaptureSymbologyAztec:
                return BarcodeFormat.AZTEC;
            case kSktCaptureSymbologyCodabar:
                return BarcodeFormat.CODABAR;
            case kSktCaptureSymbologyCode39:
                return BarcodeFormat.CODE_39;
            case kSktCaptureSymbologyCode93:
                return BarcodeFormat.CODE_93;
            case kSktCaptureSymbologyCode128:
                return BarcodeFormat.CODE_128;
            case kSktCaptureSymbologyDataMatrix:
                return BarcodeFormat.DATA_MATRIX;
            case kSktCaptureSymbologyEan8:
                return BarcodeFormat.EAN_8;
            case kSktCaptureSymbologyEan13:
                return BarcodeFormat.EAN_13;
            case kSktCaptureSymbologyInterleaved2of5:
                return BarcodeFormat.ITF;
            case kSktCaptureSymbologyMaxicode:
                return BarcodeFormat.MAXICODE;
            case kSktCaptureSymbologyPdf417:
                return BarcodeFormat.PDF_417;
            case kSktCaptureSymbologyQRCode:
                return BarcodeFormat.QR_CODE;
            // GS1 DataBar Expanded is paired with RSS_14 here and in fromBarcodeFormat, so the two
            // methods round-trip for this symbology.
            case kSktCaptureSymbologyGs1DatabarExpanded:
                return BarcodeFormat.RSS_14;
            case kSktCaptureSymbologyUpcA:
                return BarcodeFormat.UPC_A;
            case kSktCaptureSymbologyUpcE0:
                return BarcodeFormat.UPC_E;
            default: {
                FS.log_d(TAG,"Unexpected dataSourceId : " + barCodeId);
                return null;
            }
        }
    }

    @Override
    public int fromBarcodeFormat(BarcodeFormat barCodeFormat) {
        // Fallback id for formats that have no counterpart.
        int dataSourceId = SktScanDataSource.kSktCaptureNotSpecified.getDataSourceId();

        switch (barCodeFormat) {
            case AZTEC:
                return SktScanDataSource.kSktCaptureSymbologyAztec.getDataSourceId();
            case CODABAR:
                return SktScanDataSource.kSktCaptureSymbologyCodabar.getDataSourceId();
            case CODE_39:
                return SktScanDataSource.kSktCaptureSymbologyCode39.getDataSourceId();
            case CODE_93:
                return SktScanDataSource.kSktCaptureSymbologyCode93.getDataSourceId();
            case CODE_128:
                return SktScanDataSource.kSktCaptureSymbologyCode128.getDataSourceId();
            case DATA_MATRIX:
                return SktScanDataSource.kSktCaptureSymbologyDataMatrix.getDataSourceId();
            case EAN_8:
                return SktScanDataSource.kSktCaptureSymbologyEan8.getDataSourceId();
            case EAN_13:
                return SktScanDataSource.kSktCaptureSymbologyEan13.getDataSourceId();
            case ITF:
                return SktScanDataSource.kSktCaptureSymbologyInterleaved2of5.getDataSourceId();
            case MAXICODE:
                return SktScanDataSource.kSktCaptureSymbologyMaxicode.getDataSourceId();
            case PDF_417:
                return SktScanDataSource.kSktCaptureSymbologyPdf417.getDataSourceId();
            case QR_CODE:
                return SktScanDataSource.kSktCaptureSymbologyQRCode.getDataSourceId();
            case RSS_14:
                return SktScanDataSource.kSktCaptureSymbologyGs1DatabarExpanded.getDataSourceId();
            // These two formats return the not-specified id without the log line that the default
            // case writes.
            case RSS_EXPANDED:
            case UPC_EAN_EXTENSION:
                break;
            case UPC_A:
                return SktScanDataSource.kSktCaptureSymbologyUpcA.getDataSourceId();
            case UPC_E:
                return SktScanDataSource.kSktCaptureSymbologyUpcE0.getDataSourceId();
            default: {
                FS.log_d(TAG,"Unexpected dataSourceName : " + barCodeFormat.name());
            }
        }
        return dataSourceId;
    }

    @Override
    public List<BarcodeFormat> getSupportedBarcodeFormats(int deviceHandle) {
        HashMap<String, Integer> datasourceMap;
        if (deviceHandle != 0) {
            datasourceMap = mEngineListener.getDataSourceStates(deviceHandle);
        } else { // restore default supported barcodeTypes
            datasourceMap = mEngineListener.getDataSourceStates("SocketCam C820");
        }
        List<BarcodeFormat> formats = new ArrayList<>();
        // Each ZXing format is judged by its mapped id: it is kept when that id has no stored
        // state or a state of 1, and dropped for any other stored value. Formats without a
        // counterpart all share the not-specified id, so they are kept or dropped together.
        for (BarcodeFormat b : BarcodeFormat.values()) {
            int barCodeId = fromBarcodeFormat(b);
            if (datasourceMap.containsKey(String.valueOf(barCodeId))) {
                if (datasourceMap.get(String.valueOf(barCodeId)).intValue() == 1) {
                    formats.add(b);
                }
            } else {
                formats.add(b); //if is not in the list, it is enabled, supported by default
            }
        }
        return formats;
    }

    @Override
    public int getDeviceType() {
        return 5;
    }

}
