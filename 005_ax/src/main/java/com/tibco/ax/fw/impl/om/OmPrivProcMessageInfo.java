/*
 * Holds message settings for a private process, copied out of a type definition into plain fields.
 * The constructor stores the definition and the grammar and then runs update. Getters read only
 * the copied fields. Editing an editable property writes it into the definition, runs update again
 * so the fields match it, and marks the grammar as modified.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OmPrivProcMessageInfo implements IPrivProcMessageInfo, Serializable {

  private static final long serialVersionUID = -8105297295892524000L;
  
  /**
   * These fields are copies made by update and are refreshed on every edit.
   */
  private boolean m_fromBC;
  private String m_id; 
  private String m_name;
  private String m_dispname;
  private String m_rvSuffix;
  private String m_ae;
  private String m_msgIDFld;
  private String m_opIDFld;
  private String m_contentTypeFld;
  private String m_payloadFld;
  private String m_textPayloadFld;
  private String m_binaryPayloadFld;
  private String m_fileRefFld;
  private String m_stdFld;
  private String m_closureFld;
  /**
   * The protocol is not read from the definition, so update never changes it.
   */
  private String m_protocol;
  private String m_transportType;
  private boolean m_persistence;
  private int m_timeToLive; 
  private int m_priority;
  
  /**
   * This definition is the source of every copied field and the target of every edit.
   */
  private OmXsiTypeDef mXSI;
  private OmProtocolGrammar mGr;
  
  /**
   * The definition must be set before update runs, because update reads every field from it.
   */
  public OmPrivProcMessageInfo(OmXsiTypeDef mi, OmProtocolGrammar gr) {
    setTypeDef(mi);
    setGrammar(gr);
    update();
  }
  
  private void setGrammar(OmProtocolGrammar gr) {
    mGr = gr;
  } 

  private void setTypeDef(OmXsiTypeDef mi) {
    mXSI = mi;
  }
  
  /**
   * A missing string property becomes blank, while a missing boolean becomes false and a missing
   * number becomes 0.
   */
  private void update() {
    m_name = (String) mXSI.getDescByName("name");
    m_dispname = (String) mXSI.getDescByName("displayName");
    m_id = (String) mXSI.getDescByName("_id");
    IPropertyDefinition pd = mXSI.getPropertyByName("protocolNameField");
    m_stdFld = MiscUtil.nullToBlank(pd == null ? null : pd.getDefaultValue());
    pd = mXSI.getPropertyByName("fromBC");
    // When present, the default must be a Boolean, or the cast fails.
    m_fromBC = pd == null ? false : ((Boolean) pd.getDefaultValue()).booleanValue();
    pd = mXSI.getPropertyByName("subjSuffix");
    m_rvSuffix = MiscUtil.nullToBlank(pd == null ? null : pd.getDefaultValue());
    pd = mXSI.getPropertyByName("aeClassName");
    m_ae = MiscUtil.nullToBlank(pd == null ? null : pd.getDefaultValue());
    pd = mXSI.getPropertyByName("opIDField");
    m_opIDFld = MiscUtil.nullToBlank(pd == null ? null : pd.getDefaultValue());
    pd = mXSI.getPropertyByName("msgIDField");
    m_msgIDFld = MiscUtil.nullToBlank(pd == null ? null : pd.getDefaultValue());
    pd = mXSI.getPropertyByName("payloadField");
    m_payloadFld = MiscUtil.nullToBlank(pd == null ? null : pd.getDefaultValue());
    pd = mXSI.getPropertyByName("textPayloadField");
    m_textPayloadFld = MiscUtil.nullToBlank(pd == null ? null : pd.getDefaultValue());
    pd = mXSI.getPropertyByName("binaryPayloadField");
    m_binaryPayloadFld = MiscUtil.nullToBlank(pd == null ? null : pd.getDefaultValue());
    pd = mXSI.getPropertyByName("fileLocationField");
    m_fileRefFld = MiscUtil.nullToBlank(pd == null ? null : pd.getDefaultValue());
    pd = mXSI.getPropertyByName("contentTypeField");
    m_contentTypeFld = MiscUtil.nullToBlank(pd == null ? null : pd.getDefaultValue());
    pd = mXSI.getPropertyByName("closureField");
    m_closureFld = MiscUtil.nullToBlank(pd == null ? null : pd.getDefaultValue());
    pd = mXSI.getPropertyByName("transportType");
    m_transportType = MiscUtil.nullToBlank(pd == null ? null : pd.getDefaultValue());
    pd = mXSI.getPropertyByName("persistence");
    m_persistence = pd == null ? false : ((Boolean) pd.getDefaultValue()).booleanValue();
    pd = mXSI.getPropertyByName("timeToLive");
    // When present, the time to live must be stored as an Integer.
    m_timeToLive = pd == null ? 0 : ((Integer) pd.getDefaultValue()).intValue();
    pd = mXSI.getPropertyByName("priority");
    // Priority is stored as a string and parsed, so "5" gives 5 and a non-numeric string throws
    // NumberFormatException.
    m_priority = pd == null ? 0 : Integer.parseInt((String) pd.getDefaultValue());
  }
  
  public String getID() {
    return m_id;
  }
  
  public String getName() {
    return m_name;
  }

  public String getDisplayName() {
    return m_dispname;
  }

  public boolean isFromBC() {
    return m_fromBC;
  }

  public String getRVSubjectPartSuffixOnly() {
    return m_rvSuffix;
  }

  public String getAEClassName() {
    return m_ae;
  }

  public String getMessageIDFieldName() {
    return m_msgIDFld;
  }

  public String getOperationIDFieldName() {
    return m_opIDFld;
  }

  public String getPayloadFieldName() {
    return m_payloadFld;
  }
  
  public String getContentTypeFieldName() {
    return m_contentTypeFld;
  }

  public String getTextPayloadFieldName() {
    return m_textPayloadFld;
  }
  
  public String getBinaryPayloadFieldName() {
    return m_binaryPayloadFld;
  }
  
  public String getFileReferenceFieldName() {
    return m_fileRefFld;
  }

  public String getProtocolNameFieldName() {
    return m_stdFld;
  }
  
  public String getClosureFieldName() {
    return m_closureFld;
  }
  
  public String getTransportType() {
    return m_transportType;
  }
  
  public boolean isPersistent() {
    return m_persistence;
  }
  
  public int getTimeToLive() {
    return m_timeToLive;
  }
  
  public int getPriority() {
    return m_priority;
  }
  
  public String toDetailedString() {
    StringBuffer buf = StringUtil.sb(512);
    buf.append("[\n");
    buf.append("PrivateProcessMessageInfo: id=\t\t\t").append(m_id);
    buf.append("\nname=\t\t\t").append(m_name);
    buf.append("\nfromBC=\t\t\t").append(m_fromBC);
    buf.append("\nrvSuffix=\t\t\t").append(m_rvSuffix);
    buf.append("\naeClass=\t\t\t").append(m_ae);
    buf.append("\nmsgIDFld=\t\t\t").append(m_msgIDFld);
    buf.append("\nopIDFld=\t\t\t").append(m_opIDFld);
    buf.append("\npayloadFld=\t\t\t").append(m_payloadFld);
    buf.append("\ntextPayloadFld=\t\t\t").append(m_textPayloadFld);
    buf.append("\nbinaryPayloadFld=\t\t\t").append(m_binaryPayloadFld);
    buf.append("\nfileRefFld=\t\t\t").append(m_fileRefFld);
    buf.append("\nprotocolFld=\t\t\t").append(m_stdFld);
    buf.append("\nclosureFld=\t\t\t").append(m_closureFld);
    buf.append("\ntransportType=\t\t\t").append(m_transportType);
    buf.append("\npersistence=\t\t\t").append(m_persistence);
    buf.append("\ntimeToLive=\t\t\t").append(m_timeToLive);
    buf.append("\npriority=\t\t\t").append(m_priority);
    buf.append("\n]\n");
    return buf.toString();
  }
  
  /**
   * Every property name in the definition is checked, and only the editable ones are kept under
   * their own names.
   */
  public Map<String,IPropertyDefinition> getEditableProperties() {
    Map<String,IPropertyDefinition> res = new HashMap<String,IPropertyDefinition>();
    Map<String,OmPropertyDefinition> props = mXSI.getProperties();
    Iterator<String> it = props.keySet().iterator();
    while (it.hasNext()) {
      String name = it.next();
      IPropertyDefinition prop = getEditablePropertyByName(name);
      if (prop != null)
        res.put(name, prop);
    }
    return res;
  }
  
  public IPropertyDefinition getEditablePropertyByName(String name) {
    IPropertyDefinition prop = mXSI.getPropertyByName(name);
    // The name must exist in the definition, because isEditable is called on the result without a
    // null check.
    return prop.isEditable() ? prop : null;
  }
  
  /**
   * Properties are applied one at a time, so if one name fails, the values set before it remain
   * applied.
   */
  public void setEditablePropertiesValue(Map<String,Object> props) {
    Iterator<String> it = props.keySet().iterator();
    while (it.hasNext()) {
      String name = it.next();
      setEditablePropertyValueByName(name,props.get(name));
    }
  }
  
  public void setEditablePropertyValueByName(String name, Object value) {
    // The name is checked for existence and then for editability before anything is written.
    OmPropertyDefinition prop = (OmPropertyDefinition) mXSI.getPropertyByName(name);
    if (prop == null)
      throw new BCObjectModelException("Property doesn't exist: "+name);
    if (!prop.isEditable())
      throw new BCObjectModelException("Property is not editable: "+name);
    mXSI.setProp(name,value);
    // The fields are refreshed right after the write, so the getters show the new value.
    update();
    // Marks the grammar as changed so that it is handled as modified afterwards.
    mGr.setModified(true);
  }
  
  public void setProtocol(String protocol) {
    m_protocol = protocol;
  }
  
  public String getProtocol() {
    return m_protocol;
  }
  
}
