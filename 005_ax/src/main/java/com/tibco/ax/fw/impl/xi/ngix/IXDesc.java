package com.tibco.ax.fw.impl.xi.ngix;

import com.tibco.ax.fw.util.cfgix.Logger;

public class IXDesc {

    /**
     * Descriptor type codes; IDesc starts at TYPE_INITING unless its constructor is given another.
     */
    public static final int TYPE_INITING = 0;

    public static final int TYPE_INSTALL = 1;

    public static final int TYPE_PROFILE = 2;

    public static final int TYPE_INTFACE = 3;

    public static final int TYPE_UAC = 4;

    private Logger.LogPane logpane;

    /**
     * Each descriptor has its own timer, so intervals are not shared across descriptors.
     */
    private ProcTimer timer = new ProcTimer();;

    /**
     * update timer
     * 
     * @param secs
     * @return return true if it is time to proc
     */
    public boolean updateTimer(int secs) {
        // The first call always returns true, since the timer starts at zero.
        return timer.updateTimer(secs);
    }

    public Logger.LogPane getLogpane() {
        return logpane;
    }

    /**
     * @param logpane the logpane to set
     */
    public void setLogpane(Logger.LogPane logpane) {
        this.logpane = logpane;
    }
}
