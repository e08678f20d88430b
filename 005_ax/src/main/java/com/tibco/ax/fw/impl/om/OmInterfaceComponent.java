/*
 * Models one node in a tree of interface components that is persisted through SOStore. Each node
 * is bound to a protocol grammar and has a level: the virtual root is at -1, and every child sits
 * one level below its parent. A node's properties live in an XML fragment (m_frag), which
 * subclasses supply lazily through frag(). toStore serializes that fragment together with the
 * description, and preSave writes the result as bytes into "content". importProps and exportProps
 * move properties between DOM elements and the fragment, resolving uploaded files through the
 * common store's catalog.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.INodeTypeMeta;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class OmInterfaceComponent extends OmContextItem 
implements BCConstants, IInterfaceComponent {
	public static final String
	MONIKER = "InterfaceComponent";
	
	public static final int
	ROOT_LEVEL = -1;				// virtual level
	
	public static final String
	LEVEL						= "level",
	EDITABLE					= "editable",
	TXTYPE						= "txType",
	
	P_FROID						= "frOid",
	P_TROID						= "trOid",
	
	R_ICS						= "ics",
	R_GM						= "grmr",
	R_FR						= "fr",
	R_TR						= "tr"
	;

	public static OmInterfaceComponent findRoot(OmProtocolGrammar parent) {
		// The root is stored under the alias "/" at ROOT_LEVEL, the same name and level the
		// grammar constructor assigns, so this lookup finds it.
		return findByName(parent, "/", -1);
	}
	
	public static OmInterfaceComponent findByName(
			OmStoreItem parent, String alias, int level
	) {
		MUserDefined ud = MModel.dft().getTypeByName(
			getGlobalMoniker()
		);
		MDynaObj si =  null;
		// A null parent or an empty alias skips the query, so the method returns null. Otherwise
		// the owner oid, the level and "nid" must all match.
		if (parent != null && !StringUtils.isEmpty(alias)) {
			MProperty p1 = ud.getPropertyByName("ownerOid"), 
					p2 = ud.getPropertyByName(LEVEL),
					p3 = ud.getPropertyByName("nid");
			SOStore s = OmUtil.sos(parent.ss());
			QSelect qry = s.createQuery();
			QSelector sel = qry.and();
			sel.add(p1, parent.getOidAsString());
			sel.add(p2, new Integer(level));
			sel.add(p3, alias);
			si = s.findObjectBy(ud, qry);
		}
		return (OmInterfaceComponent)si;
	}

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	protected String getMoniker() {
		return MONIKER;
	}

	protected OmInterfaceComponent() {
		super(getGlobalMoniker());
	}
	
	protected OmInterfaceComponent(String cid) {
		this();
		setValue("clazz",cid);
	}

	/**
	 * Builds the virtual root, named "/" at ROOT_LEVEL. setLevel must run before setGrammar,
	 * because setGrammar uses isRoot to decide whether to copy the grammar name as display name.
	 */
	protected OmInterfaceComponent(OmProtocolGrammar g) {
		super(g, getGlobalMoniker(), "/");
		setLevel(ROOT_LEVEL);
		setGrammar(g);
	}
	
	protected OmInterfaceComponent(
		OmInterfaceComponent parent, String alias, String cid
	) {
		this(parent, alias);
		setValue("clazz", cid);
	}
	
	/**
	 * The child's level is the parent's level plus one; for example, a child of the root gets
	 * level 0. The child inherits the parent's grammar.
	 */
	private OmInterfaceComponent(OmInterfaceComponent parent, String alias) {
		super(parent, getGlobalMoniker(), alias);
		setValue(LEVEL, new Integer(parent.getLevel()+1));
		setGrammar(parent.getGrammar());
	}

	public void setDescription(String desc) {
		super.setDescription(desc);
		frag();		// ensure the XML fragment is loaded
	}
	
	public void resetComponents() {
		// Child items are reset. The owner reference is dropped only for non-root components.
		rel(R_ICS).resetItems();
		if (!isRoot())
			m_owner = null;
	}
	
	public boolean isEditable() {
		// Any stored value other than exactly "false", including no value at all, counts as
		// editable.
		return !"false".equals(getValueAsString(EDITABLE));
	}

	public void setEditable(boolean b) {
		setValue(EDITABLE, b ? "true":"false");
	}
	
	public void rename(String newName) {
		super.rename(newName);
		frag().setName(newName);
	}
	
	public boolean isRoot()	{	return getLevel() < 0; }	// virtual root level

	public IProtocolGrammar getGrammar() {
		return (IProtocolGrammar)geti(R_GM);
	}

	public Map getProperties() {
		return frag().getValues();
	}

	public Map getOverriableProperties() {
		Map ret = MiscUtil.newListMap();
		for (
			Iterator it = getProperties().values().iterator(); it.hasNext();
		) {
			OmPropertyValue pv = (OmPropertyValue) it.next();
			if (pv.isOverridable())
				ret.put(pv.getName(), pv);
		}
		
		return UnmodifiableMap.decorate(ret);
	}

	public IInterfaceComponent[] getParentInterfaceComponents() {
		// Walks up the chain and inserts each ancestor at the front, so the list ends up
		// root-first. The walk stops when getParentComponent returns null or a
		// non-OmInterfaceComponent. The outermost entry is then removed. For "b" under "a" under
		// the root, the list [root, a] becomes [a]. The component itself is never included.
		Object obj;
		ArrayList lst = new ArrayList();
		
		for (
			OmInterfaceComponent itc = this; 
			(obj = itc.getParentComponent()) instanceof OmInterfaceComponent; 
			itc = (OmInterfaceComponent)obj
		) {
			lst.add(0, obj);
		}
		
		if (lst.size() > 0)
			lst.remove(0);
		
		return (OmInterfaceComponent[])lst.toArray(new OmInterfaceComponent[0]);
	}

	public String getPath() {
		IInterfaceComponent comps[] = getParentInterfaceComponents();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < comps.length; i++) {
			IInterfaceComponent itc = comps[i];
			// Root-level entries are skipped so the root's "/" name never appears. For "b" under
			// "a" the result is "a/b".
			if (itc.getLevel() == ROOT_LEVEL)
				continue;

			if (buf.length() > 0)
				buf.append("/");

			buf.append(itc.getName());
		}
		if (buf.length() > 0)
			buf.append("/");
			
		return buf.append(getName()).toString();
	}
	
	public static void createRoot(
		OmProtocolGrammar g, String std,  SOStore con
	) {
		// Only the grammar is used to build the root directory, which is saved directly on the
		// given store.
		con.save(new OmInterfaceDir(g));
	}
		
	public int getLevel() {
		return getValueAsInt(LEVEL);
	}

	public void setLevel(int level) {
		setValue(LEVEL, new Integer(level));
	}

	public IInterfaceComponent getParentComponent() {
		// The root reports no parent, and this is what ends the walk in
		// getParentInterfaceComponents.
		return isRoot() ? null : (IInterfaceComponent)getParent();
	}

	public INodeTypeMeta getNodeType() {
		// The node type is chosen from the grammar's node types by this component's level.
		return getGrammar().getNodeTypesMeta().getNodeTypeByLevel(getLevel());
	}

	public void preSave(SOStore con) {
		// store the serialized fragment as bytes
		setValue("content", StringUtil.stringToBytes(toStore()));
	}
	
	public byte[] getContent() {
		return getValueAsBytes("content");
	}

	public void setProperties(Map src) {
		frag().setValues(src);
	}
	
	public String toStore() {
		// Returns "" and leaves frOid/trOid untouched when no fragment is loaded.
		String z = "";
		
		// m_jcs is emptied before serializing so that onPropertyJavaConstant callbacks fired
		// during m_frag.toStore() collect only this run's items.
		if (m_jcs != null)
			m_jcs.clear();
		else
			m_jcs = new ArrayList();
		
		try	{
			if (m_frag != null) {
				// keep the description in the stored fragment
				m_frag.addDesc("description", getDescription());
				z = OmUtil.wrapBCPreamble(m_frag.toStore());
				// Exactly two collected items set frOid from the first and trOid from the second.
				// Any other count clears both.
				if (m_jcs.size() == 2) {
					setValue(
						P_FROID, ((OmStoreItem)m_jcs.get(0)).getOid()
					);
					setValue(
						P_TROID, ((OmStoreItem)m_jcs.get(1)).getOid()
					);
				} else {
					setValue(P_FROID, null);
					setValue(P_TROID, null);
				}
			}
		} finally {
			m_jcs.clear();
		}
		return z;
	}
	
	public String toXml() {
		frag();
		// Description and editable flag are added as descriptors before rendering, so the XML
		// carries both.
		m_frag.addDesc("description", getDescription());
		m_frag.addDesc("_editable", new Boolean(isEditable()));
		return m_frag.toXml();
	}

	public OmXmlFrag getFrag() {
		return frag();
	}
	
	public Map scanForUploadedFiles() {
		frag();
		// The root always yields an empty map. Other components report the uploaded files found in
		// their fragment.
		return isRoot() ? MiscUtil.nullEmptyMap() : m_frag.getUploadedFiles();
	}
	
	protected void setGrammar(IProtocolGrammar pg) {
		seti(R_GM, pg);
		// The grammar name becomes the display name only for a new root with a non-null grammar.
		if (isRoot() && isNew() && pg != null)
			setDisplayName(pg.getName());
	}

	protected void onPropertyJavaConstant(OmStoreItem jc) {
		m_jcs.add(jc);
	}
	
	public void onAddFile(OmUploadedFile f) {
		if (f != null)
			f.setPropertyValue("ownerOid", getOid());
	}

	public void onLoad() {
		// The root gets a fragment built without content; stored components load theirs through
		// frag().
		if (isRoot())
			m_frag = new OmXmlFrag(this, null);
	}

	public abstract boolean isDir();
	public abstract void collect(List<IInterfaceComponent> list); 
	protected abstract OmXmlFrag frag();
	
	public void importProps(Element elem, IDesc descr, boolean checkRoles) 
		throws B2BException
	{
		Element		props = (Element)
			elem.getElementsByTagName("Properties").item(0);
		
		// Only the first Properties element is read. If it is absent, nothing is imported.
		if(props==null)return;
						
		NodeList 	list = props.getElementsByTagName("Property");
		OmUploadedFileCatalog	cat = (OmUploadedFileCatalog)
			descr.getRepo().getCommonStore().getUploadedFileCatalog();
		
		for (int i=0; i<list.getLength(); i++) {
			Element		prop = (Element)list.item(i);
			String		pname = prop.getAttribute("_id");
			Object		val;
			boolean 	isXptr = false;
			
			String xptr = prop.getAttribute("_xptr");
			// A non-empty _xptr means the value is an uploaded file looked up by GUID in the
			// catalog. Otherwise the plain "value" attribute is used.
			if( xptr != null && xptr.length()>0 ) {
				val = cat.getUploadedFileByGUID(xptr);
				isXptr = true;
			} 
			else 
				val = prop.getAttribute("value");
			
			getFrag().setValue(pname, val);
			// Role creation is attempted only for plain string values, never for file references.
			if( checkRoles && !isXptr )
				maybeCreateRoles(pname, (String)val);
		}
	}
	
	/**
	 * Default does nothing; subclasses may override to react to imported properties.
	 */
	protected void maybeCreateRoles(String key, String value)
	{}
	
	protected Element exportProps(Element rootElem, 
		Map<String, OmPropertyValue> propMap, XDesc descr)	
			throws B2BException
	{
		// An empty map appends no Properties element and returns null.
		if (propMap.size()==0) 
			return null;
		
		Element	propsElem = (Element) 
			rootElem.appendChild(
				getExportRoot(rootElem, "Properties"));
		
		for (OmPropertyValue p : propMap.values()) {
			Element pElem = (Element)
				propsElem.appendChild(getExportRoot(rootElem,"Property"));
			
			pElem.setAttribute( "_id", p.getName() );
			String val = p.toXptr();
			
			// When toXptr gives null, the string value is written. Otherwise the uploaded file is
			// registered with the export target and the reference goes into _xptr.
			if( val==null )	
				pElem.setAttribute( 
					"value", p.getStringValue() );
			else {
				if( p.getValue() instanceof IUploadedFile ){
					IUploadedFile	f=(IUploadedFile)p.getValue();
					descr.getTarget().addExternFile(
						(IUploadedFile)p.getValue());
				}
				pElem.setAttribute( "_xptr", val );
			}
		}
		return propsElem;
	}
	
		/**
		 * Holds the items reported by onPropertyJavaConstant during toStore; it is transient and
		 * emptied after each run.
		 */
		protected transient List m_jcs = new ArrayList();
		protected OmXmlFrag		m_frag;

}
