package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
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
import com.tibco.ax.fw.util.cfgix.Target;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base class for the interface components of a protocol grammar.
 */
public abstract class OmInterfaceComponent extends OmContextItem implements
		BCConstants, IInterfaceComponent {
	/**
	 * No-argument form used when an item is loaded from the store; the moniker selects the stored
	 * type.
	 */
	protected OmInterfaceComponent() {
		super(getGlobalMoniker());
	}

	/** Constructor */
	protected OmInterfaceComponent(String cid) {
		this();
		setValue("clazz", cid);
	}

	/** Creates the root component of the given grammar. */
	protected OmInterfaceComponent(OmProtocolGrammar g) {
		// The alias "/" and the level set next are the exact keys findRoot queries, so both must
		// stay in step.
		super(g, getGlobalMoniker(), "/");
		// The level must be set before setGrammar, which reads isRoot to decide whether to copy
		// the grammar name into the display name.
		setLevel(ROOT_LEVEL);
		setGrammar(g);
	}

	protected OmInterfaceComponent(OmInterfaceComponent parent, String alias,
			String cid) {
		this(parent, alias);
		setValue("clazz", cid);
	}

	/** Creates a child component one level below the given parent. */
	private OmInterfaceComponent(OmInterfaceComponent parent, String alias) {
		super(parent, getGlobalMoniker(), alias);
		// Levels count down from the root: root is -1, its children 0, grandchildren 1. The level
		// is set before setGrammar, so isRoot is already false there.
		setValue(LEVEL, new Integer(parent.getLevel() + 1));
		// Every child shares its parent's grammar, so a whole tree points at one grammar.
		setGrammar(parent.getGrammar());
	}

	public void setDescription(String desc) {
		super.setDescription(desc);
		frag();
	}

	public void resetComponents() {
		rel(R_ICS).resetItems();
		if (!isRoot()) {
			// Only non-root components lose their owner; the root keeps its link.
			m_owner = null;
		}
	}

	/**
	 * Denotes whether this interface component is <em>editable</em> or not.
	 * 
	 * @return <b>false</b> only if the value of the
	 *         {@link #EDITABLE} property is <b>false</b>.
	 * @see #EDITABLE
	 */
	public boolean isEditable() {
		// A missing value or anything other than the exact string "false" counts as editable.
		return !"false".equals(getValueAsString(EDITABLE));
	}

	/**
	 * Sets the <em>editable</em> flag.
	 */
	public void setEditable(boolean b) {
		setValue(EDITABLE, b ? "true" : "false");
	}

	public void rename(String newName) {
		super.rename(newName);
		// The fragment is renamed too, so the name written by toStore/toXml matches the component.
		frag().setName(newName);
	}

	/**
	 * Returns <em>true</em> if this interface component plays the role of the
	 * root component for the enclosing protocol grammar; otherwise,
	 * <em>false</em>.
	 */
	public boolean isRoot() {
		// Any negative level counts as root. Children are always parent level + 1, so below a root
		// at -1 they are never negative.
		return getLevel() < 0;
	}

	public IProtocolGrammar getGrammar() {
		return (IProtocolGrammar) geti(R_GM);
	}

	/**
	 * Gives access to the "raw" map of properties. <b>WARNING: This method
	 * should by no means be called by applications</b> .
	 */
	public Map getProperties() {
		return frag().getValues();
	}

	public Map getOverriableProperties() {
		Map ret = MiscUtil.newListMap();
		for (Iterator it = getProperties().values().iterator(); it.hasNext();) {
			OmPropertyValue pv = (OmPropertyValue) it.next();

			if (pv.isOverridable()) {
				ret.put(pv.getName(), pv);
			}
		}
		// Callers cannot add or remove entries, but the property value objects are the same ones
		// held by the fragment.
		return UnmodifiableMap.decorate(ret);
	}

	/**
	 * Returns the array of interface components which are the ancestors of the
	 * containing interface component. The container interface component is
	 * implicitly included in the list as the last entry. The size of the array
	 * equals the (property) <b>level</b> of the receiving interface component
	 * (as specified in the <b>ngix:level</b> property of the interface
	 * component).
	 * 
	 * @return array of interface components, starting below the root level
	 */
	public IInterfaceComponent[] getParentInterfaceComponents() {
		ArrayList lst = new ArrayList();
		OmInterfaceComponent itc = this;
		Object obj;

		// The walk stops at null, which getParentComponent returns for the root. Inserting at
		// index 0 keeps the list ordered root first.
		while ((obj = itc.getParentComponent()) instanceof OmInterfaceComponent) {
			lst.add(0, obj);
			itc = (OmInterfaceComponent) obj;
		}
		if (lst.size() > 0) {
			// This drops the root, so root > A > B > this gives [A, B]. A child of the root, or
			// the root itself, gives an empty array.
			lst.remove(0);
		}
		return (IInterfaceComponent[]) (OmInterfaceComponent[]) lst.toArray(new OmInterfaceComponent[0]);
	}

	/**
	 * Returns the interface component tree path of the receiving interface
	 * component where the root node of the tree (not responding to an actual
	 * interface component) is omitted. In case of the root node, it returns the
	 * name of the grammar. In all other cases it returns a '/' separated String
	 * of member names starting at the second level.
	 * 
	 * @return path name
	 */
	public String getPath() {
		IInterfaceComponent[] comps = getParentInterfaceComponents();
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < comps.length; i++) {
			IInterfaceComponent itc = comps[i];

			// Any entry at ROOT_LEVEL is skipped as well, so for root > A > B > C the path of C is
			// "A/B/C".
			if (itc.getLevel() != ROOT_LEVEL) {
				if (buf.length() > 0) {
					buf.append("/");
				}
				buf.append(itc.getName());
			}
		}
		if (buf.length() > 0) {
			buf.append("/");
		}
		// With no ancestors below the root, the path is just this component's name.
		return buf.append(getName()).toString();
	}

	/**
	 * Creates the root interface component for a given protocol grammar.
	 * 
	 * @param pg
	 *            protocol grammar
	 * @param fmt
	 *            format string, e.g. <b>ngix</b>
	 * @param con
	 *            store connection for the enclosing layer of the grammar
	 * @see IProtocolGrammar
	 */
	public static void createRoot(OmProtocolGrammar pg, String fmt, SOStore con) {
		OmInterfaceDir root = new OmInterfaceDir(pg);
		con.save(root);
	}

	/**
	 * Returns the <em>nesting level</em> of this interface component. Notice
	 * that in this context, the hierarchical level is <u>not</u> (!) an
	 * <em>absolute</em> indicator but rather refers to the level of the bus
	 * protocol (message) this interface component is part of.
	 * 
	 * @return nesting level
	 */
	public int getLevel() {
		return getValueAsInt(LEVEL);
	}

	/** Sets nesting level of this interface component. */
	public void setLevel(int level) {
		setValue(LEVEL, new Integer(level));
	}

	/**
	 * Gets parent component of the receiving interface component. This method
	 * is <em>owner</em>-agnostic, i.e. if the receiving interface component is
	 * the <em>root</em> of the currently enclosing protocol grammar, then
	 * calling this method will return <b>null</b> .
	 * 
	 * @return parent interface component or null if the receiving component is
	 *         the root node for the container protocol grammar
	 */
	public IInterfaceComponent getParentComponent() {
		// The root returns null even though it has a store parent; that null is what ends the
		// ancestor walk.
		return isRoot() ? null : (IInterfaceComponent) getParent();
	}

	/**
	 * Returns an object by which the receiver's node type can be queried. It is
	 * the node type for which its (encapsulating) grammar prescribes the 'gating'
	 * rules.
	 */
	public INodeTypeMeta getNodeType() {
		// The node type is chosen by level, so changing the level changes the gating rules that
		// apply.
		return getGrammar().getNodeTypesMeta().getNodeTypeByLevel(getLevel());
	}

	protected abstract OmXmlFrag frag();

	public void preSave(SOStore con) {
		// Content is rebuilt from the fragment right before each save, so the stored bytes follow
		// the latest edits.
		setValue("content", StringUtil.stringToBytes(toStore()));
	}

	public byte[] getContent() {
		return getValueAsBytes("content");
	}

	public void setProperties(Map src) {
		frag().setValues(src);
	}

	/** Persistification */
	public String toStore() {
		// When no fragment is loaded, an empty string is returned and frOid/trOid are left
		// untouched.
		String result = "";

		// Reset the list of "extracted" Java property constants
		if (m_jcs != null) {
			m_jcs.clear();
		} else {
			m_jcs = new ArrayList();
		}
		try {
			if (m_frag != null) {
				m_frag.addDesc("description", getDescription());
				// Items passed to onPropertyJavaConstant between the reset above and the size
				// check below decide frOid/trOid.
				result = OmUtil.wrapBCPreamble(m_frag.toStore());

				// Exactly two items are needed: the first gives frOid and the second trOid. Any
				// other count, such as 0, 1 or 3, clears both.
				if (m_jcs.size() == 2) {
					setValue(P_FROID, ((OmStoreItem) m_jcs.get(0)).getOid());
					setValue(P_TROID, ((OmStoreItem) m_jcs.get(1)).getOid());
				} else {
					setValue(P_FROID, null);
					setValue(P_TROID, null);
				}
			}
		} finally {
			// Cleared even when serialization throws, so collected items never carry over into the
			// next call.
			m_jcs.clear();
		}
		return result;
	}

	public String toXml() {
		// Called for its side effect, since the lines below use the field m_frag directly.
		frag();
		m_frag.addDesc("description", getDescription());
		m_frag.addDesc("_editable", new Boolean(isEditable()));
		return m_frag.toXml();
	}

	public OmXmlFrag getFrag() {
		return frag();
	}

	public Map scanForUploadedFiles() {
		frag();
		// The root never reports uploaded files.
		return isRoot() ? (Map) MiscUtil.nullEmptyMap() : m_frag
				.getUploadedFiles();
	}

	private void addNestReferenceFile(IUploadedFile upfile, Target tar)
			throws B2BException {
		byte[] con = upfile.getContent();
		String conStr = new String(con);
		String prefix = "schemaLocation=\"tibcobc://UploadedFile?";
		IUploadedFileCatalog fileCata = this.getItemStore().getRepository()
				.getCommonStore().getUploadedFileCatalog();
		// Each reference is the prefix (39 characters) followed by a 36-character id. After a
		// match at 100 the id spans 139–175, and the next search starts at 175.
		for (int begin = conStr.indexOf(prefix); begin != -1; begin = conStr
				.indexOf(prefix, begin + 36)) {
			begin += prefix.length();
			// Ids are looked up as "UploadedFile?" plus the id. Ids with no catalog entry are
			// skipped.
			String fileName = "UploadedFile?" + conStr.substring(begin, begin + 36);
			IUploadedFile nestFile = fileCata.getUploadedFileByOid(fileName);
			if (nestFile != null) {
				tar.addExternFile(nestFile);
			}
		}
	}

	protected void setGrammar(IProtocolGrammar pg) {
		seti(R_GM, pg);
		// Only a new root with a grammar takes the grammar's name as its display name.
		if (isRoot() && isNew() && pg != null) {
			setDisplayName(pg.getName());
		}
	}

	/**
	 * Hook called by importProps for plain string properties when checkRoles is set.
	 */
	protected void maybeCreateRoles(String key, String value) {
		// Do nothing by default
	}

	protected void onPropertyJavaConstant(OmStoreItem jc) {
		m_jcs.add(jc);
	}

	public void onAddFile(OmUploadedFile f) {
		if (f != null) {
			f.setPropertyValue("ownerOid", this.getOid());
		}
	}

	public void onLoad() {
		if (isRoot()) {
			// Only the root gets a fresh fragment on load. Other components obtain theirs through
			// frag().
			m_frag = new OmXmlFrag(this, null);
		}
	}

	public abstract void collect(List<IInterfaceComponent> components);

	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------

	public static final String MONIKER = "InterfaceComponent";

	public static final int ROOT_LEVEL = -1;

	// ------------------------------------------------------------------------
	// Class methods
	// ------------------------------------------------------------------------

	/**
	 * Convenience method to navigate to the gloabally unique root component for
	 * a given grammar
	 */
	public static OmInterfaceComponent findRoot(OmProtocolGrammar parent) {
		return findByName(parent, "/", ROOT_LEVEL);
	}

	public static OmInterfaceComponent findByName(OmStoreItem parent,
			String alias, int level) {
		MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(
				getGlobalMoniker());
		MDynaObj si = null;

		// A null parent or an empty alias returns null without querying.
		if (parent != null && !StringUtils.isEmpty(alias)) {
			MProperty ownerOidProp = ud.getPropertyByName("ownerOid");
			MProperty levelProp = ud.getPropertyByName(LEVEL);
			MProperty nidProp = ud.getPropertyByName("nid");
			SOStore s = OmUtil.sos(parent.ss());
			QSelect qry = s.createQuery();
			QSelector sel = qry.and();

			// Owner, level and nid must all match, so equal aliases at different levels under one
			// owner stay distinct.
			sel.add(ownerOidProp, parent.getOidAsString());
			sel.add(levelProp, new Integer(level));
			sel.add(nidProp, alias);
			si = s.findObjectBy(ud, qry);
		}
		return (OmInterfaceComponent) si;
	}

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	// ------------------------------------------------------------------------
	// Fields
	// ------------------------------------------------------------------------

	public static final String LEVEL = "level";

	public static final String EDITABLE = "editable";

	public static final String TXTYPE = "txType";

	public static final String P_FROID = "frOid";

	public static final String P_TROID = "trOid";

	public static final String R_ICS = "ics"; // relation to children

	public static final String R_GM = "grmr"; // relation to grammar

	public static final String R_FR = "fr";

	public static final String R_TR = "tr";

	protected transient List m_jcs = new ArrayList();

	protected OmXmlFrag m_frag;

	@Override
	protected String getMoniker() {
		return MONIKER;
	}

	public static String UTF8ENCODE = "UTF-8";

	public abstract boolean isDir();

	private void replaceExternalFileName(IUploadedFile uploadedFile,
			HashMap<String, String> nameMaps) {
		byte[] con = uploadedFile.getContent();
		try {
			// Every old name is replaced everywhere, in HashMap order. If a new name contains
			// another old name, the result depends on that order.
			String conStr = new String(con, UTF8ENCODE);
			Iterator<String> nameMapKeys = nameMaps.keySet().iterator();
			while (nameMapKeys.hasNext()) {
				String oldName = nameMapKeys.next();
				String newName = nameMaps.get(oldName);
				if (conStr.indexOf(oldName) != -1) {
					conStr = conStr.replace(oldName, newName);
				}
			}
			byte[] newContext = conStr.getBytes(Charset.forName(UTF8ENCODE));
			// The content is written back even when no name matched.
			uploadedFile.setContent(newContext);

		} catch (UnsupportedEncodingException usee) {
			System.out.println(usee.getMessage());
		}
	}

	public void importProps(Element elem, IDesc descr,
			boolean checkRoles) throws B2BException {
		// getElementsByTagName searches all descendants, not just direct children. Only the first
		// Properties found is used, and every Property below it is read.
		Element props = (Element) elem.getElementsByTagName("Properties").item(
				0);

		if (props == null) {
			return;
		}
		NodeList list = props.getElementsByTagName("Property");

		OmUploadedFileCatalog cat = (OmUploadedFileCatalog) descr.getRepo()
				.getCommonStore().getUploadedFileCatalog();

		for (int i = 0; i < list.getLength(); i++) {
			Element prop = (Element) list.item(i);

			String pname = prop.getAttribute("_id");
			Object val;
			boolean isXptr = false;
			String xptr = prop.getAttribute("_xptr");
			// DOM getAttribute returns "" for a missing attribute, so the length test decides. An
			// unknown GUID stores null as the value.
			if (xptr != null && xptr.length() > 0) {
				val = cat.getUploadedFileByGUID(xptr);
				isXptr = true;
			} else {
				val = prop.getAttribute("value");
			}
			getFrag().setValue(pname, val);

			// Only plain string values reach maybeCreateRoles, which keeps the String cast valid.
			if (checkRoles && !isXptr) {
				maybeCreateRoles(pname, (String) val);
			}
		}
	}

	public void importProps(Element elem, IDesc descr,
			boolean checkRoles, HashMap<String, String> fnames)
			throws B2BException {
		Element props = (Element) elem.getElementsByTagName("Properties").item(
				0);

		if (props == null) {
			return;
		}
		NodeList list = props.getElementsByTagName("Property");

		OmUploadedFileCatalog cat = (OmUploadedFileCatalog) descr.getRepo()
				.getCommonStore().getUploadedFileCatalog();

		for (int i = 0; i < list.getLength(); i++) {
			Element prop = (Element) list.item(i);

			String pname = prop.getAttribute("_id");
			Object val;
			boolean isXptr = false;
			String xptr = prop.getAttribute("_xptr");
			if (xptr != null && xptr.length() > 0) {
				val = cat.getUploadedFileByGUID(xptr);
				isXptr = true;
				// The shared uploaded file's content is rewritten in place before it is stored as
				// the value.
				if (val != null && fnames.size() > 0) {
					replaceExternalFileName((IUploadedFile) val, fnames);
				}
			} else {
				val = prop.getAttribute("value");
			}
			getFrag().setValue(pname, val);

			if (checkRoles && !isXptr) {
				maybeCreateRoles(pname, (String) val);
			}
		}
	}

	protected Element exportProps(Element rootElem, Map<String, OmPropertyValue> propMap,
			XDesc descr) throws B2BException {
		// An empty map writes nothing and returns null, so callers must handle null.
		if (propMap.size() == 0) {
			return null;
		}
		Element propsElem = (Element) rootElem.appendChild(getExportRoot(
				rootElem, "Properties"));
		for (OmPropertyValue p : propMap.values()) {
			Element pElem = (Element) propsElem.appendChild(getExportRoot(
					rootElem, "Property"));
			pElem.setAttribute("_id", p.getName());

			// A non-null xptr marks a file reference; null means a plain value written as "value".
			String val = p.toXptr();

			if (val == null) {
				pElem.setAttribute("value", p.getStringValue());
			} else {
				// Only IUploadedFile values add themselves and their nested schema references to
				// the export target, but _xptr is written in every case.
				if (p.getValue() instanceof IUploadedFile) {
					IUploadedFile f = (IUploadedFile) p.getValue();
					descr.getTarget().addExternFile(
							(IUploadedFile) p.getValue());
					// to get nest file
					this.addNestReferenceFile(f, descr.getTarget());
				}				
				pElem.setAttribute("_xptr", val);
			}
		}
		return propsElem;
	}
}
