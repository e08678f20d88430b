/*
 * A SAX handler for a block of transport definitions. Subclasses supply the block's element name
 * through getCID and its flow direction. startElement passes the "_id" of each TransportDef
 * element to add, and endElement resets the document handler once the block's own closing element
 * arrives. Definitions are kept in a sorted map, so getTransports, getTransportByName and toXml
 * all read the same entries.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class OmTransportsMeta extends XmlHandlerBase implements BCConstants {
	public OmTransportsMeta(XmlHandlerBase bh) {
		super(bh);
	}
	
	protected abstract String getCID();
	protected abstract BCFlowDirection getDirection();
	
	public Map getTransports() {
		// Returns a read-only view of the live map.
		return UnmodifiableMap.decorate(mTDs);
	}
	
	public OmTransportDefMeta getTransportByName(final String name) {
		// A null or empty name returns null without a lookup.
		return StringUtils.isEmpty(name) ? null : (OmTransportDefMeta)mTDs.get(name);
	}
	
	public String toXml() {
		StringBuffer sb = StringUtil.sb(1024);
		Iterator it = mTDs.values().iterator();
		// Wraps each definition's XML between start and end elements named by getCID.
		StringUtil.ln(sb, XmlParserUtil.toStartElement(getCID()));
		while (it.hasNext()) {
			OmTransportDefMeta tx = (OmTransportDefMeta)it.next();
			sb.append(tx.toXml());
		}
		StringUtil.ln(sb, XmlParserUtil.toEndElement(getCID()));
		return sb.toString();
	}
	
	public void startElement(String uri, String ln, String qn, Attributes atts) throws SAXException {
		getElementValueAndZero();
		if ("TransportDef".equals(ln)) {
			add(XmlParserUtil.searchAttrs(atts, "_id"));
		}
	}
	
	public void endElement(String uri, String ln, String qn) throws SAXException {
        // Only the closing element named by getCID resets the handler; other end tags are ignored.
        if (getCID().equals(ln))
        	resetDocumentHandler();

    }
	
	private void add(final String name) {
		
	}
	
	/**
	 * A TreeMap keeps keys sorted, so toXml writes the definitions in key order.
	 */
	private Map mTDs = new TreeMap();
}
