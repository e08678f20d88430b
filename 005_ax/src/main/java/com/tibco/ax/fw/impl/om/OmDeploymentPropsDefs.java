/*
 * Deployment properties of one server, kept as property definitions whose default value serves as
 * the current value. Setters change a definition, or add or remove one, and then call touch to
 * mark the object changed. resetProperties parses the bundled defaults into a temporary instance
 * and copies its definitions over the current ones that share a name.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.systems.IDeploymentProperties;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OmDeploymentPropsDefs extends OmXsiTypeDef implements IDeploymentProperties,
  BCConstants {

  public OmDeploymentPropsDefs(OmServerInfo p, XmlHandlerBase backHandler, Map atts) {
    super(backHandler, atts);
    ini(p);
  }

  public OmDeploymentPropsDefs(OmServerInfo p) {
    ini(p);
  }

  private void ini(OmServerInfo p) {
    // The owning server info is held as the item, which getServerInfo casts back.
    setItem(p);
  }

  /**
   * @see IDeploymentProperties#getServerInfo()
   */
  public IServerInfo getServerInfo() {
    return (IServerInfo) getItem();
  }

  /**
   * @see IDeploymentProperties#getPropertyValue(java.lang.String)
   */
  public Object getPropertyValue(String prop) {
    IPropertyDefinition p = getPropertyByName(prop);
    // An unknown name gives null, the same as a property whose value is null.
    return p == null ? null : p.getDefaultValue();
  }

  /**
   * @see IDeploymentProperties#setPropertyValueByName(java.lang.String, Object)
   */
  public void setPropertyValueByName(String prop, Object value) {
    OmPropertyDefinition p = (OmPropertyDefinition) getPropertyByName(prop);
    // An unknown name is ignored, and touch runs only when a definition was changed.
    if (p != null) {
      p.setDefaultValue(value);
      touch();
    }
  }

  /**
   * @see IDeploymentProperties#addProperty(java.lang.String,
   *      com.tibco.ax.fw.cfg.common.BCPropertyDataType, java.lang.Object, java.lang.String)
   */
  public void addProperty(String prop, BCPropertyDataType type, Object value, String desc) {
    // A null or empty name is ignored without calling touch.
    if (StringUtils.isEmpty(prop)) {
      return;
    }
    OmPropertyDefinition pd = (OmPropertyDefinition) getPropertyByName(prop);
    if (pd != null) {
      // An existing name is only made visible again; its type, value and description are left as
      // they were.
      pd.setProperty("isHidden", Boolean.FALSE); // will show up if hidden
    } else {
      pd = new OmPropertyDefinition(prop, type);
      pd.setDefaultValue(value);
      if (desc != null) {
        pd.addDesc("description", desc);
      }
      mPLD.addProperty(pd);
    }
    // touch runs for both a new and an existing property.
    touch();
  }

  /**
   * @see IDeploymentProperties#removePropertyByName(java.lang.String)
   */
  public void removePropertyByName(String prop) {
    getPLD().removePropertyByName(prop);
    touch();
  }

  public void onCreate() {
  }

  /**
   * @see IDeploymentProperties#resetProperties()
   */
  public void resetProperties() {
    // The temporary instance has the same server info, so the parsed definitions match what this
    // instance holds.
    OmDeploymentPropsDefs d = new OmDeploymentPropsDefs((OmServerInfo) getServerInfo());
    InputStream inp = null;
    try {
      inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/bc.deployprops.xml", d
        .getClass().getClassLoader());
      d.parse(inp);
    } finally {
      // The stream is closed even if parsing throws, and in that case nothing is reset.
      MiscUtil.safeClose(inp);
    }
    Map p = getPLD().getPropertiesForEdit();
    Map m = d.getPLD().getPropertiesForEdit();
    for (Iterator it = m.keySet().iterator(); it.hasNext();) {
      String key = (String) it.next();
      // Only names already present are replaced, so user-added properties survive and defaults
      // missing here are not added. Example: current A and B, defaults A and C, giving the default
      // A together with the existing B.
      if (p.containsKey(key)) {
        p.put(key, m.get(key));
      }
    }
    // Clears the temporary instance's map once its definitions have been copied across.
    m.clear();
    touch();
  }

}
