package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.crypto.InitCiphers;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.Oid2Nid;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * Property value support owned by a concrete endpoint object. N.b. This is a
 * value. 
 */
public class OmPropertyValue implements BCConstants, IPropertyValue,Serializable {

  private static final long serialVersionUID = -8105297295892523969L;
  
  /**
   * Fourteen-digit date-time pattern, from year down to seconds with no separators, used for every
   * date read or written here.
   */
  private static final String DATEFMT = "yyyyMMddHHmmss";
  
  /**
   * Establish an instance of this definition. 
   * 
   * @param def
   */
  public OmPropertyValue(OmPropertyDefinition def) {
    // The default is taken without any repository context, and mBase stays null until set is
    // called.
    mVal = def.getDefaultValue();
    mDef = def;
  }
  
  /**
   * Establish an instance of this definition. 
   * 
   * @param def
   */
  public OmPropertyValue(OmStoreItem i, OmPropertyDefinition def) {
    // When the definition has an object invoker, the owner itself is passed as well as its
    // repository; a null owner gives null for both.
    if (def.hasObjectInvoker())
      mVal = def.getDefaultValue(i ==null ? null : (IRepository)i.ss(),i);
    else
      mVal = def.getDefaultValue(i ==null ? null : (IRepository)i.ss());
    
    mDef = def;
    set(i);
  }
  
  public String getName(){
    return mDef.getName();
  }
  
  /**
   * Ensure our value is a String. If the value's datatype is List, it is 
   * serialised using the vertical bars in between elements.
   * 
   * @return string representation of our value.
   */
  public String getStringValue(){
    // A LIST value is joined with bars when it is a List and passed through when it is already a
    // String; any other kind gives an empty string.
    String ret = "";
    
    if (BCPropertyDataType.LIST==mDef.getFlavor()){
      if (mVal instanceof List){
        List lst = (List)mVal;
        ret = serialize(lst);
      } else if (mVal instanceof String) {
        ret = (String) mVal;
      }
    } else {
      ret= toString();
    }

    return ret; 
  }
  
  /**
   * Get a representation of our runtime value suitable for cloning
   *  
   * @return the value to clone from
   */
  public Object getValueForClone(){
    // For enumerated java constants the value is resolved by name, the owner is told about the
    // constant found, and its toString is returned; a failed lookup returns an empty string.
    Object val = null;
    
    if (mDef.hasEnumJavaObject()){
      OmStoreItem ii = resolveJavaConstantByName(mVal);
      if (ii!=null)
        mBase.onPropertyJavaConstant(ii);
      val = ii==null ? "" : ii.toString();
    } else{
      val = toString();
    }
    return val;
  }
  
