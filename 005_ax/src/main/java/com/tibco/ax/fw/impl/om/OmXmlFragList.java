package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IXmlFragList;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

/**
 * Siner const(p, d, b, a) is complete mapping of SAX handling. Fail to exactly
 * doing that generates bug. all created by descendents!
 */

//Recursive must not be simplified as a factory
public class OmXmlFragList extends OmSaxHandler implements IXmlFragList {

	// Circular Reference
	private OmXsiTypeListDef mDef;
	/**
	 * Set only when the parent handler or creator is an OmXmlFrag; otherwise null.
	 */
	private OmXmlFrag mPFrag;

	//Key id 
	//XXX may not be unique across docs!! because pre-defined, here is of of the
	//subset of doc ids, which is definitely not unique.
	private Map mObjs;

	// /////////
	// CONS

	//parse, def must exist
	public OmXmlFragList(OmStoreItem i, OmXsiTypeListDef d, XmlHandlerBase b,
			Map a) {
		super(i, b, a);
		// When parsing, the handler that hands over control is taken as the parent fragment if it
		// is one.
		iniz(b instanceof OmXmlFrag ? (OmXmlFrag) b : null, d);
	}//OmXmlFragList

	//Create blank if def supported
	public OmXmlFragList(OmStoreItem i, OmXmlFrag p, OmXsiTypeListDef d) {
		super(i);
		iniz(p, d);
	}//OmXmlFragList

	public OmXmlFragList(OmStoreItem i, OmXsiTypeListDef d) {
		this(i, null, d);
	}//OmXmlFragList

	//over writable for simpleList
	@Override
	public Map getFrags() {
		// Live map: callers, including clone, edit it directly.
		return mObjs;
	}//getFrags	

	public OmXmlFrag getPFrag() {
		return mPFrag;
	}//getPFrag	

	////////
	//OUTPUTS
	//////	

	public String toXXX(int dir) {
		StringBuffer b = StringUtil.sb(1024);
		StringUtil.ln(b, XmlParserUtil.formXmlElemWithAttrs("LOXSI", getDescs()));
		Iterator i = mObjs.values().iterator();
		while (i.hasNext()) {
			OmXmlFrag o = (OmXmlFrag) i.next();
			b.append(dir > 0 ? o.toStore() : o.toXml()); // saxhandler	
		}//while
		StringUtil.ln(b, XmlParserUtil.toEndElement("LOXSI"));
		return b.toString();
	}//toXXX

	@Override
	public String toStore() {
		return toXXX(1);
	}//toStore

	@Override
	public String toXml() {
		return toXXX(-1);
	}//toXml

	/**
	 * Returns the first fragment in order whose _type equals t, or null if none does.
	 */
	public OmXmlFrag getFragByTypeName(String t) {
		Iterator i = getFrags().values().iterator();
		while (i.hasNext()) {
			OmXmlFrag f = (OmXmlFrag) i.next();
			if (ObjectUtils.equals(f.getTypeName(), t))
				return f;
		}//while
		return null;
	}//getFragByTypeName

	//per comparing using desc type
	public void clone(OmXmlFragList l) {
		// Only fragments already in this list are updated, each matched by type name. Fragments in
		// l with no matching type are ignored, and none are added or removed.
		if (l != null) {
			// Copy desc.
			setDescs(l.getDescs());

			//traverse
			Iterator i = l.getFrags().values().iterator();
			while (i.hasNext()) {
				OmXmlFrag f2 = (OmXmlFrag) i.next();
				OmXmlFrag f = getFragByTypeName(f2.getTypeName());
				if (f != null)
					f.clone(f2);
			}//while

			//Reorder! as have to be consistent!! might use one container
			List ids = new ArrayList(getFrags().values()); // XXX ordered!
			getFrags().clear(); // reset
			for (int j = 0; j < ids.size(); j++) {
				OmXmlFrag o = (OmXmlFrag) ids.get(j);
				getFrags().put(o.getName(), o);
			}//for
		}//if
	}//clone

	///////////////
	//SAX HANDLERS <- set document back to PARENT.
	/////////////

	@Override
	protected void starte(String u, String l, String q, Map a) {
		if ("LOXSI".equals(l)) {
			setDescs(a);
		}//if
		else if ("XSI".equals(l)) {
			// Always ref again here using def 
			// This is needed here because as recursive element OmXsiTypeListDef construction happens first and bypass this
			// level, hence no such information there.
			OmXsiTypeDef d = mDef == null ? null : (OmXsiTypeDef) mDef.getDefinitionByName((String) a
					.get("_type"));
			// A _type not found in the definition gives a fragment with a null definition.
			OmXmlFrag x = createFrag(d, a);
			// Keyed by _id, so a repeated id replaces the earlier fragment.
			mObjs.put(x.getName(), x); // always come after XSD
		}//else
	}//starte

	@Override
	protected void ende(String u, String l, String q, String d) {
		if ("LOXSI".equals(l))
			resetDocumentHandler();
	}//ende

	//////////
	//FACTORIES
	/////////	

	//Create object if not exist
	protected OmXmlFrag createFrag(OmXsiTypeDef d, Map a) {
		return new OmXmlFrag(getItem(), d, this, a);
	}//createFrag	

	//Create reverse
	protected OmXmlFrag createFrag(OmXsiTypeDef d) {
		return new OmXmlFrag(getItem(), this, d);
	}//createFrag

	////
	//INIT.
	////

	private void iniz(OmXmlFrag p, OmXsiTypeListDef d) {
		// A new list (no descs) takes the definition name as _id and gets one blank fragment per
		// XSI type. A parsed list keeps its attributes, starts empty and is filled from XSI
		// elements. d must be non-null when there are no descs.
		mPFrag = p;
		mDef = d;
		mObjs = MiscUtil.newListMap();

		// new!
		if (getDescs().size() <= 0) {
			addDesc("_id", d.getName());
			//ONLY create here
			Iterator i = d.getXsis().values().iterator();
			while (i.hasNext()) {
				OmXsiTypeDef t = (OmXsiTypeDef) i.next();
				OmXmlFrag x = createFrag(t);
				mObjs.put(x.getName(), x);
			}//while
		}//if
	}//iniz

}//class
