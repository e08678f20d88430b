package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * <p>Implementation of {@link com.tibco.ax.fw.cfg.pprofiles.IDomainId} as a business object. 
 */
public class OmDomainId extends OmStoreItem implements IDomainId {
    
    /**
     * Returns the (static) moniker, the compound string for this object type. Used by factories
     * @return the moniker string
     */
    public static String getGlobalMoniker() {
        return MONIKER;
    }

    protected String getMoniker() {
        return MONIKER;
    }
    
  /** 
   * Creates an empty object of this type.
   */    
    public OmDomainId() {
        super(getGlobalMoniker());
    }
    
    /** 
     * Creates an object of this type within the given participant, named after the domain type.
     * @param p the container item
     * @param t the type
     * @param id the identity value
     */
    public OmDomainId(OmParticipant p, OmDomainType t, String id) {
        // The entry is named after its domain type, so t must not be null.
        super(p, getGlobalMoniker(), t.getName());
        setDomainType(t);
        // Only the raw identity is stored here, with no canonicalized value, so
        // getCanonicalizedIdentity falls back to it until setIdentity is called.
        setValue(IDENTITY, id);
    }
    
    /**
     * Returns the containing profile object
     * @return the profile
     */
    public IParticipant getProfile() {
        // The parent must be an OmParticipant; any other parent makes this cast fail.
        return (OmParticipant) getParent();
    }   
    
    /**
     * gets the domain type of this object
     * @return the type
     */
    public IDomainType getDomainType() {
        return (IDomainType) rel(R_DOM).getItem();
    }
    
    /** 
     * sets the domain type of this object
     * @param type the new type
     */
    public void setDomainType(IDomainType type) {
        seti(R_DOM, type);
    }
    
    /**
     * gets the id value for this object
     * @return the identity
     */
    public String getIdentity() {
        return getValueAsString(IDENTITY);
    }
    
    /**
     * gets the canonicalized value, falling back to the identity when none is stored
     * @return the string
     */
    public String getCanonicalizedIdentity() {
        String s = getValueAsString(CANONIZED_ID);
        // Both null and "" count as empty, so a stored empty canonical value also yields the raw
        // identity.
        return StringUtils.isEmpty(s) ? getIdentity() : s;
    }
    
    /**
     * sets the id value for this object
     * @param i the new id
     */
    public void setIdentity(String i) {
        // The current domain type decides the canonical form, so link the type before setting the
        // identity. Without a type, the raw value is stored as the canonical one.
        IDomainType t = getDomainType();
        String c = (t == null) ? i : t.canonicalize(i);
        // The canonical value is written before the identity, so both always come from the same
        // input.
        setValue(CANONIZED_ID, c);
        setValue(IDENTITY, i);
    }
    
    /**
     * A cloned domain id gets a placeholder name.
     */
    protected void onCloneSetName(MDynaObj src) {
        setPropertyValue("nid", "Unnamed");
    }
    
  /** 
   * Validates the objects contents
   * @param s the store in use
   */
    public void preSave(SOStore s) {
        // A null or empty identity blocks the save, but a whitespace-only identity passes.
        if (StringUtils.isEmpty(getIdentity())) {
            throw new BCObjectModelException("Domain Identity cannot have empty value");
        }
    }

    /**
     * Exports this domain id as an XML element.
     */
    public Element exp(Element element, XDesc descr) throws B2BException {
        Element rootElem = getExportRoot(element, MONIKER);
        rootElem.setAttribute("_id", this.getName());
        rootElem.setAttribute("desc", this.getDescription());
        // Export needs a linked domain type, because the attribute holds that type's name.
        rootElem.setAttribute("domain", getDomainType().getName());
        rootElem.setAttribute("domId", getIdentity());
        // With a null parent element, the root is returned without being attached.
        if (element != null) {
            element.appendChild(rootElem);
        }
        return rootElem;
    }

    /**
     * The moniker for this type
     */
    public static final String MONIKER = "DomainId";
    
    /**
     * The name of the instance property holding the domain type identifier.
     */
    public static final String DOMAINTYPEOID = "domOid";
    
    /**
     * The name of the instance property holding the identity value
     */
    public static final String IDENTITY = "identity";
    
    /**
     * canonized identity value
     */
    public static final String CANONIZED_ID = "canonicalizedIdentity";
    
  /** the dom relationship property name */
  private static final String R_DOM = "dom";
}
