/*
 * Exposes poller settings read from one of two sources: a type definition, where each setting is
 * the property's default value, or an XML fragment, where it is the fragment's own value. Every
 * getter goes through the private lookup, which branches on the source's runtime type. Raw values
 * are turned into typed results: a comma list becomes tiers, and a type name becomes a numeric
 * code through a static table. The implementation class is loaded on first request and cached once
 * found.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCComponentTier;
import com.tibco.ax.fw.cfg.common.IPollerConfig;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OmPoller implements IPollerConfig {

  /**
   * Wraps a fragment, so every setting comes from the fragment's values.
   */
  public OmPoller(OmXmlFrag frag) {
    m_source = frag;
  }

  /**
   * Wraps a type definition, so every setting is a property's default value.
   */
  public OmPoller(OmXsiTypeDef def) {
    m_source = def;
  }

  public String getName() {
    return m_source.getName();
  }

  public boolean isEnabled() {
    // Only a stored Boolean true counts, so a missing value or a string "true" gives false.
    return Boolean.TRUE.equals(value("enabled"));
  }

  public int getPollingInterval() {
    // The setting must hold a non-null Integer, because the cast and the unboxing on return both
    // depend on it.
    Integer interval = (Integer) value("pollingInterval");
    return interval;
  }

  public BCComponentTier[] getLocations() {
    BCComponentTier[] ret = new BCComponentTier[0];
    // A missing value becomes blank, and the method then returns an empty array rather than null.
    String locs = MiscUtil.nullToBlank(value("pollerLocations"));
    if (StringUtils.isNotEmpty(locs)) {
      // Adjacent commas yield no empty ids, so "A,,B" gives two tiers.
      String[] ids = StringUtils.split(locs, ",");
      ret = new BCComponentTier[ids.length];
      for (int j = 0; j < ids.length; j++) {
        ret[j] = BCComponentTier.fromString(ids[j]);
      }
    }
    return ret;
  }

  public int getPollerType() {
    // The name is looked up in the static table, so "FTP" maps to 4; a missing or unknown name
    // gives 0.
    Integer type = (Integer) s_pollerTypes.get(value("pollerType"));
    return (type == null) ? 0 : type.intValue();
  }

  public Class getImplementationClazz() {
    // Only a loaded class is cached, so a blank name or a failed load leaves the field null and
    // the load is tried again on the next call.
    if (m_implClazz == null) {
      String className = MiscUtil.nullToBlank(value("implementationClass"));
      try {
        m_implClazz = (StringUtils.isNotEmpty(className))
            ? MiscUtil.loadClass(className, m_source.getClass().getClassLoader()) : null;
      }
      catch (Exception e) {
        TracerFactory.dft().trace(e);
        m_implClazz = null;
      }
    }
    return m_implClazz;
  }

  public boolean isGroup() {
    return Boolean.TRUE.equals(value("isGroup"));
  }

  /**
   * Sources of any other type give null for every property, so all getters fall back to their
   * defaults.
   */
  private Object value(String prop) {
    Object ret = null;
    if (m_source instanceof OmXsiTypeDef) {
      OmXsiTypeDef def = (OmXsiTypeDef) m_source;
      IPropertyDefinition pd = def.getPropertyByName(prop);
      ret = pd == null ? null : pd.getDefaultValue();
    }
    else if (m_source instanceof OmXmlFrag) {
      OmXmlFrag frag = (OmXmlFrag) m_source;
      ret = frag.getValue(prop);
    }
    return ret;
  }

  public String toDetailedString() {
    StringBuffer buf = StringUtil.sb(512);
    buf.append("[");
    buf.append("\nPollerConfig; name=\t\t\t").append(getName());
    buf.append("\nisEnabled=\t\t\t").append(isEnabled());
    buf.append("\npollingInterval=\t\t\t").append(getPollingInterval());
    // The raw comma list is printed here, not the parsed tiers.
    buf.append("\nlocations=\t\t\t").append((String) value("pollerLocations"));
    buf.append("\npollerType=\t\t\t").append(getPollerType());
    buf.append("\nimplementationClazz=\t\t\t").append(getImplementationClazz());
    buf.append("\nisGroup=\t\t\t").append(isGroup());
    buf.append("\n]\n");
    
    return buf.toString();
  }
  
  /**
   * Maps poller type names to their numeric codes.
   */
  private static Map s_pollerTypes = new HashMap();

  static {
    s_pollerTypes.put("EMAIL", new Integer(1));
    s_pollerTypes.put("FILE", new Integer(2));
    s_pollerTypes.put("FTP", new Integer(4));
    s_pollerTypes.put("DB", new Integer(8));
  }

  /**
   * The source is set once in a constructor and read by every lookup.
   */
  private OmSaxHandler m_source;
  private Class m_implClazz;
}
