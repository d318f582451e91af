package com.honeywell.core;

/**
 * This class is the abstracted decoded results
 */
public class DecodeResult {

    //decoder result type
    public enum DecodeResultType
    {
        BARCODE,//barcode decoded results
        OCR,//ocr decoded results
        OCR_WITH_BARCODE,//ocr decoded results with a detected barcode
        OCR_AND_BARCODE
    }
    /**
     * Set once by the constructor; subclasses choose the type.
     */
    DecodeResultType decodeResultType;

    /**
     * Stays true unless setDecodedSymbology changes it.
     */
    protected boolean decodedSymbology = true;
    //constructor
    protected DecodeResult(DecodeResultType resultType)
    {
        decodeResultType = resultType;
    }

    public void setDecodedSymbology(boolean decodedSymbology) {
        this.decodedSymbology = decodedSymbology;
    }
}
