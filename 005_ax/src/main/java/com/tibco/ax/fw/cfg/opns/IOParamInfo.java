/*
 * Describes one parameter by its root element and by optional DTD and XSD files, each with a
 * support flag.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IUploadedFile;

public interface IOParamInfo {
    public String getRootElement();

    public boolean supportsDTD();

    public boolean supportsXSD();

    public IUploadedFile getDTD();

    public IUploadedFile getXSD();
}
