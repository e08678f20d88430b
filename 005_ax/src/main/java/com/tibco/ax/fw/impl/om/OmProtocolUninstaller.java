/*
 * Removes the named protocol plugin by passing the name straight to the operation store's
 * removePluginByName.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.util.IProtocolUninstaller;

public class OmProtocolUninstaller implements IProtocolUninstaller
  {
  public void uninstall(IOperationStore s, String name)
    {
    s.removePluginByName(name);
    }
  }
