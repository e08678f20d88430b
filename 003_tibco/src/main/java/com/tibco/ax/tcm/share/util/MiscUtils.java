package com.tibco.ax.tcm.share.util;

import com.tibco.ax.fw.util.MiscUtil;

import java.io.InputStream;

/**
 * Resource helpers shared by the partner self-service code.
 */
public class MiscUtils {

    private MiscUtils() {
    }

    /**
     * The named class path resource, or null when there is none.
     */
    public static InputStream resource2Stream(String rc) {
        return MiscUtil.resource2Stream(rc, MiscUtils.class.getClassLoader());
    }
}
