/*
 * Holds the protocol properties of one plugin, and that plugin is the item this definition belongs
 * to. resetProperties reloads shipped default values from a props resource. The other methods look
 * up property definitions by name and edit them in place.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstraintException;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolProperties;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OmProtocolProps extends OmXsiTypeDef implements IProtocolProperties
  {
  /**
   * The handler and map go to the parent first, and then the plugin is recorded as the item.
   */
  public OmProtocolProps(OmPluginInfo p, XmlHandlerBase h, Map s)
    {
    super(h,s);
    ini(p);
    }

  public OmProtocolProps(OmPluginInfo p)
    {
    ini(p);
    }

  public IPluginInfo getPlugin()
    {
    return (IPluginInfo)getItem();
    }

  /**
   * The plugin description doubles as the classpath path of the shipped props file. If the
   * description is blank or contains no "com/tibco", a path is chosen for six known plugin names
   * and saved back; for example, "EDI" with a blank description gets
   * com/tibco/ax/edi/resource/EDI.props.xml.
   */
  public void resetProperties()
    {
    OmPluginInfo pi = (OmPluginInfo)getPlugin();

    String n = pi.getName(), desc = pi.getDescription();
    if (
        StringUtils.isBlank(desc) ||
        desc.indexOf("com/tibco") < 0
        ) {
      if ("RosettaNet".equals(n))
        desc = "com/tibco/ax/rosettanet/resource/RosettaNet.props.xml";
      else if ("EZComm".equals(n))
        desc = "com/tibco/ax/ezcomm/impl/resource/EZComm.props.xml";
      else if ("EDI".equals(n))
        desc = "com/tibco/ax/edi/resource/EDI.props.xml";
      else if ("tibEDI".equals(n))
        desc = "com/tibco/ax/tibedi/resource/EDI.props.xml";
      else if("B2BPlugin".equals(n))
        desc = "com/tibco/ax/b2bplugin/resource/B2BPLUGIN.props.xml";
      else if("TCM".equals(n))
        desc = "com/tibco/ax/tcm/resource/TCM.props.xml";

      if (StringUtils.isNotBlank(desc)) pi.setDescription(desc);
      }

    // With no path there is nothing to read defaults from, so the properties stay as they are.
    if (StringUtils.isBlank(desc))
      return;

    InputStream inp = MiscUtil.resource2Stream(desc,getClass().getClassLoader());
    // The shipped file is parsed into a separate instance, so this instance's own definitions
    // change only where defaults are copied below.
    OmProtocolProps props = new OmProtocolProps(pi);
    try {
      props.parse(inp);
    } finally {
      if (inp != null)
        try { inp.close(); } catch (IOException e) { }
    }

    Map ownProps = mPLD.getPropertiesForEdit(),
      defaults = props.getProperties();
    // Only this instance's keys are visited. Keys that exist only in the shipped file are not
    // added, and only default values are copied; hidden flags and other settings stay as they are.
    Iterator i = ownProps.keySet().iterator();
    while (i.hasNext()) {
      String key = (String)i.next();
      OmPropertyDefinition
        src = (OmPropertyDefinition)defaults.get(key),
        def = (OmPropertyDefinition)ownProps.get(key);
      // user-defined properties have no shipped default
      if (src != null)
        def.setDefaultValue(src.getDefaultValue());
    }

    touch();
    }


  /**
   * A property's value is its definition's default value; an unknown name gives null.
   */
  public Object getPropertyValue(String propname)
    {
    IPropertyDefinition pd = getPropertyByName(propname);
    return pd==null?null:pd.getDefaultValue();
    }

  public void setPropertyValueByName(String key, Object value)
    {
    OmPropertyDefinition pd = (OmPropertyDefinition)getPropertyByName(key);
    if(pd!=null) pd.setDefaultValue(value);
    }
  
  public void setPropertyHiddenByName(String key, boolean state)
    {
    OmPropertyDefinition pd = (OmPropertyDefinition)getPropertyByName(key);
    if(pd!=null) pd.setHidden(state);
    }

  /**
   * A null or empty key is ignored. An existing property is only unhidden, and its type, value and
   * description stay the same. A new one is marked not system defined so removePropertyByName will
   * accept it later.
   */
  public void addProperty(String key,BCPropertyDataType type,Object value,String desc)
    {
    if (StringUtils.isEmpty(key)) return;
    OmPropertyDefinition pd = (OmPropertyDefinition)getPropertyByName(key);
    if(pd != null)
      {
      pd.setProperty("isHidden", Boolean.FALSE);
      }
    else
      {
      pd = new OmPropertyDefinition(key, type);
      pd.setDefaultValue(value);
      if (desc != null) pd.addDesc("description",desc);
      pd.setProperty("isSystemDefined","false");
      mPLD.addProperty(pd);
      }
    }
  @Override
  public void removePropertyByName(String propName)
    {
    // An unknown name is a no-op; a system-defined property throws BCConstraintException instead
    // of being removed.
    IPropertyDefinition def = this.getPropertyByName(propName);
    if(def!=null){
        if(def.isSystemDefined()){
          throw new BCConstraintException("Property: "+propName+" is a not an user defined property, cannot be removed");
        }
        getPLD().removePropertyByName(propName);
        this.touch();
      }
    }

  private void ini(OmPluginInfo p)
    {
    setItem(p);
    }
  }
