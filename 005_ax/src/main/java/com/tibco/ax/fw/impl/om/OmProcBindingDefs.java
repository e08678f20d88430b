/*
 * Defines partner binding metadata as a grammar type definition, with construction passed straight
 * through to the base class.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IPartnerBindingsMeta;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmProcBindingDefs extends OmXsiPGTypeDef implements IPartnerBindingsMeta {

  public OmProcBindingDefs(OmProtocolGrammar g, XmlHandlerBase backToHandler, Map m) {
    super(g, backToHandler, m);
  }

  public OmProcBindingDefs(OmProtocolGrammar g) {
    super(g);
  }
}