  /**
   * Get value associated with a OmUploadedFile, or OmKeystoreItem depending
   * on whether this represents a certificate, private key or uploaded file 
   * property.  
   * 
   * @return the resolved value
   */
  public Object getValue(){
    // Only raw values that are not yet store items are converted. Uploaded files and credentials
    // cache the looked-up object, or null, in mVal, and dates cache a successful parse. Passwords
    // and lists are decoded again on each call, and mVal keeps their stored form.
    BCPropertyDataType dt = mDef.getFlavor();
    Object obj = mVal;
    if (!(obj instanceof OmStoreItem))
      if(BCPropertyDataType.UPLOADED_FILE==dt){
        if (obj!=null){
          IUploadedFileCatalog cat = OmUtil.cs(mBase.ss()).getUploadedFileCatalog();
          String path = obj.toString();
          // Only repository paths are resolved; any other non-null string becomes null, and that
          // null is cached.
          if (path.startsWith("tibcobc://")){
            String oid = BCUtils.splitOidFromRepoPath(path);
            obj = cat.getUploadedFileByOid(oid);
          } else{ 
            obj =  null;
          }
        }
        mVal = obj;
      } else if ((BCPropertyDataType.CRED_PKEY==dt)||
                 (BCPropertyDataType.CRED_CERT==dt)){
        // look the credential up in the keystore by its oid
        if (obj!=null){
          OmKSHelper ks = OmUtil.ks(mBase.ss());
          String path = obj.toString();
          // A string that is not a repository path is kept as is and used directly as the keystore
          // oid.
          if (path.startsWith("tibcobc://")){
            path = BCUtils.splitOidFromRepoPath(path);
          }
          obj = StringUtils.isNotEmpty(path) ? ks.getItemByOid(path) : null;
        }
        mVal = obj;
      } else if (BCPropertyDataType.PASSWORD==dt){
        try {
          String s = MiscUtil.nullToBlank(obj);
          obj = StringUtils.isEmpty(s) ? null : 
            getItem().isMaster() ? MiscUtil.undoSecret(s, getItem().ms()) :
            InitCiphers.unObfuscate(s);
        } catch (Exception e){
          throw new BCSecurityException(e);
        }
      } else if (BCPropertyDataType.LIST==dt){
        // Break out into a List
        obj = deserialize(obj);
      } else if (BCPropertyDataType.DATE==dt){
       // A parse failure returns null for this call but leaves the raw string in mVal.
       if (!(obj instanceof Date) && obj!=null) {
         try {
           obj = new SimpleDateFormat(DATEFMT).parse(obj.toString());
           mVal = obj;
         } catch (Exception ex){
           obj = null;
         }
       }
      }

    return obj;
  }
  
  public void setValue(Object value){
    setValue(value,false);
  }
  
  /**
   * asis affects only passwords: when it is true the string is stored without encryption. Every
   * branch ends by marking the owner modified and replacing mVal.
   */
  public void setValue(Object value,boolean asis){
    BCPropertyDataType dt = mDef.getFlavor();
    Object obj = value;
    
    if (BCPropertyDataType.UPLOADED_FILE==dt){
      if (obj instanceof OmUploadedFile){
        OmUploadedFile f = (OmUploadedFile) obj;
        // A file with an empty oid is stored as null and is not reported to the owner.
        if (StringUtils.isEmpty(f.getOid()))
          obj = null;
        if (mBase!=null && obj!=null)
          mBase.onAddFile(f);
      }
      mVal = obj;
      
    } else if ((BCPropertyDataType.CRED_PKEY==dt)
        || (BCPropertyDataType.CRED_CERT==dt)) {
      if (obj instanceof OmKeyStoreItem && mBase!=null) {
        OmKeyStoreItem kss = (OmKeyStoreItem) obj;
        mBase.onAddCredential(kss);
      }
      mVal = obj;
    } else if (BCPropertyDataType.PASSWORD==dt){
      try {
        String s = MiscUtil.nullToBlank(obj);
        // Empty input is stored as null rather than as an encrypted empty string.
        obj = asis ? s :
          StringUtils.isEmpty(s) ? null : 
          getItem().isMaster() ? MiscUtil.doSecret(s, getItem().ms()) :
          InitCiphers.obfuscate(s);
      } catch (Exception e){
        throw new BCSecurityException(e);
      }
    } else if (BCPropertyDataType.LIST==dt){
      // Collapse into a String
      if (value instanceof List){
        List lst = (List) value;
        obj = serialize(lst);
      } else if (value instanceof String){
        // already serialised, keep as is
      } else {
        // Anything else, including null, clears a list value.
        obj = null;
      }
    } else if (BCPropertyDataType.INTEGER==dt || BCPropertyDataType.TIME==dt){
      // INTEGER and TIME share integer parsing; for example, "42" gives 42, and blank or null
      // gives 0 through safeGetInt.
      String s = MiscUtil.nullToBlank(value);
      obj = safeGetInt(s);
    } else if (BCPropertyDataType.DECIMAL==dt){
      String s = MiscUtil.nullToBlank(value);
      obj = safeGetDouble(s);
    } else if (BCPropertyDataType.DATE==dt){
      try {
        if (value instanceof Date){
          obj = value;
        } else {
          String s = MiscUtil.nullToBlank(value);
          obj = StringUtils.isEmpty(s) ? null : new SimpleDateFormat(DATEFMT).parse(s);
        }
      } catch (ParseException ex){
        obj= null;
      }
    } else if (BCPropertyDataType.BOOLEAN==dt){
      String s = MiscUtil.nullToBlank(value);
      // Blank gives FALSE; otherwise Boolean.valueOf applies, so any text other than a
      // case-insensitive "true" gives FALSE.
      obj = StringUtils.isEmpty(s) ? Boolean.FALSE : Boolean.valueOf(s);
    }
    
    touch();
    mVal = obj;
  }
  
