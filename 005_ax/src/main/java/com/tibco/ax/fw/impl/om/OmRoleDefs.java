package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Supports start-of-document initialization
 */
public class OmRoleDefs extends OmXsiTypeGroup {
	/**
	 * Number of "BC" elements started, less one; only elements
	 * after the first "BC" element (and before a second) are handled.
	 */
	private int mInd;

	/**
	 * Variant of {@link OmXsiTypeGroup#OmXsiTypeGroup(XmlHandlerBase,Map)}
	 */
	public OmRoleDefs(XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, atts);
	}

	/**
	 * Variant of {@link OmXsiTypeGroup#OmXsiTypeGroup()}
	 */
	public OmRoleDefs() {
		super();
	}

	/**
	 * Start of document
	 */
	@Override
  public void startDocument()
		throws SAXException
	{
		// Reset at each document start so the BC count restarts for every parse.
		mInd = -1;
	}

	/**
	 * Starting some element
	 *
	 * @param uri 
	 * @param ln 
	 * @param qn 
	 * @param atts 
	 
	 * @throws SAXException 
	 */
	@Override
  protected void starte(String uri, String ln, String qn, Map atts)
		throws SAXException
	{
		// BC elements are never passed on. Only elements met while exactly one BC has started
		// (mInd 0) reach the superclass.
		if ("BC".equals(ln)) {
			++mInd;
		}
		else if (mInd == 0) {
			super.starte(uri, ln, qn, atts);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
  protected String getKey()
	{
		return "ProtocolRoles";
	}
}
