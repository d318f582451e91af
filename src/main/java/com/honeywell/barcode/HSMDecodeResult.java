/*
 * One barcode result as the plugins receive it, always of type BARCODE.
 */
package com.honeywell.barcode;

import com.honeywell.core.DecodeResult;

/** One decoded barcode: its bytes and its symbology. */
public class HSMDecodeResult extends DecodeResult {
    private final byte[] barcodeData;
    private final String symbology;
    private final int symbologyId;

    public HSMDecodeResult(byte[] barcodeData, String symbology, int symbologyId) {
        super(DecodeResultType.BARCODE);
        this.barcodeData = barcodeData;
        this.symbology = symbology;
        this.symbologyId = symbologyId;
    }

    /**
     * Returns the stored array itself, so callers share it with this result.
     */
    public byte[] getBarcodeDataBytes() {
        return barcodeData;
    }

    public String getSymbology() {
        return symbology;
    }

    /**
     * The second table value in HSMDecoder, which is 0 for some formats.
     */
    public int getSymbologyId() {
        return symbologyId;
    }
}
