package com.honeywell.license;

/** The outcome of activating the decoder's licence; fromInt maps the decoder's numeric code. */
public enum ActivationResult {
    SUCCESS(0),
    FAILED(1),
    FAILED_BLANK_ID(2),
    FAILED_INVALID_ID(3),
    FAILED_EXPIRED(4),
    FAILED_NO_CONNECTION(5),
    FAILED_SERVER_REFUSED(6);

    private final int code;

    ActivationResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ActivationResult fromInt(int code) {
        for (ActivationResult result : values()) {
            if (result.code == code) return result;
        }
        return FAILED;
    }
}