  public IPropertyDefinition getDefinition(){
    return mDef;
  }
  
  public boolean isOverridable(){
    return mDef == null ? false : mDef.isBindingOverridable();
  }
  
  public boolean isSelfServicable(){
    return mDef == null ? false : mDef.isSelfServicable();
  }
  
  /**
   * Store items render as their repository path and dates as DATEFMT text. A DATE value that is
   * not a Date, or a null value, renders as an empty string.
   */
  public String toString(){
    BCPropertyDataType dt = getDefinition().getFlavor();
    String ret = "";
    
    if (mVal instanceof OmStoreItem)
      ret = ((OmStoreItem)mVal).getRepositoryPath();
    else if (mVal != null){
      if (BCPropertyDataType.DATE==dt){
        if (mVal instanceof Date) 
          ret = new SimpleDateFormat(DATEFMT).format((Date) mVal);
      } else
          ret = mVal.toString();
    }
    
    return ret;
  }
    
  /**
   * xptr is the uploaded-file GUID read from the XML, and when present it takes precedence over
   * the value. The value is XML-decoded first, and a java constant given as a repository path
   * becomes its name. Passwords are stored verbatim because the XML already holds the stored form,
   * and a date that fails to parse becomes null.
   */
  public void setValueFromXml(Object value,Object xptr){
    BCPropertyDataType dt = getDefinition().getFlavor();
    Object v = MiscUtil.nullToBlank(value);
    
    if (v instanceof String)
      v = XmlParserUtil.decodeXmlContent((String)v);
    
    if (mDef.hasEnumJavaObject()){
      v = resolveJavaConstantByOid(v);
    }

    if (BCPropertyDataType.PASSWORD==dt){
      mVal = v;
    } else if (BCPropertyDataType.DATE==dt){
      try {
        mVal = new SimpleDateFormat(DATEFMT).parse(v.toString());
      } catch (Exception ex){
        mVal= null;
      }
    } else {
      if (BCPropertyDataType.UPLOADED_FILE==dt){
        // value is a file repository path, look it up
        String id = v.toString();
        Object ff = null;
        // A GUID lookup goes through mBase's catalog. Without an xptr, a repository path is kept
        // in a FileWrapper and any other string becomes null.
        if (xptr!=null){
          OmUploadedFileCatalog cat = (OmUploadedFileCatalog)
              OmUtil.cs(mBase.ss()).getUploadedFileCatalog();
          ff = cat.getUploadedFileByGUID(xptr.toString());
        } else if (id.startsWith("tibcobc://"))
          ff = new FileWrapper(id);
        v = ff;
      } 
      // Routed through setValue so type conversion and the modified flag still apply; a stored
      // FileWrapper is later resolved by getValue through its path.
      setValue(v);
    }
  }
  
  /**
   * Carries a repository path until getValue resolves it; toString returns that path, so it is
   * read the same way as a raw path string.
   */
  private class FileWrapper implements Serializable {
    private static final long serialVersionUID = 3154558238719605361L;
    String m_id = null;
    public FileWrapper(String id){
      m_id = id;
    }
    public String toString(){
      return m_id;
    }
  }
  
  public OmStoreItem getItem(){
    return mBase;
  }
  
  public void set(OmStoreItem owner){
    mBase = owner;
  }
  
