/*
 * Looks up poller type definitions by name in the map that the inherited grammar list provides.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmPollerDefs extends OmXsiPGTypeDef {
  
  public OmPollerDefs(OmProtocolGrammar g, XmlHandlerBase backToHandler, Map m) {
    super(g, backToHandler,m);
  }

  public OmPollerDefs(OmProtocolGrammar g) { 
    super(g);
  }
  
  public OmXsiTypeDef getPollerConfigByName(String name) {
	// Returns null when no definition has that name.
	return (OmXsiTypeDef) getPollerConfigs().get(name); 
  }
  
  /**
   * Return map from name to the poller type definitions
   */
  public Map getPollerConfigs() {
    return getList().getXsis(); 
  }
  
}
