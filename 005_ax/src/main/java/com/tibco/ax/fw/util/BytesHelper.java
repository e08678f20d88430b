package com.tibco.ax.fw.util;

/**
 * Byte array conversions used by the id generators.
 */
public final class BytesHelper {

    private BytesHelper() {
    }

    /**
     * Packs the first four bytes, most significant first, into an int.
     */
    public static int toInt(byte[] bytes) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result = (result << 8) - Byte.MIN_VALUE + (int) bytes[i];
        }
        return result;
    }
}