  /**
   * Copies through the clone form: the value rendered by getValueForClone is read back as XML with
   * no xptr, and the copy has no owner set.
   */
  public OmPropertyValue copy(){
    OmPropertyValue ret = new OmPropertyValue(mDef);
    int dummy =0;
    ret.setValueFromXml(getValueForClone(),dummy);
    return ret;
  }

  /**
   * Uploaded files are written by GUID in _xptr with no value attribute, java constants by their
   * name, and everything else by toString.
   */
  public String toXml() {
    Map m = MiscUtil.newListMap();
    
    m.put("_id",mDef.getName());
    if (BCPropertyDataType.UPLOADED_FILE==mDef.getFlavor()){
      OmUploadedFile uf = (OmUploadedFile) getValue();
      m.put("_xptr",uf==null ? "" : uf.getGUID());
    }  else if (mDef.hasEnumJavaObject()){
      m.put("value",resolveJavaConstantByOid(mVal));
    } else{
      m.put("value",toString());
    }
    
    return StringUtil.ln(StringUtil.sb(256),
        XmlParserUtil.formXmlElemWithAttrsE("Property",m)).toString();
  }
  
  /**
   * Returns a GUID only for uploaded-file properties whose value resolves to a file; every other
   * case returns null.
   */
  public String toXptr(){
    if (BCPropertyDataType.UPLOADED_FILE==mDef.getFlavor()){
      OmUploadedFile uf = (OmUploadedFile) getValue();
      return uf==null ? null : uf.getGUID();
    } 
    
    return null;
  }
  
  public String toValue(){
    if (mDef.hasEnumJavaObject()){
      return resolveJavaConstantByOid(mVal);
    } 
    return toString();
  }
  
  /**
   * Store form of the Property element; java constant values are resolved
   * by name and reported to the owning item.
   * 
   * @return the Property element as xml
   */
  public String toStore() {
    Map m = MiscUtil.newListMap();
    
    String val;
    if (mDef.hasEnumJavaObject()){
      OmStoreItem ii = resolveJavaConstantByName(mVal);
      if (ii!=null)
        mBase.onPropertyJavaConstant(ii);
      val = ii==null ? "" : ii.toString();
    } else{
      val = toString();
    }

    // Unlike toXml, this adds a displayName attribute and writes uploaded files through toString
    // rather than by GUID.
    m.put("_id",mDef.getName());
    m.put("value",val);
    m.put("displayName",mDef.getDisplayName());
    return StringUtil.ln(StringUtil.sb(256),
        XmlParserUtil.formXmlElemWithAttrsE("Property",m)).toString();
  }
  
  /**
   * Nullify our propery value but remove the constituent resource if we
   * own it (as we might own uploaded files).
   */
  public void removeCurrentValue(){
    // The finally block clears mVal on every path, including the early returns for non-file types
    // and for a missing file.
    try{
      if (BCPropertyDataType.UPLOADED_FILE != mDef.getFlavor())
        return;
      
      OmUploadedFile f = (OmUploadedFile) getValue();
      
      if (f==null)
        return;
      
      String ooid = f.getOwnerOid();
      // The catalog entry is removed only when this value's owner also owns the file; a file owned
      // by another item stays in the catalog.
      if (ObjectUtils.equals(ooid,mBase.getOid())){
        mBase.getItemStore().getRepository().getCommonStore().
            getUploadedFileCatalog().removeUploadedFile(f);
      } 
    } finally {
      mVal = null;
    }
  }
  
  // Helper to convert list property type into a pipe-delimited list
  private String serialize(List lst){
    // Elements are joined with '|'; dates use DATEFMT and Oid2Nid entries contribute only their
    // oid. For example, ["a", TRUE, 7] gives "a|true|7", and a null list gives an empty string.
    StringBuffer b = StringUtil.sb(512);
    for (int i = 0; lst != null && i < lst.size(); ++i){
      Object o = lst.get(i);
      if (b.length() > 0){
        b.append("|");
      }
      if (o instanceof Date) {
        Date d = (Date) o;
        SimpleDateFormat df = new SimpleDateFormat(DATEFMT);
        b.append(df.format(d));
      } else if (o instanceof Oid2Nid) {
        Oid2Nid o2n = (Oid2Nid) o;
        b.append(o2n.getOid());
      } else{
        b.append(o);
      }
    }
    return b.toString();     
  }
  
