/*
 * Groups the action types that belong to one transaction type in a protocol grammar. During
 * parsing, each definition is built as an OmActionType tied to the grammar mGrmr. Lookups go
 * through the getXsis map keyed by name.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IActionTypeMeta;
import com.tibco.ax.fw.cfg.opns.IActionTypesGroupMeta;
import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmActionTypes extends OmXsiPGTypeListDef implements IActionTypesGroupMeta {

	/**
	 * Set only by the parsing constructor, so getParent returns null for a group built from a
	 * grammar alone.
	 */
	private OmTransactionType m_owner;

	public OmActionTypes(OmProtocolGrammar g, OmTransactionType backHandler, Map atts) {
		super(g, backHandler, atts);
		m_owner = backHandler;
	}

	public OmActionTypes(OmProtocolGrammar g) {
		super(g);
	}

	protected OmActionType addActionFromXml(OmActionTypes p, Map atts) {
		return new OmActionType(mGrmr, p, atts);
	}

	public ITransactionTypeMeta getParent() {
		return m_owner;
	}
	public IActionTypeMeta[] getActions() {
		// Returns the types in the getXsis map's iteration order, and an empty array when there
		// are none.
		return (IActionTypeMeta[])getXsis().values().toArray(new IActionTypeMeta[0]);
	}

	public IActionTypeMeta getActionByName(String actionName) {
		return (IActionTypeMeta)getXsis().get(actionName);
	}

	protected OmXsiTypeDef createTypeDef(XmlHandlerBase base, Map atts) {
		// Factory called during parsing; base must be this group type, since it is cast to
		// OmActionTypes.
		return new OmActionType(mGrmr, (OmActionTypes)base, atts);
	}

}
