/*
 * Describes an activity whose type list holds its transport definitions. createTypeListDef
 * supplies that list, and the list builds each parsed entry as an OmTransportDefMeta.
 * getTransports and getTransportByName both read from that same list.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.IActivitiesMeta;
import com.tibco.ax.fw.cfg.common.ITransportDefMeta;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmActivitiesMeta extends OmXsiTypeDef implements IActivitiesMeta {

	/**
	 * This constructor ensures it is able to read the configuration XML
	 * 
	 * @param backHandler
	 * @param atts
	 */
	public OmActivitiesMeta(XmlHandlerBase backHandler, Map atts) {
		super(backHandler, atts);
	}

	public OmActivitiesMeta() {
		super();
	}

	public Map getTransports() {
		// Returns the list's own map of transports keyed by alias.
		return getList().getXsis();
	}

	public ITransportDefMeta getTransportByName(String alias) {
		return (ITransportDefMeta) getList().getDefinitionByName(alias);
	}
	
	/**
	 * Every transport parsed through this list is created with the OUTBOUND direction.
	 */
	public OmXsiTypeListDef createTypeListDef(XmlHandlerBase base, Map atts) {
		return new OmXsiTypeListDef(base, atts) {
			protected OmXsiTypeDef createTypeDef(XmlHandlerBase base, Map atts) {
				return new OmTransportDefMeta(base, atts, BCFlowDirection.OUTBOUND);
			}
		};
	}
}
