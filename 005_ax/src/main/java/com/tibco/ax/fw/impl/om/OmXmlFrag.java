package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IXmlFrag;
import com.tibco.ax.fw.cfg.common.IXsiTypeDef;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.ObjectUtils;

/**
 * XSI fragment holding the property values of a type definition.
 */

public class OmXmlFrag extends OmSaxHandler implements IXmlFrag {

	// True while inside propertyListDefinition during parsing.
	private boolean mProcessingProperties;

	private OmXmlFragList mPList; //Parent

	private OmXsiTypeDef mDef;
	// Keys are alias.
	private Map mPLV;

	//Caused by recursive specification.
	private OmXmlFragList mFragList;
	// Parsing only
	private OmXmlFragList mFList;

	// / CONSTRUCTION
	// XXX Use root externally?
	public OmXmlFrag(OmStoreItem i, OmXsiTypeDef d, XmlHandlerBase b, Map a) {
		super(i, b, a);
		// Runs after super() has stored the parsed attributes, so a parsed fragment keeps its own
		// _type and _id and only a newly created one gets fresh ones.
		iniz(d);
		//XXX always LOXSI?
		setPList(b instanceof OmXmlFragList ? (OmXmlFragList) b : null);
	}//OmXmlFrag

	public OmXmlFrag(OmStoreItem i, OmXmlFragList p, OmXsiTypeDef d) {
		super(i);
		iniz(d);
		setPList(p);
	}//OmXmlFrag

	public OmXmlFrag(OmStoreItem i, OmXsiTypeDef d) {
		this(i, (OmXmlFragList) null, d);
	}//OmXmlFrag

	@Override
	public Map getValues() {
		// Read-only view: changes go through setValue or setValues, which edit the existing value
		// objects.
		return UnmodifiableMap.decorate(mPLV);
	}//getValues

	@Override
	public IPropertyValue getValueByName(String type) {
		// The key is the property alias; returns null for an unknown one.
		return (IPropertyValue) mPLV.get(type);
	}//getValueByName

	@Override
	public Object getValue(String n) {
		OmPropertyValue pp = (OmPropertyValue) getValueByName(n);
		return pp == null ? null : pp.getValue();
	}//getValue

	@Override
	public void setValue(String n, Object c) {
		OmPropertyValue pp = (OmPropertyValue) getValueByName(n);
		// Unknown names are silently ignored; no value is ever added here.
		if (pp != null)
			pp.setValue(c);
	}//setValue

	public IXsiTypeDef getType() {
		return mDef;
	}//getType

	public String getTypeName() {
		// Set either from the XSI attributes or from the definition name in iniz.
		return (String) getDescByName("_type");
	}//getTypeName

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

	/**
	 * o > 0 gives the store form and anything else the XML form, so toStore passes 1 and toXml
	 * passes -1. An empty property map still writes a self-closed propertyListDefinition.
	 */
	private String toXXX(int o) {
		StringBuffer b = StringUtil.sb(1024);
		StringUtil.ln(b, XmlParserUtil.formXmlElemWithAttrs("XSI", getDescs()));
		if (mPLV.size() > 0) {
			StringUtil.ln(b, XmlParserUtil.toStartElement("propertyListDefinition"));
			Iterator i = mPLV.values().iterator();
			while (i.hasNext()) {
				OmPropertyValue p = (OmPropertyValue) i.next();
				// XXX Hummm..., local side only
				b.append(o > 0 ? p.toStore() : p.toXml()); // saxhandler
			}//while
			StringUtil.ln(b, XmlParserUtil.toEndElement("propertyListDefinition"));
		}//if
		else
			StringUtil.ln(b, XmlParserUtil.toEndOneElement("propertyListDefinition"));
		// The nested list is written only when the type definition declares one, or when one was
		// parsed.
		if (mFragList != null)
			b.append(o > 0 ? mFragList.toStore() : mFragList.toXml());
		StringUtil.ln(b, XmlParserUtil.toEndElement("XSI"));
		return b.toString();
	}//toXXX

	// LIST

	public OmXmlFragList getPList() {
		return mPList;
	}//getPList

	public void setPList(OmXmlFragList p) {
		mPList = p;
	}//setPList

	// XXX
	public OmXmlFragList getList() {
		return mFragList;
	}//getList

	/**
	 * Collects uploaded files from this fragment and all nested fragments, keyed by GUID, so a
	 * later GUID overwrites an earlier one. Values still in raw form are skipped.
	 */
	public Map getUploadedFiles() {
		Iterator i = mPLV.values().iterator();
		Map m = new HashMap();
		while (i.hasNext()) {
			OmPropertyValue pp = (OmPropertyValue) i.next();
			OmPropertyDefinition d = (OmPropertyDefinition) pp
					.getDefinition();
			if (BCPropertyDataType.UPLOADED_FILE == d.getFlavor()) {
				Object o = pp.getValue();
				// value may not be an uploaded file yet
				if (o instanceof OmUploadedFile) {
					OmUploadedFile f = (OmUploadedFile) o;
					m.put(f.getGUID(), f);
				}//if
			}//if
		}//while
		if (mFragList != null) {
			i = mFragList.getFrags().values().iterator();
			while (i.hasNext()) {
				OmXmlFrag f = (OmXmlFrag) i.next();
				m.putAll(f.getUploadedFiles());
			}//while
		}//if
		return m;
	}//getUploadedFiles

