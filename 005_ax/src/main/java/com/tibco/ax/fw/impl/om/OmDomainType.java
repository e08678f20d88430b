package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * <p>Implementation of {@link com.tibco.ax.fw.cfg.pprofiles.IDomainType} as a business object. 
 */
public class OmDomainType extends OmContextItem implements IDomainType {

    public static final String ENFORCEUNIQUE = "enforceUnique";
    public static final String CODE = "code";
    public static final String CANONIZER = "canonicalizer";
    
  /**
   * The implementation class moniker for this type
   */
    public static final String MONIKER = "DomainType";
    /**
     * This is the code set stored when none is given.
     */
    public static final String CODESET_NONE = "%2E";    // literally "." 

    public static String normalizeCS() { return CODESET_NONE; }
    public static String normalizeCS(String c) {
        // Null and "" both map to CODESET_NONE, so a code set set through here is never empty.
        return StringUtils.isEmpty(c) ? CODESET_NONE : c;
    }
    
  public static String getGlobalMoniker() { return MONIKER; }
  protected String getMoniker() {
    return MONIKER;
  }
  public OmDomainType() { super(getGlobalMoniker()); }
  
  public OmDomainType(OmStoreItem p, String alias) {
    super(p, getGlobalMoniker(), alias);
    // A new type gets the defaults: uniqueness enforced and no code set.
    onCreate();
  }
    
  public boolean getEnforceUnique() {
        return getValueAsBoolean(ENFORCEUNIQUE);
  }
    
  public void setEnforceUnique(boolean b) {
        setValue(ENFORCEUNIQUE, new Boolean(b));
  }
    
  public String getCodeSet() {
        return getValueAsString(CODE);
  }
    
  public void setCodeSet(String code) {
        setValue(CODE, normalizeCS(code));
  }

    public boolean compare(String domain, String codeSet) {
        // Both checks are null-safe. The stored code set is normalized, so to match a type with no
        // code set, pass CODESET_NONE rather than null or "".
        return ObjectUtils.equals(domain, getName())
            && ObjectUtils.equals(codeSet, getCodeSet());
    }
    
  /**
   * get the implementation class that can verify strings according
   * to the domain
   */
  public String getCanonicalizer() {
    return getValueAsString(CANONIZER);
  }
  
  /**
   * set the implementation class that can verify strings according
   * to the domain
   */
  public void setCanonicalizer(String canon) {
    setValue(CANONIZER, canon);
  }
  
    public boolean sameAs(String s) {
        // Exact, case-sensitive match on the name.
        return getName().equals(s);
    }

    /**
     * Sets the defaults of a new domain type.
     */
    public void onCreate() {
        setEnforceUnique(true);
        setCodeSet(null);
    }
    
    /**
     * method takes a domainId value in the format specified by this domain type and verifies
     * it with the configured canonicalizer class; without a usable canonicalizer the value
     * is returned as it was passed in
     */
    public String canonicalize(String value) {
        String clz = getCanonicalizer();
        OmCanonicalizer ca = null;
        try {
            // A new canonicalizer instance is created on every call. A failure to load or create
            // the class, or a class that is not an OmCanonicalizer, leaves ca null, so the value
            // is returned unchanged.
            ca = StringUtils.isEmpty(clz) ? null 
                : (OmCanonicalizer)MiscUtil.createInstance(clz, getClass().getClassLoader());
        } catch (Exception x) {
            ;
        }
        return (ca == null) ? value : ca.verify(value);
    }

	/**
	 * Exports this domain type as a catalog entry element.
	 */
	public Element exp(Element element, XDesc descr) throws B2BException {
        // The element is exported as "Entry" with _id and description, which are the names read
        // back by the type 1 branch of OmDomainTypeCatalog.imp.
        Element rootElem = getExportRoot(element, "Entry");
        rootElem.setAttribute("_id", this.getName());
        rootElem.setAttribute("description", this.getDescription());
        if (element != null) {
            element.appendChild(rootElem);
        }
        return rootElem;
	}

}
