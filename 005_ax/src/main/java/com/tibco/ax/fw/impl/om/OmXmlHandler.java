package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//Ecah namespace children handled by inverted tree.
//No ns issue, as is per component.
//weired and not same as Eclipse: blank string as data content
public abstract class OmXmlHandler extends XmlHandlerBase implements
		BCConstants {

	//want to show pending modifying
	// Attributed of BC. For DD+Others, duplicated from mmTree, 
	protected boolean mModified;
	/**
	 * Descs keyed by attribute name; _id is the name and _type the type.
	 */
	protected Map mDecs;

	//Belong to
	protected OmStoreItem mItem;

	//Parse trap
	protected abstract void starte(String u, String l, String q, Map a)
			throws SAXException;

	//no AOP for this
	protected abstract void ende(String u, String l, String q, String d)
			throws SAXException;

	// outputs
	public abstract String toXml();

	public abstract String toStore();

	//insert back map, given created
	//Sub components are put back when in databind mode.
	public abstract XmlHandlerBase parse(InputStream s);

	// //////
	// CONS
	//////

	protected OmXmlHandler(OmStoreItem i, XmlHandlerBase b, Map a) {
		// b is the handler that control returns to on resetDocumentHandler.
		super(b); // Never this is dispatch according to nature
		iniz(a);
		setItem(i);
	}//OmXmlHandler

	// Always leaf node now as a component
	protected OmXmlHandler(OmStoreItem i) {
		super(null, null); // false interface
		iniz();
		setItem(i);
	}//OmXmlHandler

	//OPTIMISE
	//return keys
	public String getName() {
		// Never null: blank when there is no _id.
		return MiscUtil.nullToBlank(mDecs.get("_id"));
	}//getName

	public void setName(String n) {
		// Unload and reload?
		addDesc("_id", n);
		// Marks the owning item modified; renaming through setDescs does not.
		touch();
	}//setName

	public void rename(String name) {
		setName(name);
	}//rename

	public Map getDescs() {
		//not use mDecs directly
		return UnmodifiableMap.decorate(mDecs);
	}//getDescs	

	public Object getDescByName(String type) {
		return mDecs.get(type);
	}//getDescByName

	// /////////////////
	//SAX HANDLING
	////////////////

	@Override
	public void startElement(String u, String l, String q, Attributes a)
			throws SAXException {
		// 1. Flush chars.
		getElementValueAndZero(); // Parsing mode, trap not set.
		// 2. Propagate this calls
		starte(u, l, q, attributesToMap(a));
		// 3. Restore not necessary as it takes over document handler.
	}//startElement	

	/**
	 * A TreeMap orders descs alphabetically by local name. A repeated local name keeps the last
	 * value, and no attributes give an empty map.
	 */
	public static Map attributesToMap(Attributes a) {
		Map m = new TreeMap(); // ordering
		for (int i = 0; i < a.getLength(); i++)
			m.put(a.getLocalName(i), a.getValue(i));
		return m;
	}//attributesToMap

	//In this mode the parent child relationship is explicitly handled.
	@Override
	public void endElement(String u, String l, String q) throws SAXException {
		// The collected element text is handed to ende and the buffer is cleared.
		ende(u, l, q, getElementValueAndZero());
	}//endElement

	// ////////
	// A
	// ///////
	public OmStoreItem getItem() {
		return mItem;
	}//getItem

	public void setItem(OmStoreItem i) {
		mItem = i;
	}//setItem

	// / Only used from GUI! not construction.
	public void setDescs(Map a) {
		// Replaces every desc, including _id, so the name may change without touch().
		mDecs.clear();
		mDecs.putAll(a);
	}//setDescs	

	// means key . 
	// To be public to make label private extension can set
	public void addDesc(String n, Object val) {
		// A null value is stored as blank.
		mDecs.put(n, MiscUtil.nullToBlank(val));
	}//addDesc

	/////
	//INIZ
	/////

	private void iniz(Map a) {
		iniz();
		mDecs.putAll(a);
	}//iniz

	//Assigne minimal (id)
	private void iniz() {
		mDecs = MiscUtil.newListMap();
	}//iniz

	////
	//UTIL
	////	

	protected void touch() {
		// A no-op when there is no owning item.
		if (mItem != null)
			mItem.setModified(true);
	}//touch	

}//class
