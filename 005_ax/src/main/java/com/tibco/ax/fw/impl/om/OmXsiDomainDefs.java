/*
 * Skips the outer BC wrapper of a document and hands the remaining elements to the inherited group
 * parser, which is keyed by ProtocolDomains.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

public class OmXsiDomainDefs  extends OmXsiTypeGroup {
	private int mInd;
	
	public OmXsiDomainDefs(XmlHandlerBase b, Map a) {
		super(b, a);
	}//OmXsiDomainDefs
	
	public OmXsiDomainDefs() {}//OmXsiDomainDefs
	
	@Override
	public void startDocument() throws SAXException {
		mInd=-1;
	}//startDocument

	/**
	 * Elements before any BC, or after a second BC, are dropped because mInd is then not zero;
	 * startDocument resets it to -1 for each parse.
	 */
	@Override
	protected void starte(String u, String l, String q, Map a)
		throws SAXException {
		//eat out the topmost root node
		if("BC".equals(l))
		mInd++;
		else if(mInd==0)
			super.starte(u, l, q, a);
	}//starte
	
	@Override
	protected String getKey() {
		return "ProtocolDomains";
	}//getKey		
}//class
