// Stand-in for MindTerm's Log (not on Maven Central): levelled log of the SSH library, 7 = debug down to 0 = emergency.
package com.mindbright.util;

import java.io.IOException;
import java.io.OutputStream;

public class Log {
    private final int mLevel;
    private OutputStream mOut = System.err;

    public Log(int level) {
        mLevel = level;
    }

    public boolean isEnabled(int level) {
        return level <= mLevel;
    }

    public void debug(String callClass, String message) {
        write("DEBUG", callClass, message);
    }

    public void info(String callClass, String message) {
        write("INFO", callClass, message);
    }

    public void warning(String callClass, String message) {
        write("WARNING", callClass, message);
    }

    public void error(String callClass, String callMethod, String message) {
        write("ERROR", callClass + "." + callMethod, message);
    }

    public void setLogOutputStream(OutputStream logOut) {
        mOut = logOut;
    }

    private synchronized void write(String level, String callClass, String message) {
        try {
            mOut.write((level + " " + callClass + ": " + message + System.getProperty("line.separator")).getBytes());
            mOut.flush();
        } catch (IOException e) {
            // a log that cannot be written is dropped
        }
    }
}
