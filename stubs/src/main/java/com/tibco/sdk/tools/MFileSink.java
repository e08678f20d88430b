// Stand-in for the adapter SDK's com.tibco.sdk.tools.MFileSink: a trace sink that appends lines to a file.
package com.tibco.sdk.tools;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class MFileSink {
    private final String mFile;

    public MFileSink(String file) {
        mFile = file;
    }

    public synchronized void write(String line) {
        try {
            PrintWriter w = new PrintWriter(new FileWriter(mFile, true));
            try {
                w.println(line);
            } finally {
                w.close();
            }
        } catch (IOException e) {
            System.err.println(line);
        }
    }
}
