/*
 * Implements directory nodes of the interface tree. The root (level -1) keeps its children as
 * interface branches in the repository's operation store, keyed by grammar name. A non-leaf
 * directory holds child directories in the "ics" relation, while a leaf (level equal to the last
 * node-type index) holds operations in that same relation. The XML fragment is parsed lazily from
 * the stored "content" bytes. preSave renames the fragment after the directory's path before
 * serializing, and collect flattens the subtree depth-first.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstraintException;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.INodeTypesGroupMeta;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class OmInterfaceDir extends OmInterfaceComponent implements IInterfaceDir {
	public static final String CID				= "Dir";

	public OmInterfaceDir() {
		super(CID);
	}

	public OmInterfaceDir(OmProtocolGrammar g) {
		super(g);
		setValue("clazz", CID);
	}

	/**
	 * The int argument only selects this overload. In addition to the normal child setup, it sets
	 * assocID to "ics".
	 */
	public OmInterfaceDir(OmInterfaceDir parentDir, String alias, int dummy) {
		this(parentDir, alias);
		setValue("assocID", "ics");
	}
	
	public OmInterfaceDir(OmInterfaceDir parent, String alias) {
		super(parent, alias, CID);
	}
	
	public void rename(String newName) {
		// A directory marked non-editable refuses renaming with a constraint exception.
		if (!isEditable())
			throw new BCConstraintException(
				"Interface directory " + getName() + " cannot be renamed");
		super.rename(newName);
	}
	
	public Map getDirs() {
		// Root directories come from the operation store. A leaf has no subdirectories because its
		// "ics" relation holds operations instead.
		return isRoot() ? 
			getBranches() :
			isLeaf() ? MiscUtil.nullEmptyMap() : rel(R_ICS).getItems();
	}

	public IInterfaceDir getDirByName(String alias) {
		return isRoot() ? getBranch(alias) :
			isLeaf() ? null : (IInterfaceDir)geti(R_ICS , alias);
	}

	public IInterfaceDir addDir(String alias) {
		// Leaves cannot hold directories. The size check also rejects levels past the grammar's
		// depth: with 3 node types, child levels 0 to 2 are valid and n = 3 throws.
		leaveNOk();

		INodeTypesGroupMeta m = getGrammar().getNodeTypesMeta();
		int sz = m.getSize(), n = getLevel()+1;
		if (n >= sz)
			throw new BCObjectModelException(
				"inconsistency in grammar, failed to create a dir-component");
		return isRoot() ? 
			addBranch(alias) : 
			(IInterfaceDir)rel(R_ICS).addItem(alias, OmInterfaceDir.CID);
	}

	public void removeDirByName(String n) {
		if (isRoot())
			getItemStore().getRepository().getOperationStore().removeInterfaceBranch(getBranch(n));
		else if (!isLeaf())	
			deli(R_ICS, n);
	}

	public void onCreate() {
		// Relies on a parent component. A missing grammar is taken from the parent, the level
		// becomes the parent's plus one, and the new fragment uses that level's node type and the
		// directory's name.
		OmInterfaceComponent c = (OmInterfaceComponent)getParentComponent();
		IProtocolGrammar g = getGrammar();
		if (g == null)
			setGrammar(g = c.getGrammar());
		INodeTypesGroupMeta m = g.getNodeTypesMeta();
		int level = c.getLevel()+1;
		OmNodeType n = (OmNodeType)m.getNodeTypeByLevel(level);
		setLevel(level);
		m_frag = new OmXmlFrag(this, null, n);
		m_frag.setName(getName());		
	}

	////////////
	// Children
	//
	public boolean isLeaf() {
		// A leaf is at the last level; with 3 node types, level 2 is the leaf level.
		int sz = getGrammar().getNodeTypesMeta().getSize();
		return getLevel() == sz-1;
	}
	
	public Map getOperations() {
		return isLeaf() ? rel(R_ICS).getItems() : MiscUtil.nullEmptyMap();
	}

	public IOperationInfo addOperation(ITransactionTypeMeta t, String alias) {
		OmOperationInfo i = null;
		// Non-leaf directories add nothing and return null. The alias doubles as the operation
		// name.
		if (isLeaf()) {
			i = (OmOperationInfo)rel(R_ICS).addItem(
				alias, "Info"
			);
			i.setType((OmTransactionType)t);
			i.setOperationName(alias);
		}
		
		return i;
	}

	public IOperationInfo addOperation(ITransactionTypeMeta t) {
		OmOperationInfo i = null;
		if (isLeaf()) {
			// The operation is added under an empty alias, and no operation name is set.
			i = (OmOperationInfo)rel(R_ICS).addItem("","Info");
			i.setType((OmTransactionType)t);
		}
		
		return i;
	}

	public IOperationInfo getOperationByName(String alias) {
		return isLeaf() ? 
			(IOperationInfo)geti(R_ICS, alias) : null;
	}

	public void removeOperationByName(String alias) {
		if (isLeaf())
			deli(R_ICS, alias);
	}

	public void clone(OmXmlFrag src) {
		frag().clone(src);
	}

	////////////
	// StoreItem
	//
	public void preSave(SOStore con) {
		// If the fragment was never loaded, nothing is re-serialized and the stored content stays
		// as it was.
		if (m_frag != null) {
			// name the fragment after the current path
			m_frag.setName(getPath());
			super.preSave(con); 
		}
	}

	protected void postSubsume(MDynaObj other) {
		// Re-runs onLoad so a root regains its contentless fragment after subsuming another
		// object.
		onLoad();
	}
		
	/////////////
	// Accessor
	//
	private void leaveOk() {
		if (!isLeaf())
			throw new BCObjectModelException(
				"Dir component not leave node");
	}

	private void leaveNOk() {
		if (isLeaf())
			throw new BCObjectModelException(
				"Dir component not leave node");
	}

	private Map getBranches() {
		IOperationStore os = getItemStore().getRepository().getOperationStore();
		IProtocolGrammar pg = getGrammar();
		// Without a grammar, an empty name is used as the branch key.
		String pn = pg == null ? "" : pg.getName();

		return os.getInterfaceBranches(pn);
	}

	private IInterfaceDir addBranch(String alias) {
		IOperationStore os = getItemStore().getRepository().getOperationStore();
		IProtocolGrammar pg = getGrammar();
		String pn = pg == null ? "" : pg.getName();

		// A blank alias yields null instead of creating a branch.
		return StringUtils.isBlank(alias) ? null : os.addInterfaceBranch(pn, alias);
	}

	private IInterfaceDir getBranch(String alias) {
		IOperationStore os = getItemStore().getRepository().getOperationStore();
		IProtocolGrammar pg = getGrammar();
		String pn = pg == null ? "" : pg.getName();

		return StringUtils.isBlank(alias) ? null : os.getInterfaceBranch(pn, alias);
	}
		
		public void collect(List<IInterfaceComponent> v) {
			// Pre-order traversal: the directory itself comes before its subdirectories, then its
			// operations if it is a leaf. The root is never added.
			if (!isRoot()) v.add(this);

			// collect dirs
			Collection coll = getDirs().values();
			for(Iterator i = coll.iterator(); i.hasNext(); )
				((OmInterfaceDir)i.next()).collect(v);

			if (isLeaf()) {
				// collect operations
				coll = getOperations().values();
				for(Iterator i = coll.iterator(); i.hasNext(); )
					((OmOperationInfo)i.next()).collect(v);
			}
		}

		public boolean isDir() {	return true;		}
		
		/******************************************
		 * lazy loader for XML content
		 */
		protected OmXmlFrag frag() {
			// The fast path skips locking once loaded. The root never loads here and keeps
			// whatever onLoad set.
			if (m_frag != null)
				return m_frag;
			
			synchronized (this) {
				if (m_frag == null && !isRoot()) {
					// The fragment is typed by the node type of this level and filled from stored
					// content when present. It is assigned only after parsing, so other threads
					// never see it half-built.
					OmXmlFrag x = new OmXmlFrag(
						this, null, (OmXsiTypeDef)getNodeType());
					InputStream s = getValueAsStream("content");
					if (s != null)
						x.parse(s);

					m_frag = x;
				}
			}
			return m_frag;
		}

		public Element exp( Element element,XDesc descr) throws B2BException {
			// The element carries path, type name, description and editable flag, followed by the
			// fragment's properties. It is appended to the given element only when that element is
			// non-null.
			Element rootElem = getExportRoot(element,CID);
			rootElem.setAttribute( "_id", getPath() );
			rootElem.setAttribute( "_type", getFrag().getTypeName());
			rootElem.setAttribute( "description", getDescription());
			rootElem.setAttribute(
				"_editable", isEditable()?"true":"false");
			exportProps(rootElem, getFrag().getValues(),descr);
			if (element!=null) element.appendChild(rootElem);
			return rootElem;
		}
}