  // Helper for property with data type list
  private List deserialize(Object obj){
    List lst = new ArrayList();
    
    if (obj == null)
      return lst;
    
    // StringUtils.split drops empty tokens, so "a||b" gives two tokens.
    String[] tkns = obj==null ? null : StringUtils.split(obj.toString(),"|");
    // The element type chooses the parse. Tokens of an unrecognised type are skipped, unparseable
    // dates are dropped and bad numbers become 0; for example, Integer "1|x|3" gives [1, 0, 3].
    String elem = mDef.getCollectionElementType();
    
    if (MiscUtil.isEmptyArray(tkns))
      return lst;
    
    for (int i = 0; i < tkns.length; ++i){
      if ("Date".equalsIgnoreCase(elem)){
        try {
          SimpleDateFormat df = new SimpleDateFormat(DATEFMT);
          lst.add(df.parse(tkns[i]));
        } catch (ParseException ex){}
      } else if ("Boolean".equalsIgnoreCase(elem)){
        lst.add(Boolean.valueOf(tkns[i]));
      } else if ("Integer".equalsIgnoreCase(elem)){
        lst.add(safeGetInt(tkns[i]));
      } else if ("Double".equalsIgnoreCase(elem)){
        lst.add(safeGetDouble(tkns[i]));
      } else if ("String".equalsIgnoreCase(elem)){
        lst.add(tkns[i]);
      } else if ("oid2nid".equalsIgnoreCase(elem)){
        // For oid2nid the first token calls filteroid2nid, which fills the list from all tokens
        // and returns true, so the loop ends there.
        if (filteroid2nid(lst,tkns)){
          return lst;
        } else{
          lst.add(new Oid2Nid(tkns[i]));
        }
      }
    }
    
    return lst;     
  }
  
  //Specially handle the case of Oid2Nid collection element type.
  private boolean filteroid2nid(List list, String[] tkns){
  
  	boolean filtered = false;
  	String elem = mDef.getCollectionElementType();

  	if("oid2nid".equalsIgnoreCase(elem)){

  		int len = tkns.length;
  		if(len > 0){
  			// Each token is matched against the definition's list value for the owner. Each match
  			// is copied into a new Oid2Nid that keeps its nid, and tokens with no match are left
  			// out.
  			List newList = (List)mDef.getListValue(mBase);
  			for (int i = 0; i < tkns.length; ++i){
  				int lst_len = newList.size();
  				for(int j = 0; j < lst_len; j++){
  					Oid2Nid o2n = (Oid2Nid)newList.get(j); 
  					if(o2n.getOid().equals(tkns[i])){
  						Oid2Nid o2ntmp = new Oid2Nid(o2n.getOid());
  						o2ntmp.setNid(o2n.getNid());
  						list.add(o2ntmp);
  						break;
  					}
  				}
  			}
  			filtered = true;
  		}
  		else
  			filtered = true;
  	}
  	return filtered;
  }

  /**
   * With no owner there is nothing to flag.
   */
  private void touch(){
    if (mBase!=null)
      mBase.setModified(true);
  }
  
  /**
   * Repository paths go to findByRepoPath; other text goes to the enumeration class's static
   * findByName(IRepository, String). Reflection errors print a stack trace and give null.
   */
  private OmStoreItem resolveJavaConstantByName(Object name){
    String n = name==null ? "" : name.toString();
    if (n.startsWith("tibcobc://")){
      // see if value corresponds to installed constant java object
      return findJavaConstantByOid(n);
    }
    
    IRepository rp = mBase.getItemStore().getRepository();
    String z = mDef.getEnumerationJavaClass();
    OmStoreItem ret = null;
    try {
      ret = (OmStoreItem) MiscUtil.loadClass(z, getClass().getClassLoader()).    
          getDeclaredMethod("findByName", 
              new Class[]{IRepository.class,String.class}).invoke(
                  null, new Object[]{rp,n});
    } catch (Exception ex){
      ex.printStackTrace();
      ret = null;
    }
    
    return ret;
  }
  
