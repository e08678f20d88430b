/*
 * Represents one action of an operation as an XML fragment whose owning item is an
 * OmOperationInfo. The action code, the action type name and the description are kept as descs
 * under "_id", "actionType" and "description". The doc type and the uploaded XSD and DTD files are
 * kept as values. Renaming goes through the operation's editable action map, so the map key stays
 * in step with the action's name.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IActionTypeMeta;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmActionInfo extends OmXmlFrag implements IActionInfo {

	/**
	 * Used while parsing: the action type name is copied from the type definition, and _id comes
	 * from the parsed attributes.
	 */
	public OmActionInfo(OmOperationInfo info, OmActionType def, XmlHandlerBase bh, Map atts) {
		super(info, def, bh, atts);
		setActionTypeName(def.getName());
	}
	public OmActionInfo(OmOperationInfo info, OmXmlFragList p, OmActionType def) {
		super(info, p, def);
		setActionTypeName(def.getName());
		// By default the action code is the action type's name.
		addDesc("_id", def.getName());
	}
	public OmActionInfo(OmOperationInfo info, OmXmlFragList p, OmActionType def, String name) {
		this(info, p, def);
		// Overrides the default code, e.g. type "Send" with name "Send2" leaves _id as "Send2".
		addDesc("_id", name);
	}

	/**
	 * Removes the entry under the old name before renaming and then puts it back under the new
	 * name. Without the removal, the map would keep a stale key that still points at this action.
	 */
	public void renameActionCode(String code) {
		OmOperationInfo oi = (OmOperationInfo)getItem();
		Map m = oi.getActionsForEdit();
		m.remove(getName());
		setName(code);
		m.put(getName(), this);
	}
	public String getActionCode() {
		return (String)getDescByName("_id");
	}
	public void setActionCode(String code) {
		addDesc("_id", code);
	}
	public String getActionTypeName() {
		return (String)getDescByName("actionType");
	}
	/**
	 * The owning item is always the OmOperationInfo passed to the constructor, so the cast holds.
	 */
	public IOperationInfo getOperation() {
		return (IOperationInfo)getItem();
	}
	public IProtocolGrammar getGrammar() {
		return getOperation().getGrammar();
	}
	public void setActionTypeName(String actionName) {
		addDesc("actionType", actionName);
	}
	public String getXMLDocType() {
		return (String)getValue("XMLDocType");
	}
	public void setXMLDocType(String docType) {
		setValue("XMLDocType", docType);
	}
	/**
	 * Returns the user-defined description for the XML Action
	 * @return description of the action as a string
	 */
	public String getDescription() {
		return (String)getDescByName("description");
	}

	/**
	 * Sets the user-defined description for the XML Action
	 * @param description description of the action as a string
	 */
	public void setDescription(String description) {
		addDesc("description", description);
	}
	public IActionTypeMeta getActionType() {
		// The type passed to the constructors is an OmActionType, which implements
		// IActionTypeMeta.
		return (IActionTypeMeta)getType();
	}
	public IUploadedFile getXMLSchema() {
		return (IUploadedFile)getValue("XSD");
	}
	public void setXMLSchema(IUploadedFile f) {
		setValue("XSD", f);
	}
	public void setXMLDTD(IUploadedFile f) {
		setValue("DTD", f);
	}
	public IUploadedFile getXmlDTD() {
		return (IUploadedFile)getValue("DTD");
	}
}
