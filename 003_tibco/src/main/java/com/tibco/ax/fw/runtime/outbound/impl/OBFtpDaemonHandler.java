/*
 * Reuses OBDaemonHandler's behaviour unchanged, only passing the service to its constructor.
 */
package com.tibco.ax.fw.runtime.outbound.impl;

public class OBFtpDaemonHandler
  extends OBDaemonHandler
{
  public OBFtpDaemonHandler(OBMSHService service)
  {
    super(service);
  }
}
