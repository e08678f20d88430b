package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.IEventSourcesMeta;
import com.tibco.ax.fw.cfg.common.ITransportDefMeta;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmEventSourcesMeta extends OmXsiTypeDef implements IEventSourcesMeta {

	/**
	 * This constructor ensures it is able to read the configuration XML
	 * 
	 * @param backHandler
	 * @param atts
	 */
	public OmEventSourcesMeta(XmlHandlerBase backHandler, Map atts) {
		super(backHandler, atts);
	}

	public Map getTransports() {
		return getList().getXsis();
	}

	/**
	 * The cast needs the named definition to be a transport definition.
	 */
	public ITransportDefMeta getTransportByName(String alias) {
		return (ITransportDefMeta) getList().getDefinitionByName(alias);
	}

	/**
	 * Every transport parsed into this list is built as an OmTransportDefMeta with INBOUND
	 * direction.
	 */
	public OmXsiTypeListDef createTypeListDef(XmlHandlerBase base, Map atts) {
		return new OmXsiTypeListDef(base, atts) {
			protected OmXsiTypeDef createTypeDef(XmlHandlerBase base, Map atts) {
				return new OmTransportDefMeta(base, atts, BCFlowDirection.INBOUND);
			}
		};
	}
}
