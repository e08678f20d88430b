/*
 * Describes one migration record kept as a context item: the module that migrates, the
 * configuration version it migrates from and to, a completion flag and opaque byte data.
 */
package com.tibco.ax.fw.cfg.migration;

import com.tibco.ax.fw.cfg.common.IContextItem;

public interface IMigrationInfo extends IContextItem {
    public void setCompleted(boolean yesno);

    public boolean isCompleted();

    public void setModuleIdentifier(String id);

    public String getModuleIdentifier();

    public void setPreviousVersion(String ver);

    public String getPreviousVersion();

    public void setNewVersion(String ver);

    public String getNewVersion();

    public byte[] getData();

    public void setData(byte[] buf);
}
