package com.tibco.ax.fw.runtime.poller.file;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last modification time, oldest first, so polled files are handled in the order
 * they arrived.
 */
public class FileComparatorByTime implements Comparator<File> {

    public int compare(File f1, File f2) {
        long t1 = f1.lastModified();
        long t2 = f2.lastModified();
        return (t1 < t2) ? -1 : ((t1 == t2) ? 0 : 1);
    }
}
