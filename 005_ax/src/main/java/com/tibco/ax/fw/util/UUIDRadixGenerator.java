package com.tibco.ax.fw.util;

/********************************************************************
 * Description:
 *
 * Generates identifiers from the same parts as UUIDHexGenerator
 * (address, JVM, time, counter), each written in radix 36 with a
 * fixed width, so the result is shorter than the hex form.
 ********************************************************************/

public class UUIDRadixGenerator extends UUIDGenerator {

    private static final int RADIX = Character.MAX_RADIX;

    /**
     * ip (7) + jvm (7) + hi time (4) + lo time (7) + count (4), upper-case
     */
    public String generate() {
        return new StringBuffer(29)
            .append(format(getIP() & 0xFFFFFFFFL, 7))
            .append(format(getJVM() & 0xFFFFFFFFL, 7))
            .append(format(getHiTime() & 0xFFFFL, 4))
            .append(format(getLoTime() & 0xFFFFFFFFL, 7))
            .append(format(getCount() & 0xFFFFL, 4))
            .toString().toUpperCase();
    }

    protected String format(long val, int width) {
        String formatted = Long.toString(val, RADIX);
        StringBuffer buf = new StringBuffer(width);
        for (int i = formatted.length(); i < width; i++) {
            buf.append('0');
        }
        return buf.append(formatted).toString();
    }
}