	/**
	 * Copies by property name from m, whose values must be OmPropertyValue; names absent from m
	 * keep their current value.
	 */
	public void setValues(Map m) {
		Iterator i = mPLV.values().iterator();
		while (i.hasNext()) {
			OmPropertyValue pv = (OmPropertyValue) i.next();
			OmPropertyValue pv2 = (OmPropertyValue) m.get(pv.getName());
			if (pv2 != null)
				pv.setValue(pv2.getValue());
		}//while
	}//setValues

	@Override
	public IXsiTypeDef getDefinition() {
		return mDef;
	}//getDefinition

	// SAX PARSING HANDLING

	@Override
	protected void starte(String u, String l, String q, Map a) {
		// XXX what if zip? read + processor?
		if ("XSI".equals(l))
			setDescs(a);
		else if ("propertyListDefinition".equals(l))
			mProcessingProperties = true;
		else if ("Property".equals(l)) {
			if (mProcessingProperties) {
				// Property elements outside propertyListDefinition, or with an _id this type does
				// not define, are ignored.
				OmPropertyValue pp = (OmPropertyValue) mPLV.get(a.get("_id"));
				//Even xptr is "", but in file it should be without it.
				if (pp != null)
					pp.setValueFromXml(a.get("value"),
							a.get("_xptr"));
			}//if
		} //if
		else if ("LOXSI".equals(l))
			mFList = createFragList(mDef == null ? null : (OmXsiTypeListDef) mDef.getList(), a);
	}//starte

	//To be overwriten
	protected OmXmlFragList createFragList(OmXsiTypeListDef d, Map a) {
		// The list gets this fragment as its parent handler, so it returns control here when LOXSI
		// ends.
		return new OmXmlFragList(getItem(), d, this, a);
	}//createFragList

	//Create out of nothing
	protected OmXmlFragList createFragList(OmXsiTypeListDef d) {
		// A type without a list definition gets no nested list (null).
		return d == null ? null : new OmXmlFragList(getItem(), this, d);
	}//createFragList

	// Dispatch call
	@Override
	protected void ende(String u, String l, String q, String d) {
		if ("propertyListDefinition".equals(l))
			mProcessingProperties = false;
		else if ("XSI".equals(l)) {
			// Must run before the handler is reset, while the parsed list is still held in mFList.
			reconcileFList();
			resetDocumentHandler();
		}//else
	}//ende

	/**
	 * If iniz built no list, the parsed one is adopted as it is. Otherwise the parsed content is
	 * copied into the existing list, so the fragments created from the definition remain. When no
	 * LOXSI was parsed, mFList is null and nothing changes.
	 */
	private void reconcileFList() {
		if (mFragList == null)
			mFragList = mFList;
		else
			mFragList.clone(mFList);
		mFList = null;
	}//reconcileFList

	//Bascally it copy everything from values.
	public void clone(OmXmlFrag src) {
		//same type if so...
		if (src != null && ObjectUtils.equals(getTypeName(), src.getTypeName())) {
			// simply copy desc
			setDescs(src.getDescs());

			// Copy from src. This will be a problem
			int sno = 0;
			// Values are matched by name, and only when both fragments have the same _type.
			Iterator i = src.getValues().values().iterator();
			while (i.hasNext()) {
				OmPropertyValue ps = (OmPropertyValue) i.next();
				OmPropertyValue pv = (OmPropertyValue) getValueByName(ps
						.getName());
				pv.setValueFromXml(ps.getValueForClone(), sno);
				//Need reference to parent list...ye..copy later
			}//while

			//d frags
			if (mFragList != null)
				mFragList.clone(src.getList());
		}//if
	}//clone

	/**
	 * With a null definition the fragment has an empty ordered value map, no nested list and no
	 * descs added.
	 */
	private void iniz(OmXsiTypeDef d) {
		mDef = d;
		if (mDef != null) {
			mPLV = mDef.createPropertyValues(getItem());
			//XXX howto here as recursive OmXmlFragList build so it has reference to parents?
			mFragList = createFragList((OmXsiTypeListDef) mDef.getList());

			// Have to add descs here
			if (getDescs().size() <= 0) {
				// Only a fragment with no descs yet gets these. A parsed one keeps the ids from
				// its attributes.
				addDesc("_type", d.getName());
				// we must itinialize with an id, as commix/transformation, by law are refed by only this.
				// id+qtid
				addDesc("_id", MiscUtil.newOid());
			}//if
		}//if
		else
			mPLV = MiscUtil.newListMap();
	}//iniz
}//class
