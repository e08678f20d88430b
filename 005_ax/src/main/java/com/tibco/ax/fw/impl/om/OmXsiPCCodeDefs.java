package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

public class OmXsiPCCodeDefs extends OmXsiTypeGroup {

	/**
	 * -1 at document start and incremented on each BC element.
	 */
	private int mInd;
	
	public OmXsiPCCodeDefs(XmlHandlerBase b, Map a) {
		super(b, a);
	}//OmXsiPCCodeDefs	

	public OmXsiPCCodeDefs() {}//OmXsiPCCodeDefs
	
	//need eat top
	@Override
	public void startDocument() throws SAXException {
		mInd=-1;
	}//startDocument	
	
	/**
	 * The outer BC is swallowed and only elements at count 0 reach the base class; a further BC
	 * stops dispatch.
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
		// Root element that the base class treats as this group's own.
		return "ProtocolPartnerClassificationCodes";
	}//getKey		
}//class
