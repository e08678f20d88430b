package com.tibco.ax.fw.naesb.util;

import java.security.SecureRandom;

/**
 * Makes MIME multipart boundaries for NAESB and CAQH messages. A boundary holds only letters,
 * digits and '_', so it may stand in a Content-Type header with or without quotes.
 */
public class BoundaryGenerator {

    private static final SecureRandom sRandom = new SecureRandom();

    private BoundaryGenerator() {
    }

    public static String generateBoundary() {
        return "Part_" + Long.toHexString(System.currentTimeMillis()) + "_"
                + Long.toHexString(sRandom.nextLong() & Long.MAX_VALUE);
    }
}
