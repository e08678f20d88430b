package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IXmlFrag;

/**
 * An action of an operation. getOperation leads back to that operation.
 */
public interface IActionInfo extends IXmlFrag {
    public IOperationInfo getOperation();

    /**
     * Returns action type.
     */
    public IActionTypeMeta getActionType();

    /**
     * Rename actionCode.
     */
    public void renameActionCode(String actionCode);

    /**
     * Returns action code.
     */
    public String getActionCode();

    /**
     * Returns name of action type.
     */
    public String getActionTypeName();

    /**
     * Returns document type.
     */
    public String getXMLDocType();

    /**
     * Returns description of action.
     */
    public String getDescription();

    /**
     * Schema and DTD are kept as separate uploaded files, each with its own setter.
     */
    public void setXMLSchema(IUploadedFile file);

    public IUploadedFile getXMLSchema();

    public void setXMLDTD(IUploadedFile file);

    /**
     * Pairs with setXMLDTD despite the different capitalisation of its name.
     */
    public IUploadedFile getXmlDTD();

    /**
     * Sets description of action.
     */
    public void setDescription(String desc);
}
