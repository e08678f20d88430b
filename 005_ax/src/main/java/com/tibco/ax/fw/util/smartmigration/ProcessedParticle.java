package com.tibco.ax.fw.util.smartmigration;

import com.tibco.xml.data.primitive.ExpandedName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a single ResourceComponent of the XML document.
 */
public class ProcessedParticle {
  private ExpandedName mName;   // the particle/element name
  private AttributeMap mAtts;   // the attributes mapped to simple name and value
  private String mCont;         // raw content, e.g. for Condition elements
  /**
   * -1 means not set. process() copies the element only while the value is greater than 0.
   */
  private int mGetmore = -1;    // remark number of copies to add (1..x)
  private boolean toDelete = false;
  private boolean reverseFill = false;

  /**
   * Constructs a new particle object.
   */
  public ProcessedParticle (ExpandedName name, AttributeMap map) {
    mName = name;
    mAtts = map;
  }

  /**
   * Retrieves the particle's name alone.
   */
  public String getLocalName () {
    return mName.getLocalName();
  }

  /**
   * Sets whole content as raw string.
   * @remark Will replace previous.
   */
  public void setContent (String obj) {
    mCont = obj;
  }

  /**
   * Retrieves the element's name and namespace.
   * @return ExpandedName the canonical name represented by this particle.
   */
  public ExpandedName getElement () {
    return mName;
  }

  /**
   * Retrieves the attributes.
   */
  public AttributeMap getAtts () {
    return mAtts;
  }

  /**
   * Short hand version of getAtts().getValue(localname).
   */
  public String getAttribute (String localname) {
    return getAtts().getValue(localname);
  }

  public boolean hasAttribute (String localname) {
    return getAtts().hasAttribute(localname);
  }

  /**
   * Provides all attributes of current particle with local name alone.
   * @remark searching this map is more efficient than using getAttribute
   */
  public Map getAttributesAsLocal () {
    Map atts = getAtts();
    Map m = new HashMap();
    for (Iterator it = atts.keySet().iterator(); it.hasNext();) {
      ExpandedName en = (ExpandedName)it.next();
      m.put(en.getLocalName(), atts.get(en));
    }
    return m;
  }

  /** Modifies a particular attribute. Creates it if not exists. */
  public void putAttribute (String localname, String value) {
    putAttribute(localname, value, false);
  }
  /** Does the same as putAttribute(String, String) but also offloads data. */
  public void putAttribute (String localname, String value,
    boolean offload) {
    getAtts().putAttribute(localname, value, offload);
  }

  /**
   * Allows retrieving raw data.
   * Will not save offloaded data!
   * @return string content if any, otherwise null.
   */
  String getContent () {
    return mCont;
  }

  /**
   * Provides the number of additional equal siblings that must exist.
   * Allows the Smart Migrator framework to calculate occurrences.
   * Only valid if overridden in Callback.
   * @return the number of additional copies (default -1).
   */
  public int getMoreOfThis () {
    return mGetmore;
  }

  /**
   * Defines the number of additional equal siblings that must exist.
   * @param more set the number of additional copies.
   */
  public void setMoreOfThis (int more) {
    mGetmore = more;
  }

  /**
   * Defines the number of additional equal siblings that must exist
   * if none is set.
   * @param more set the number of additional copies.
   */
  public void setMoreOfThisIfFirst (int more) {
    // Applies only while unset: after setting 2, a later call with 5 keeps 2.
    mGetmore = mGetmore >= 0 ? mGetmore : more;
  }

  /**
   * Sets/unsets the element for deletion. If a particle is set for
   * deletion no further processing is done (copies, changes, ...).
   * @param del set true for deletion of element, false for normal work.
   */
  public void setDelete (boolean del) {
    toDelete = del;
  }

  /**
   * A deleted particle's element is removed from the document, and its attribute changes, copies
   * and content are ignored.
   */
  public boolean isDelete () {
    return toDelete;
  }

  /**
   * After this the particle has neither name nor attributes and must not be reused.
   */
  void clear () {
    mName = null;
    if (mAtts != null)
      mAtts.clear();
    mAtts = null;
  }

  /**
   * Sets the fill sequence for additional "copies".
   * By default particles are appended ascending.
   * Setting true will add additional copies before.
   */
  public boolean isReverseFill () {
    return reverseFill;
  }

  public void setReverseFill (boolean reverseFill) {
    this.reverseFill = reverseFill;
  }
}
