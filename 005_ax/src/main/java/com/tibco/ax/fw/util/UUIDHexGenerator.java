package com.tibco.ax.fw.util;

/********************************************************************
 * Description:
 *
 * Generates 32 character hexadecimal identifiers, unique across
 * hosts and JVMs, from the local address, the JVM start value, the
 * time and a counter. Used for object ids, row keys and message ids.
 ********************************************************************/

public class UUIDHexGenerator extends UUIDGenerator {

    /**
     * Create a new identifier
     * @return 32 hexadecimal characters
     */
    public static String newUUID() {
        return new UUIDHexGenerator().generate();
    }

    /**
     * ip (8) + jvm (8) + hi time (4) + lo time (8) + count (4)
     */
    public String generate() {
        return new StringBuffer(32)
            .append(format(getIP()))
            .append(format(getJVM()))
            .append(format(getHiTime()))
            .append(format(getLoTime()))
            .append(format(getCount()))
            .toString();
    }

    protected String format(int intval) {
        String formatted = Integer.toHexString(intval);
        StringBuffer buf = new StringBuffer("00000000");
        buf.replace(8 - formatted.length(), 8, formatted);
        return buf.toString();
    }

    protected String format(short shortval) {
        String formatted = Integer.toHexString(shortval & 0xFFFF);
        StringBuffer buf = new StringBuffer("0000");
        buf.replace(4 - formatted.length(), 4, formatted);
        return buf.toString();
    }
}
