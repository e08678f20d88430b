/*
 * Per-operation ancillary settings: response timeout, notify flag, and input and output parameter
 * descriptions.
 */
package com.tibco.ax.fw.cfg.opns;

public interface IOInfo {
    public int getResponseTimeout();

    public boolean isNotify();

    public IOParamInfo[] getOutputParamInfos();

    public IOParamInfo[] getInputParamInfos();
}