  // Get us the readable constant java type
  private String resolveJavaConstantByOid(Object v){
    // Text that is not a repository path is returned unchanged; a path that resolves to nothing
    // gives an empty string.
    String n = v==null ? "" : v.toString();
    
    if (!n.startsWith("tibcobc://"))
      return n;

    OmStoreItem ret = findJavaConstantByOid(n);

    return ret==null ? "" : ret.getName();
  }
  
  private OmStoreItem findJavaConstantByOid(String path){
    IRepository rp = mBase.getItemStore().getRepository();
    String z = mDef.getEnumerationJavaClass();
    OmStoreItem ret = null;

    try {
      ret = (OmStoreItem) MiscUtil.loadClass(z, getClass().getClassLoader()).    
          getDeclaredMethod("findByRepoPath", 
              new Class[]{IRepository.class,String.class}).invoke(
                  null, new Object[]{rp,path});
    } catch (Exception ex){
      ex.printStackTrace();
      ret = null;
    }
    
    return ret;
  }
  
  /**
   * Lets copy reach the two-object overload with a null xptr; dummy is ignored.
   */
  protected void setValueFromXml(Object value,int dummy){
    setValueFromXml(value,null);
  }
  
  // Turn a string from the optional Value attribute into a number that
  // we substitute if not recognised.
  private Double safeGetDouble(String s){
    // Unparseable or blank text becomes 0.0.
    Double d = null;
    try {
      d = new Double(s);
    } catch (NumberFormatException ex){
      d = new Double(0);
    }
    return d;
  }
  
  /**
   * The range is checked on a Double before the int parse: "3000000000" gives Integer.MAX_VALUE,
   * "-3000000000" gives Integer.MIN_VALUE, and "abc" or blank gives 0. In-range text that Integer
   * rejects, such as "1.5", also ends as 0.
   */
  private Integer safeGetInt(String s){
    Integer n = null;
    try {
      // Check we're in range for an int as intValue truncates
      // if we're too large.
      Double ddd = new Double(s);

      if (ddd > Integer.MAX_VALUE){
        n = new Integer(Integer.MAX_VALUE);
      } else if (ddd < Integer.MIN_VALUE){
        n = new Integer(Integer.MIN_VALUE);
      } else {
        n = new Integer(s);
      }
    } catch (NumberFormatException ex){
      n = new Integer(0);
    }
    return n;    
  }
  
  private OmPropertyDefinition  mDef = null; 
  // raw value: a String, a FileWrapper, an OmStoreItem or a converted value
  private Object                mVal = null;
  /**
   * Owning item; it stays null until set is called and is needed for repository, catalog and
   * keystore lookups.
   */
  private OmStoreItem           mBase = null; 

@Override
public Element exp() throws B2BException {
	return exp(null);
}

@Override
public Element exp(Element element) throws B2BException {
	// A fresh TYPE_INITING descriptor collects exported files when the caller supplies none.
	return exp(element, new XDesc(XDesc.TYPE_INITING));
}

@Override
public Element exp(Element element, XDesc descr) throws B2BException {
	// Writes _id, the string value and _xptr. For uploaded files, the file object is also recorded
	// in descr's file map under its GUID. The new element is appended to element when one is
	// given.
	Element rootElem = Utils.getExportRoot(element, "Property");
	rootElem.setAttribute("_id", this.getName());
	rootElem.setAttribute("value", this.getStringValue());
	String xptr = this.toXptr();
	rootElem.setAttribute("_xptr", xptr);
	if (xptr != null) {
		OmUploadedFile ul = (OmUploadedFile) this.getValue();
		descr.getFiles().put(ul.getGUID(), ul);
	}
	if (element != null)
		element.appendChild(rootElem);
	return rootElem;
}


}
