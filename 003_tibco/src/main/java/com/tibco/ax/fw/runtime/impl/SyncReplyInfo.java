package com.tibco.ax.fw.runtime.impl;

/**
 * Holds the reference and the size of a sync reply.
 */
public class SyncReplyInfo {
    private String ref;

    private long size;

    public SyncReplyInfo(final String ref, final long size) {
        this.ref = ref;
        this.size = size;
    }

    public String getRef() {
        return ref;
    }

    public long getSize() {
        return size;
    }
}
