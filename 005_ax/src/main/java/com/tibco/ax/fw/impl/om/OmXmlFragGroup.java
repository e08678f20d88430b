package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IXmlFrag;
import com.tibco.ax.fw.cfg.common.IXmlFragGroup;
import com.tibco.ax.fw.cfg.common.IXmlFragList;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.xml.sax.SAXException;

//Each file or bc.
public abstract class OmXmlFragGroup extends OmSaxHandler implements
		IXmlFragGroup {

	//Keys are name which is unique.
	// Save ordering!
	protected Map mObjs;
	/**
	 * -1 until the first BC element of a document is seen; elements before it are dropped.
	 */
	protected int mInd;

	public OmXmlFragGroup(XmlHandlerBase b, Map a) {
		super(b, a);
		iniz(a);
	}//OmXmlFragGroup

	public OmXmlFragGroup() {
		iniz();
	}//OmXmlFragGroup

	public OmXmlFragGroup(OmStoreItem i) {
		super(i);
		iniz();
	}//OmXmlFragGroup	

	// /////////////
	// ACCESSIBLES

	// UNMODIFIABLE
	@Override
	public Map getItems() {
		// Read-only; getItemsForEdit returns the live map.
		return UnmodifiableMap.decorate(mObjs);
	}//getItems

	// SETTERS!!

	public Map getItemsForEdit() {
		return mObjs;
	}//getItemsForEdit	

	public OmSaxHandler getItemByName(String n) {
		return (OmSaxHandler) mObjs.get(n);
	}//getItemByName

	@Override
	public IXmlFragList getFragListByName(String n) {
		Object o = getItemByName(n);
		return (o instanceof OmXmlFragList ? (IXmlFragList) o : null);
	}//getFragListByName	

	@Override
	public IXmlFrag getFragByName(String n) {
		Object o = getItemByName(n);
		return (o instanceof OmXmlFrag ? (IXmlFrag) o : null);
	}//getFragByName

	/**
	 * Null is ignored. A fragment with the same name replaces the earlier entry.
	 */
	public void addFrag(OmXmlFrag f) {
		if (f != null)
			mObjs.put(f.getName(), f);
	}//addFrag

	public void clear() {
		mObjs.clear();
	}//clear

	// ///////
	// OUTPUT

	@Override
	public String toXml() {
		return toXXX(-1);
	}//toXml

	@Override
	public String toStore() {
		return toXXX(1);
	}//toStore

	//XXX how with .manifest?
	public String toXXX(int dir) {
		StringBuffer b = StringUtil.sb(1024);
		// Root element is named by getKey(), with this group's name as _id.
		StringUtil.ln(b, XmlParserUtil.formXmlElemWithAttr(getKey(), "_id", getName()));
		if (mObjs.size() > 0) {
			Iterator i = mObjs.values().iterator();
			while (i.hasNext()) {
				OmSaxHandler o = (OmSaxHandler) i.next();
				// XXX Hummm..., local side only
				b.append(dir > 0 ? o.toStore() : o.toXml()); // saxhandler
			}//while//dispatch
		}//if
		StringUtil.ln(b, XmlParserUtil.toEndElement(getKey()));
		return OmUtil.wrapBCPreamble(b);
	}//toXXX

	//////
	//SAX: to be dispatched call
	///////

	@Override
	public void startDocument() throws SAXException {
		// Reset on every document, so one instance can parse again.
		mInd = -1;
	}//startDocument	

	@Override
	protected void starte(String u, String l, String q, Map a)
			throws SAXException {
		// Everything before the first BC is skipped. BC itself then falls through, and it is
		// ignored unless getKey() returns BC.
		if (mInd < 0) {
			if (!"BC".equals(l))
				return;
			mInd++;
		}//if

		// The key element only sets this group's descs; every other element is dispatched by name.
		if (getKey().equals(l))
			handleRoot(u, l, q, a);
		else
			handleXml(u, l, q, a);
	}//starte

	protected abstract String getKey();

	//@todo impl in derived class maybe
	@Override
	protected void ende(String u, String l, String q, String d)
			throws SAXException {
		//Get back to hander: one to one.
		if (getKey().equals(l))
			resetDocumentHandler();
	}//ende

	///////////////////
	//SAX handlers
	///////////////////

	protected void handleRoot(String u, String l, String q, Map a)
			throws SAXException {
		//description for <BusinessContainer>.
		setDescs(a);
	}//handleRoot

	protected void handleXml(String u, String l, String q, Map a)
			throws SAXException {
		if ("LOXSI".equals(l)) {
			OmXmlFragList f = createFragList(this, a);
			// Keyed by the _id attribute, so a repeated id replaces the earlier entry.
			mObjs.put(f.getName(), f);
		}//if
		else if ("XSI".equals(l)) {
			OmXmlFrag f = createFrag(this, a);
			mObjs.put(f.getName(), f);
		}//else
	}//handleXml

	protected OmXmlFragList createFragList(XmlHandlerBase b, Map a) {
		// Created without a list definition; the parsed attributes supply its descs.
		return new OmXmlFragList(getItem(), null, b, a);
	}//createFragList	

	protected OmXmlFrag createFrag(XmlHandlerBase h, Map a) {
		// Null definition: the fragment gets an empty value map and no nested list.
		return new OmXmlFrag(getItem(), null, h, a);
	}//createFrag

	////////
	//ini
	/////////
	private void iniz(Map a) {
		iniz();
		setDescs(a);
	}//iniz

	private void iniz() {
		mObjs = MiscUtil.newListMap();
	}//iniz
}//class
