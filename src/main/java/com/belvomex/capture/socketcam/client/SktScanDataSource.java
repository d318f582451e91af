/*
 * Maps each symbology name to its numeric data source id and back. The ids run from 0 to 33 in
 * declaration order, so each id equals the constant's ordinal, and the reverse lookup falls back
 * to the unspecified source.
 */
package com.belvomex.capture.socketcam.client;

/** The capture data sources (symbologies) that the SocketCam engines know, with their ids. */
public enum SktScanDataSource {
    kSktCaptureNotSpecified(0),
    kSktCaptureSymbologyAustraliaPost(1),
    kSktCaptureSymbologyAztec(2),
    kSktCaptureSymbologyChinese2of5(3),
    kSktCaptureSymbologyCodabar(4),
    kSktCaptureSymbologyCodablockA(5),
    kSktCaptureSymbologyCodablockF(6),
    kSktCaptureSymbologyCode11(7),
    kSktCaptureSymbologyCode39(8),
    kSktCaptureSymbologyCode39Trioptic(9),
    kSktCaptureSymbologyCode93(10),
    kSktCaptureSymbologyCode128(11),
    kSktCaptureSymbologyDataMatrix(12),
    kSktCaptureSymbologyEan8(13),
    kSktCaptureSymbologyEan13(14),
    kSktCaptureSymbologyGs1DatabarExpanded(15),
    kSktCaptureSymbologyHanXin(16),
    kSktCaptureSymbologyInterleaved2of5(17),
    kSktCaptureSymbologyIsbt128(18),
    kSktCaptureSymbologyJapanPost(19),
    kSktCaptureKoreaPost(20),
    kSktCaptureSymbologyMatrix2of5(21),
    kSktCaptureSymbologyMaxicode(22),
    kSktCaptureSymbologyMsi(23),
    kSktCaptureSymbologyPdf417(24),
    kSktCaptureSymbologyPdf417Micro(25),
    kSktCaptureSymbologyPlanet(26),
    kSktCaptureSymbologyPostnet(27),
    kSktCaptureSymbologyQRCode(28),
    kSktCaptureSymbologyStandard2of5(29),
    kSktCaptureSymbologyTelepen(30),
    kSktCaptureSymbologyUpcA(31),
    kSktCaptureSymbologyUpcE0(32),
    kSktCaptureSymbologyUpcE1(33);

    /**
     * The symbology's numeric id; no two constants share one.
     */
    private final int dataSourceId;

    SktScanDataSource(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    /** The data source of an id; kSktCaptureNotSpecified for an unknown one. */
    public static SktScanDataSource valueOf(int dataSourceId) {
        // A linear scan over all 34 constants, separate from the name-based valueOf(String) every
        // enum has; valueOf(28) returns kSktCaptureSymbologyQRCode.
        for (SktScanDataSource source : values()) {
            if (source.dataSourceId == dataSourceId) return source;
        }
        // An unknown id such as 99 becomes the same constant as id 0, so the two cannot be told
        // apart afterwards.
        return kSktCaptureNotSpecified;
    }
}
