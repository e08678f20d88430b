/*
 * Holds a set of property definitions keyed by name, filled either by SAX parsing of a
 * propertyListDefinition element or by direct adds, and written back out as XML in an export form
 * or a store form. Each added definition is given the list's current owning item, and setItem
 * later passes a new owner to every stored definition. Counters of binding-overridable and
 * self-servicable definitions back the has-queries; addProperty and onChange raise them. Value
 * maps are built by creating one OmPropertyValue for each stored definition.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyListDefinition;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * A collection of PropertyDefinition objects which can be populated and
 * serialised as xml into one propertyListDefinition element e.g.:
 * 
 * <propertyListDefinition>
 *   <Property ...> between 0 and many
 * </propertyListDefinition>
 * 
 * I.e. this corresponds to the propertyListDefinition element. This in
 * turn will store a number of concrete <code>Property</code> objects.
 */
public class OmPropertyListDefinition 
    extends OmSaxHandler implements IPropertyListDefinition 
{
  /**
   * Parsing form: the handler and the element attributes go to the superclass, and ende calls
   * resetDocumentHandler once the list's own end tag arrives.
   */
  public OmPropertyListDefinition (XmlHandlerBase backToHandler, Map atts) {
    super(backToHandler,atts);
  }
  public OmPropertyListDefinition () {
  }
  
  /**
   * Only Property start tags are acted on, and each one becomes a definition named by its _id
   * attribute. When the attribute map holds more than that one entry, the whole map, _id included,
   * is passed to setDescs; for example, {_id, _transient} sets descriptors, while {_id} alone does
   * not.
   */
  protected void starte(String uri, String ln, String qn, 
      Map atts) throws SAXException 
  {
    // interested in Property sub-element of propertyListDefinition
    if ("Property".equals(ln)) {
      OmPropertyDefinition pd = new OmPropertyDefinition(this, (String)atts.get("_id"));
      if (atts.size() > 1) {
        // we have attributes that probably go in the desc map
        pd.setDescs(atts);
      }
      // Stores the definition under its name, counts it if it is overridable and binds it to this
      // list's item.
      addProperty(pd);
      
    }
  }

  /**
   * Nested Property end tags fall through, so parsing stays with this handler until
   * propertyListDefinition closes.
   */
  protected void ende(String uri, String ln, String qn, 
      String data) throws SAXException 
  {
    if ("propertyListDefinition".equals(ln)) {
      resetDocumentHandler();
    }
  }
  
  /**
   * Export form: each definition writes itself with toXml.
   */
  public String toXml(){
    return toXXX(-1);
  }
  
  public String toStore(){
    return toXXX(1);
  }

  /**
   * dir picks the per-definition writer: a positive value uses toStore and anything else uses
   * toXml. An empty list yields only the element from toEndOneElement. A definition whose
   * _transient descriptor is the string "true" is skipped unless it is editable; with three
   * definitions, one of them transient and not editable, two Property elements are written.
   */
  private String toXXX(int dir){
    if (m_props.size()==0){
      return XmlParserUtil.toEndOneElement("propertyListDefinition");
    } else {
      StringBuffer buf = StringUtil.sb(1024);
      StringUtil.ln(buf,
          XmlParserUtil.toStartElement("propertyListDefinition")
          );

      for (Iterator it = m_props.values().iterator(); it.hasNext();){
        final OmPropertyDefinition def = (OmPropertyDefinition)it.next();
        final String  trnsct = (String)def.getDescByName("_transient");

        if ("true".equals(trnsct) && !def.isEditable())
          continue;
        buf.append(dir>0 ? def.toStore() : def.toXml());
      }

      StringUtil.ln(buf, 
          XmlParserUtil.toEndElement("propertyListDefinition"));

      return buf.toString();
    }
  }
  
  /**
   * A null or empty name returns null without probing the map.
   */
  public IPropertyDefinition getPropertyByName(String name) {
    return StringUtils.isEmpty(name) ? null : (OmPropertyDefinition) m_props.get(name);
  }
  
  /**
   * Add a Property definition object.
   * @param pd the property definition
   */
  public void addProperty(OmPropertyDefinition pd){
    // Null is ignored. A later definition with the same name replaces the earlier map entry, but
    // m_overridesCount has already been raised for each of them.
    if (pd != null) {
      if (pd.isBindingOverridable())
        ++m_overridesCount;
      pd.setItem(getItem());
      m_props.put(pd.getName(), pd);
    }
  }
  
  /**
   * Adds a bare definition built from the name alone; an empty name adds nothing and returns null.
   */
  protected IPropertyDefinition addProperty(String name){
    OmPropertyDefinition pd = null;
    if (!StringUtils.isEmpty(name)){
      pd = new OmPropertyDefinition(name);
      addProperty(pd);
    }
    return pd;
  }
   
  public boolean hasOverridableProperties() {
    return m_overridesCount > 0;
  }
  
  /**
   * Scans the current flags of every stored definition instead of relying on m_overridesCount, and
   * returns a new map.
   */
  public Map getOverridableProperties() {
    Iterator itr = m_props.values().iterator();
    Map ret = MiscUtil.newListMap();
    while (itr.hasNext()){
      OmPropertyDefinition prop = (OmPropertyDefinition) itr.next();
      if (prop.isBindingOverridable())
        ret.put(prop.getName(), prop);
    }
    return ret;
  }
  
  public boolean hasSelfServicableProperties() {
    return m_selfServiceCount > 0;
  }
  
  /**
   * map of string to (OmPropertyDefinition)
   */
  public Map<String, IPropertyDefinition> getSelfServicableProperties() {
    Iterator itr = m_props.values().iterator();
    Map<String, IPropertyDefinition> ret = MiscUtil.newListMap();
    while (itr.hasNext()){
      OmPropertyDefinition prop = (OmPropertyDefinition) itr.next();
      if (prop.isSelfServicable())
        ret.put(prop.getName(), prop);
    }
    return ret;
  }


  /**
   * Get the properties associated with this endpoint.
   * 
   * @return unmodifiable view of the properties
   */
  public Map getProperties() {
    // Read-only view over the live map, so later additions and removals show through it.
    return UnmodifiableMap.decorate(m_props);
  }

  /**
   * Unlike <code>getProperties</code>, which returns an
   * <code>org.apache.commons.collections.UnmodifiableMap</code>,
   * this returns the map itself so its properties can be edited.
   * 
   * @return modifiable map of properties
   */
  public Map getPropertiesForEdit(){
    return m_props;
  }
  
  public void removePropertyByName(String prop) {
    m_props.remove(prop);
  }
  
  /**
   * Each value starts from its definition's plain default and has no owner set.
   */
  public Map createPropertyValues() {
    return getPropValues(false);
  }
  
  /**
   * Each value resolves its default against i's repository and is bound to i; a null i gives a
   * null repository and no owner.
   */
  public Map createPropertyValues(OmStoreItem i) {
    Iterator itr = m_props.values().iterator();
    Map ret = MiscUtil.newListMap();
    while (itr.hasNext()){
      OmPropertyDefinition def = (OmPropertyDefinition) itr.next();
      ret.put(def.getName(), new OmPropertyValue(i, def));
    }
    return ret;
  }

  public Map createOverridablePropertyValues() {
    return getPropValues(true);
  }
  
  private Map getPropValues(boolean overrideOnly){
    Iterator itr = m_props.values().iterator();
    Map ret = MiscUtil.newListMap();

    while (itr.hasNext()){
      OmPropertyDefinition def = 
        (OmPropertyDefinition) itr.next();
      if (overrideOnly && !def.isBindingOverridable())
        continue; 
      ret.put(def.getName(), new OmPropertyValue(def));
    }
    return ret;
  }
  
  /**
   * Dirty handler for when selfService and binding overridable nbrs 
   * change.
   */
  public void onChange(String method, Object oldVal,Object newVal){
    // Counts only rise: a true new value increments a counter, while false leaves it unchanged,
    // and oldVal is not consulted.
    if ("isBindingOverridable".equals(method) && newVal instanceof Boolean){
      Boolean v = (Boolean) newVal;
      if (v.booleanValue())
        ++m_overridesCount;
    }
    if ("isSelfServicable".equals(method) && newVal instanceof Boolean){
      Boolean v = (Boolean) newVal;
      if (v.booleanValue())
        ++m_selfServiceCount;
    }
  }
  
  /**
   * The superclass is updated first, then every stored definition is re-pointed to the same item;
   * a null or empty map skips the loop.
   */
  public void setItem(OmStoreItem i){
    super.setItem(i);
    if (m_props == null || m_props.size()==0)
      return;
    for (Iterator it = m_props.values().iterator(); it.hasNext();){
      final OmPropertyDefinition d = (OmPropertyDefinition)it.next();
      d.setItem(i);
    }
  }

  /**
   * Definition name to OmPropertyDefinition; every add, lookup and removal goes through this map.
   */
  protected Map m_props = MiscUtil.newListMap();
  protected int m_overridesCount = 0;
  protected int m_selfServiceCount = 0;

}
