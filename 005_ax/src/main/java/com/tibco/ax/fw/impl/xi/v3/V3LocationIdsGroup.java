package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

/**
 * Reads a locationIds element and makes sure the profile has a location for each LocationId name.
 * Entries named "default_RNIF11" or "default_RNIF20" are skipped. An existing location with the
 * same name is kept as is, so repeated names add only one location.
 */
public class V3LocationIdsGroup
  extends V3HandlerBase
{
  public V3LocationIdsGroup(XmlHandlerBase backToHandler)
  {
    super(backToHandler);
  }
  
  protected void startXmle(String ln, Map atts)
  {
    if ("LocationId".equals(ln))
    {
      String n = getName(atts);
      if (("default_RNIF11".equals(n)) || ("default_RNIF20".equals(n))) {
        return;
      }
      IBizLocation loc = getProfile().getLocationByName(n);
      if (loc == null) {
        loc = getProfile().addLocation(getName(atts));
      }
    }
  }
  
  protected void endXmle(String ln)
  {
    if ("locationIds".equals(ln)) {
      resetDocumentHandler();
    }
  }
}
