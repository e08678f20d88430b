/*
 * Models one operation inside an interface directory. It stores the transaction type's name under
 * "txType" and its serialized body under "content", and builds an XML fragment from them on first
 * use; the fragment's child list holds the operation's actions. Action lookups, the sync and
 * bindable flags, the operation type and export all go through frag(), which parses the stored
 * content. preSave renames the fragment to the current path before saving. importActions and exp
 * move actions to and from DOM elements, and role keys add entries to the repository's role
 * catalog.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstraintException;
import com.tibco.ax.fw.cfg.common.IStoreItemList;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.BCDocExDirection;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IActionTypeMeta;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.cfg.pprofiles.IRoleCatalog;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OmOperationInfo extends OmInterfaceComponent implements IOperationInfo {
	public static final String CID = "Info";

	/**
	 * Fragment list whose entries are built as OmActionInfo objects bound to the owning operation.
	 * Each entry definition must be an OmActionType, because of the cast in createFrag.
	 */
	public static class AList extends OmXmlFragList {
		public AList(OmOperationInfo item, OmXmlFrag p, OmXsiTypeListDef def) {
			super(item, p, def);
		}

		@Override
		protected OmXmlFrag createFrag(OmXsiTypeDef def) {
			return new OmActionInfo(((OmOperationInfo) getItem()), this, (OmActionType) def);
		}
	}

	public OmOperationInfo() {
		super(CID);
	}

	/**
	 * setType must run after super, because it reads the parent component's level.
	 */
	public OmOperationInfo(OmInterfaceDir info, OmTransactionType t, String alias) {
		super(info, alias, CID);
		setType(t);
	}

	@Override
	public void rename(String name) {
		// Operations that are not editable cannot be renamed. The error message names the
		// operation by its path id.
		if (!isEditable()) {
			throw new BCConstraintException("Operation " + getOperationId() + " cannot be renamed.");
		}
		super.rename(name);
	}

	/**
	 * Stores only the type's name and places the operation one level below its parent, so a parent
	 * component must be set. The frag() call builds the fragment when none exists yet.
	 */
	public OmOperationInfo setType(OmTransactionType t) {
		setValue("txType", t.getName());
		setLevel(getParentComponent().getLevel() + 1);
		frag();
		return this;
	}

	@Override
	public String getOperationId() {
		// The id is the full item path, while getOperationName returns the bare name.
		return getPath();
	}

	@Override
	public String getOperationName() {
		return getName();
	}

	public void setOperationName(String name) {
		rename(name);
	}
	
	@Override
	public String getOperationType() {
		return getOperationType(false);
	}
	
	/**
	 * If retrieveActualOp is false and the grammar's moniker maps to one of the three listed
	 * products, an asynchronous operation reports "Notify". It reports lowercase "notify" only if
	 * the reflective call returns non-null. If loading or invoking fails, the exception is
	 * swallowed, inbox stays null and the result is "Notify". Synchronous operations, other
	 * products and retrieveActualOp=true all return the fragment's "_type" descriptor.
	 */
	@Override
	public String getOperationType(boolean retrieveActualOp) {
		if (!retrieveActualOp) {
			String pluginName = getGrammar().getName();
			if (BCProductInfo.fromMoniker(pluginName).equals("BC-tibEDI")
					|| BCProductInfo.fromMoniker(pluginName).equals("BC-tibHIPAA")
					|| BCProductInfo.fromMoniker(pluginName).equals("BC-B2BPlugin")) {
				if (!isSync()) {
					Class rtClass = null;
					String inbox = null;
					try {
						Object[] args = new Object[0];
						// The class is loaded through this class's loader, and the method is
						// invoked as a static method (null receiver) with no arguments.
						rtClass = MiscUtil.loadClass("com.tibco.ax.fw.runtime.impl.RuntimeExtension", getClass().getClassLoader());
						inbox = ((String)rtClass.getMethod("getAllOperationListforPX").invoke(null, args));
					} catch (Exception e) {	}
					if (inbox != null) {
						return "Notify".toLowerCase();
					} else {
						return "Notify";
					}
				} else {
					return (String) frag().getDescByName("_type");
				}
			}
		}
		return (String) frag().getDescByName("_type");
	}
	
	@Override
	public ITransactionTypeMeta getTransactionType() {
		return (ITransactionTypeMeta) frag().getType();
	}

	@Override
	public IActionInfo getActionByType(String actionTypeName) {
		// Linear scan in the map's iteration order, returning the first action whose type name
		// matches, or null if none does. ObjectUtils.equals treats two nulls as equal, so a null
		// argument matches an action whose type name is null.
		Iterator it = frag().getList().getFrags().values().iterator();
		while (it.hasNext()) {
			OmActionInfo i = (OmActionInfo) it.next();
			if (ObjectUtils.equals(i.getActionType().getName(), actionTypeName))
				return i;
		}
		return null;
	}

	@Override
	public IActionInfo getActionByCode(String actionCode) {
		// Direct lookup in the fragment's child map by the given key, with no scan; returns null
		// if the key is absent.
		return (IActionInfo) frag().getList().getFrags().get(actionCode);
	}

	@Override
	public Map getActions() {
		// Callers get a read-only view; subclasses use getActionsForEdit for the live map.
		return UnmodifiableMap.decorate(frag().getList().getFrags());
	}

	protected Map getActionsForEdit() {
		return frag().getList().getFrags();
	}

	@Override
	public IActionInfo getRequestAction() {
		// The request action is the first action whose direction is INIT2RESP; the response action
		// is the first one with RESP2INIT.
		return getFirstActionOfGivenDirection(BCDocExDirection.INIT2RESP);
	}

	@Override
	public IActionInfo getResponseAction() {
		return getFirstActionOfGivenDirection(BCDocExDirection.RESP2INIT);
	}

	@Override
	public boolean isSync() {
		// Read from the fragment's type definition, not from the stored values. A missing
		// descriptor gives false here and true for isBindable.
		OmXsiTypeDef d = (OmXsiTypeDef)((OmXmlFrag) frag()).getType();
		return MiscUtil.getAsBoolean((String)d.getDescByName("isSync"), false);
	}

	@Override
	public boolean isBindable() {
		OmXsiTypeDef d = (OmXsiTypeDef)((OmXmlFrag) frag()).getType();
		return MiscUtil.getAsBoolean((String)d.getDescByName("isBindable"), true);
	}

	@Override
	public void onCreate() {
		// Inherit the grammar from the parent directory if none is set
		OmInterfaceDir dir = (OmInterfaceDir) getParent();
		// The grammar is copied from the parent only when none is set. The parent must be an
		// OmInterfaceDir or the cast fails.
		OmProtocolGrammar g = (OmProtocolGrammar) getGrammar();
		if (g == null) {
			setGrammar(dir.getGrammar());
		}
	}
	/**
	 * Re-synchronizes the fragment's name with the model path before saving.
	 * Nothing is saved while the fragment has not been created.
	 */
	@Override
	public void preSave(SOStore con) {
		if (m_frag != null) {
			m_frag.setName(getPath());
			super.preSave(con);
		}
	}
	
	/**
	 * Makes sure the fragment is initialized.
	 */
	@Override
	protected void postSubsume(MDynaObj other) {
		frag();
	}
	/**
	 * Returns the first action info for the given exchange direction.
	 */
	private OmActionInfo getFirstActionOfGivenDirection(BCDocExDirection dir) {
		// Directions are compared by identity, and the first match in map iteration order wins;
		// null if no action has that direction.
		Iterator it = frag().getList().getFrags().values().iterator();
		while (it.hasNext()) {
			OmActionInfo i = (OmActionInfo) it.next();
			IActionTypeMeta m = i.getActionType();
			if (m.getDirection() == dir) {
				return i;
			}
		}
		return null;
	}

	@Override
	public void collect(List<IInterfaceComponent> list) {
		// An operation is a leaf, so collect adds only itself and isDir reports false.
		list.add(this);
	}

	@Override
	public boolean isDir() {
		return false;
	}

	@Override
	protected OmXmlFrag frag() {
		// Fast path without locking; the check is repeated inside the lock so that concurrent
		// first calls build only one fragment.
		if (m_frag != null)
			return m_frag;
		synchronized (this) {
			if (m_frag == null) {
				// The stored type name must resolve in the grammar's transaction types, otherwise
				// the cast or the later fragment construction gets null.
				OmTransactionType t = (OmTransactionType) getGrammar().getTransactionTypesMeta().getTransactionByName(getValueAsString("txType"));
				InputStream s = getValueAsStream("content");
				OmXmlFrag x = createFrag(t);
				// With no stored content, the fragment starts unparsed, holding only what its type
				// provides.
				if (s != null) {
					x.parse(s);
				}
				x.setName(getPath());
				// Assigned only after parsing and naming succeed, so if parse throws, m_frag stays
				// null and the next call tries again.
				m_frag = x;
			}
		}
		return m_frag;
	}

	private OmXmlFrag createFrag(OmTransactionType type) {
		// Root fragment with no parent fragment; it overrides list creation so that its children
		// become action infos.
		return new OmXmlFrag(this, null, type) {
			@Override
			protected OmXmlFragList createFragList(OmXsiTypeListDef def) {
				return new AList(((OmOperationInfo) getItem()), this, def);
			}

		};
	}
	
	/**
	 * Returns the default internal user.
	 * 
	 * @param repo
	 *            repository instance.
	 * @return default internal user
	 */
	public static String getDefaultInternalUser(IRepository repo) {
		// Ignores repo and always returns "None", the same value as the first entry of
		// getAllInternalUsers.
		return "None";
	}

	/**
	 * Returns "None" followed by the display names of all internal users.
	 * 
	 * @param repo
	 *            repository instance.
	 * @return object array of internal users.
	 */
	public static Object[] getAllInternalUsers(IRepository repo) {
		IUACStore uacstore = repo.getUACStore();
		IStoreItemList storeLst = uacstore.getInternalUserList("*");
		Iterator itr = storeLst.iterator();
		// One extra slot for the leading "None". With three internal users the array has length 4:
		// "None" followed by their three display names.
		Object[] arr = new Object[storeLst.size() + 1];
		arr[0] = "None";
		int i = 1;
		while (itr.hasNext()) {
			arr[i++] = ((IUser) itr.next()).getDisplayName();
		}
		return arr;
	}
	
	@Override
	protected void maybeCreateRoles(String key, String value) {
		String toRole = null, fromRole = null, toSvc = null, fromSvc = null;
		if ( "fromService".equals(key)  ) {
			fromSvc =  value;
		}
		if ( "toService".equals(key)  ) {
			toSvc =  value;
		}
		if ( "fromRole".equals(key)  ) {
			fromRole =  value;
		}
		if ( "toRole".equals(key)  ) {
			toRole = value;
		}
		if ( fromRole != null ) { 
			this.maybeAddOneRole(fromRole, fromSvc);
		}
		if ( toRole != null ) { 
			this.maybeAddOneRole(toRole, toSvc);
		}
	}
	
	/**
	 * Blank names and roles already in the catalog are skipped. A new role gets a service only
	 * when svc is non-empty. Any exception, including one from reaching the catalog, is swallowed
	 * and the caller sees no error.
	 */
	private void maybeAddOneRole(String role, String svc) {
		try {
			IRoleCatalog cat = this.getItemStore().getRepository().getPProfileStore().getRoleCatalog();
			if ( role !=null ) { 
				String v = MiscUtil.nullToBlank(role);
				if ( ! ("".equals(v)) && cat.getRoleByName(v) == null ) {
					IRole r =cat.addRole(v);
					if ( svc != null ) {
						v = MiscUtil.nullToBlank(svc);
						if ( StringUtils.isNotEmpty(v) ) {
							r.setService(v);
						}
					}
				}
			}
		} catch ( Exception ignore) { }	
	}

	/**
	 * Returns quietly when there is no "Actions" element. Each Action's "_type" must match an
	 * existing action of this operation, because the result is used without a null check; that
	 * action then takes the element's id as its code, along with its description and properties.
	 */
	public void importActions(Element elem, IDesc descr) throws B2BException {
		OmUploadedFileCatalog cat = (OmUploadedFileCatalog) getItemStore().getRepository().getCommonStore().getUploadedFileCatalog();
		Element props = (Element) elem.getElementsByTagName("Actions").item(0);
		if (props == null) {
			return;
		}
		NodeList list = props.getElementsByTagName("Action");
		for (int i = 0; i < list.getLength(); i++) {
			Element act = (Element) list.item(i);
			String id = act.getAttribute("_id");
			String type = act.getAttribute("_type");
			String desc = act.getAttribute("description");
			OmActionInfo ai = (OmActionInfo) getActionByType(type);
			ai.renameActionCode(id);
			ai.setDescription(desc);
			Element actProps = (Element) act.getElementsByTagName("Properties").item(0);
			if (actProps != null) {
				NodeList actpropList = actProps.getElementsByTagName("Property");
				for (int j = 0; j < actpropList.getLength(); j++) {
					Element actPropElem = (Element) actpropList.item(j);
					String xptr = actPropElem.getAttribute("_xptr");
					Object val;
					// DOM getAttribute returns an empty string for a missing attribute, so the
					// length test decides. A non-empty "_xptr" is resolved to an uploaded file by
					// GUID, otherwise the "value" string is used.
					if (xptr != null && xptr.length() > 0) {
						val = cat.getUploadedFileByGUID(xptr);
					} else {
						val = actPropElem.getAttribute("value");
					}
					ai.setValue(actPropElem.getAttribute("_id"), val);
				}
			}
		}
	}

	@Override
	public Element exp(Element element, XDesc descr) throws B2BException {
		// Writes a "Txn" element with the path, the fragment's type name, the description, the
		// editable flag and the fragment values, then one "Action" child per action under
		// "Actions". The result is appended to element only when element is non-null, and is
		// returned either way.
		Element rootElem = getExportRoot(element, "Txn");
		rootElem.setAttribute("_id", getPath());
		rootElem.setAttribute("_type", getFrag().getTypeName());
		rootElem.setAttribute("description", getDescription());
		rootElem.setAttribute("_editable", isEditable() ? "true" : "false");
		exportProps(rootElem, getFrag().getValues(), descr);
		Element actsElem = (Element) rootElem.appendChild(getExportRoot(rootElem, "Actions"));
		Iterator<OmActionInfo> it = getActions().values().iterator();
		while (it.hasNext()) {
			OmActionInfo act = it.next();
			Element actElem = (Element) actsElem.appendChild(getExportRoot(rootElem, "Action"));
			actElem.setAttribute("_id", act.getName());
			actElem.setAttribute("_type", act.getTypeName());
			actElem.setAttribute("actionType", act.getActionType().getName());
			actElem.setAttribute("description", act.getDescription());
			exportProps(actElem, act.getValues(), descr);
		}
		if (element != null) {
			element.appendChild(rootElem);
		}
		return rootElem;
	}
}
