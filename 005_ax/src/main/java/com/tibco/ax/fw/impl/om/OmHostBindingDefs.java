/*
 * Implements IHostBindingsMeta but adds no members of its own; both constructors pass their
 * arguments unchanged to OmXsiPGTypeDef, one with a handler and attribute map, one with only the
 * grammar.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IHostBindingsMeta;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

/**
 * Marker class
 * 
 */
public class OmHostBindingDefs extends OmXsiPGTypeDef implements IHostBindingsMeta
{
    
    public OmHostBindingDefs(OmProtocolGrammar backTo, XmlHandlerBase handler, Map atts){
        super(backTo, handler, atts);
    }

    public OmHostBindingDefs(OmProtocolGrammar backTo){
        super(backTo);
    }
    
  
}
