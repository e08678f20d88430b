/*
 * Holds one property definition as a map of setting names to string values, filled while parsing a
 * Property element and written back out by toXml. Each child element's local name becomes a key
 * whose value is that element's value attribute. Typed getters read these strings and supply
 * defaults. Default and enumerated values come either from literal strings, converted by datatype
 * or enumerationType in getDV and getEnums, or from a configured Java class and method called by
 * reflection in realizeJM and realizeIJM. The literal default is tried first, before any
 * reflection.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class OmPropertyDefinition extends OmSaxHandler implements IPropertyDefinition{
	public OmPropertyDefinition(XmlHandlerBase backToHandler, String name)
    {
		super(backToHandler, OmUtil.createMapWith_ID(name));
		
    }
	
	public OmPropertyDefinition(String name)
    {
        setName(name);
    }

    public OmPropertyDefinition(String name, BCPropertyDataType type)
    {
        this(name);
        // The datatype is stored as text, and getFlavor turns it back into a BCPropertyDataType
        // through fromString.
        m_props.put("datatype", type.toString());
        // An empty default makes getDV return null for the numeric, date and boolean types instead
        // of a parsed value.
        m_props.put("defaultValue", "");
    }
    
    public String getPropertyDefinitionName()
    {
    	return getName();
    }
    protected void starte(String uri, String ln, String qn, Map atts) throws SAXException
    {
        // The value attribute is stored under the element's local name after passing through
        // nullToBlank, so a later element with the same name replaces an earlier one.
        m_props.put(ln, MiscUtil.nullToBlank(atts.get("value")));
    }

    protected void ende(String uri, String ln, String qn, String data) throws SAXException
    {
        if ("Property".equals(ln))
        {
            // Writing "true" when the setting is absent matches the default that isSystemDefined
            // uses, and makes toXml emit it explicitly.
            if (m_props.get("isSystemDefined") == null)
            {
                m_props.put("isSystemDefined", "true");
            }
            resetDocumentHandler();
        }
    }
    /**
     * The copy shares the same m_props and mDecs map objects as this instance, so a put through
     * either one is seen by both.
     */
    public OmPropertyDefinition copy() {
        OmPropertyDefinition d = new OmPropertyDefinition(getName());
        d.m_props =m_props;
        d.mDecs=mDecs;
        return d;
    }



    public String toXml()
    {
        StringBuffer buf = StringUtil.sb(1024);
        // When the descriptors have no _id, the name is written into mDecs itself, so the entry
        // remains after this call returns.
        if(mDecs.get("_id")==null)
        	mDecs.put("_id", getName());
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("Property", mDecs));
        {
            // Each entry of m_props becomes one child element whose value attribute holds the
            // entry's value, in the map's iteration order.
            for (Iterator it = m_props.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry ent = (Map.Entry) it.next();
                String key = (String) ent.getKey();
                StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrE(key, "value", ent.getValue()));
            }
        }

        StringUtil.ln(buf, XmlParserUtil.toEndElement("Property"));

        return buf.toString();
    }
    
    public String toStore()
    {
        return toXml();
    }
    
    public String getDisplayName()
    {
        // Falls back to the definition's name when no displayName has been set.
        return MiscUtil.getAsString((String) m_props.get("displayName"), getName());
    }

    public void setDisplayName(String s)
    {
        m_props.put("displayName", MiscUtil.nullToBlank(s));
        touch();
    }
    
    public String getDescription()
    {
    	return MiscUtil.nullToBlank(getDescByName("description"));
    }

    public BCPropertyDataType getFlavor()
    {
        // A missing datatype is read as "string".
        return BCPropertyDataType.fromString(MiscUtil.getAsString((String) m_props.get("datatype"), "string"));
    }
    
    protected BCPropertyDataType getFlavor(String propName)
    {
        return BCPropertyDataType.fromString(MiscUtil.getAsString((String) m_props.get(propName), "string"));
    }
    
	public boolean isEnum() {
		return BCPropertyDataType.ENUM == getFlavor();
	}
	
	/**
	 * An enumeration never reports an invoking class, even when invokingJavaClass or
	 * invokingJavaObject is set.
	 */
	public boolean hasInvokingClass(){
		boolean b=false;
		if(!isEnum()){
			if(StringUtils.isNotEmpty((String)m_props.get("invokingJavaClass"))||StringUtils.isNotEmpty((String)m_props.get("invokingJavaObject"))){
				b=true;
			}
				
		}
		return b;
		
	}
	

	public boolean hasInvokingMethod() {
		boolean b=false;
		if(!isEnum()){
			if(StringUtils.isNotEmpty((String)m_props.get("invokingMethod"))){
				b=true;
			}
				
		}
		return b;
	}
	public boolean hasEnumeratedObjects() {
    	boolean b=false;
        if(isEnum()){
			if(StringUtils.isNotEmpty((String)m_props.get("enumerationJavaClass"))||StringUtils.isNotEmpty((String)m_props.get("enumeratedValues"))){
				b=true;
			}
				
        }
		return b;
	}

    public Object[] getEnumeratedObjects(IRepository repo)
    {
    	// hasJavaConstants checks only that enumerationJavaClass is present, so even an empty
    	// class name chooses reflection over the literal enumeratedValues list.
    	return hasJavaConstants()? realizeEO(repo,null):getEnums();
    }
    public Object[] getEnumeratedObjects(IRepository repo,IStoreItem item)
    {
    	return hasJavaConstants()? realizeEO(repo,item):getEnums();
    }
    public Object getInvokingObjects(IRepository repo,IStoreItem item)
    {
    	return realizeIO(repo,item);
    }
    

    private Object[] getEnums()
    {
        // Without enumeratedValues the result is an empty array, not null.
        String s = (String) m_props.get("enumeratedValues");
        if (s == null) {
            return new Object[0];
        }
        // StringTokenizer skips empty tokens, so "a||b" gives two values, not three.
        StringTokenizer tkz = new StringTokenizer(s, "|");
        List l=new ArrayList();
        while (tkz.hasMoreTokens())
        {
        	String tkn = tkz.nextToken();
            // Conversion follows enumerationType, not datatype. For example, with enumerationType
            // "Double", "1|2.5|x" gives 1.0, 2.5 and 0.0, because the unparseable token becomes 0.
            if(isDecimalType()){
                l.add(safeGetDouble(tkn));
                continue;
            }
            if(isIntegerType()){
                l.add(safeGetInt(tkn));
                continue;
            }
            l.add(tkn);
        }
        return l.toArray(new Object[0]);
    }
    
    public boolean isTextBox()
    {
        return MiscUtil.getAsBoolean((String) m_props.get("isTextBox"), false);
    }
    
    public int getTextBoxHeight()
    {
        // Returns -1 when the property is not a text box. Otherwise the height defaults to 1 row
        // and the width to 25.
        return isTextBox() ? MiscUtil.getAsInt((String) m_props.get("height"), 1) : -1;
    }

    public int getTextBoxWidth()
    {
        return isTextBox() ? MiscUtil.getAsInt((String) m_props.get("width"), 25) : -1;
    }

    public boolean isRequired()
    {
        return MiscUtil.getAsBoolean((String) m_props.get("isRequired"), false);
    }

	public Object getDefaultValue(IRepository repo) {
    	// Three sources are tried in order: an enumeration class, then an object invoker with a
    	// default-value method, then the literal default. Both reflective branches still return
    	// the literal default first when it is non-empty.
    	return hasJavaConstants()? realizeDF(repo,null):(hasObjectInvoker()? realizeIDF(repo,null):getDV());
	}

	public Object getDefaultValue(IRepository repo,IStoreItem item) {
    	return hasJavaConstants()? realizeDF(repo,item):(hasObjectInvoker()? realizeIDF(repo,item):getDV());
	}

    public Object getDefaultValue()
    {
    	// With no item, realizeIDF can give only the literal default or null, because realizeIJM
    	// returns null whenever its item is null.
    	return hasJavaConstants()? realizeDF(null,null):(hasObjectInvoker()? realizeIDF(null,null):getDV());
    }

    public Object getDefaultValue(IStoreItem item)
    {
    	return hasJavaConstants()? realizeDF(null,item):(hasObjectInvoker()? realizeIDF(null,item):getDV());    }

    public Object getListValue(IStoreItem item)
    {
    	// The reflective path runs only when invokingMethod is set and the property is not an
    	// enumeration. It then needs a non-null item to produce anything but null.
    	return hasInvokingMethod()? realizeIO(null,item):getDV();
    }
    public Object getListValue(IRepository repo,IStoreItem item)
    {
    	return hasInvokingMethod()? realizeIO(repo,item):getDV();
    }

	protected Object getDV() {
        String dv = MiscUtil.getAsString((String) m_props.get("defaultValue"), "");
        BCPropertyDataType dt = getFlavor();

        // For enumerations the type comes from enumerationType. An empty default gives null for
        // Integer and Double, and "" for any other enumeration type.
        if (isEnum())
        {
            if(isIntegerType())
                return StringUtils.isEmpty(dv) ? null : safeGetInt(dv);
            if(isDecimalType()){
                return StringUtils.isEmpty(dv) ? null : safeGetDouble(dv);
            }
            return dv;
        }else if (BCPropertyDataType.INTEGER == dt || BCPropertyDataType.TIME == dt){
            return StringUtils.isEmpty(dv) ? null:safeGetInt(dv);
        }
        else if (BCPropertyDataType.DECIMAL == dt){
            return StringUtils.isEmpty(dv) ? null:safeGetDouble(dv);
        }
        else if (BCPropertyDataType.DATE == dt){
        	try {
                // The stored text must match the 14-digit pattern yyyyMMddHHmmss. A ParseException
                // gives null instead of an error.
                return StringUtils.isEmpty(dv) ? null:(new SimpleDateFormat("yyyyMMddHHmmss")).parse(dv);
            }
            catch (ParseException e) {
                return null;
            }
        }
        else if (BCPropertyDataType.BOOLEAN == dt){
            // Boolean(String) is true only for "true" in any letter case, so a value such as "yes"
            // gives false.
            return StringUtils.isEmpty(dv)? null:new Boolean(dv);
        }
        return dv;
	}

    public void setDefaultValue(Object o)
    {
        // Numeric defaults are normalized before they are stored. For example, "3" for DECIMAL is
        // stored as "3.0", and "7.9" for INTEGER becomes "0" because safeGetInt rejects
        // non-integer text.
        String dv = MiscUtil.nullToBlank(o);
        BCPropertyDataType dt = getFlavor();
        if(isEnum()){
            // Blank input is stored unchanged, so getDV later reads it as no default.
            if(StringUtils.isNotBlank(dv)){
                if(isDecimalType()){
                    dv=safeGetDouble(dv).toString();
                }else if(isIntegerType()){
                    dv=safeGetInt(dv).toString();          
                }
            }
        }else if (BCPropertyDataType.INTEGER == dt || BCPropertyDataType.TIME == dt){
            if(StringUtils.isNotBlank(dv)){
                dv=safeGetInt(dv).toString();
            }
        }
        else if (BCPropertyDataType.DECIMAL == dt){            
            if(StringUtils.isNotBlank(dv)){
                dv=safeGetDouble(dv).toString();
            }
        }
        m_props.put("defaultValue", dv);
        // Of the setters shown, only this one sets the edited flag. The others call touch alone.
        setEdited(true);
        touch();
    }
    
    public void setProperty(String prop, Object o)
    {
    	// An empty key or a null value is ignored. Unlike the typed setters, this method calls
    	// neither touch nor setEdited.
    	if(!StringUtils.isEmpty(prop)&&(o!=null))
    		m_props.put(prop, o.toString());
    }
    
    public Map getPropertiesForEdit(){
    	// Returns the live backing map, so callers that change it change this definition directly.
    	return m_props;
    }

    public boolean isBindingOverridable()
    {
        // A property shown only at binding time counts as overridable even without
        // isBindingOverridable.
        return MiscUtil.getAsBoolean((String) m_props.get("isBindingOverridable"), false) || isVisibleAtBindingTimeOnly();
    }

    public boolean isSelfServicable()
    {
        return MiscUtil.getAsBoolean((String) m_props.get("isSelfServicable"), false);
    }

    public void setSelfServiceable(boolean val)
    {
        m_props.put("isSelfServicable", Boolean.toString(val));
        touch();
    }

    public String getUiHint()
    {
        return (String) m_props.get("uiHint");
    }

    public void setUiHint(String val)
    {
        m_props.put("uiHint", MiscUtil.nullToBlank(val));
        touch();
    }
    
    public String getSelfServiceToolTip()
    {
        return (String) m_props.get("selfServiceToolTip");
    }

    public void setSelfServiceToolTip(String toolTip)
    {
        m_props.put("selfServiceToolTip", MiscUtil.nullToBlank(toolTip));
        touch();
    }
    
    public boolean isSystemDefined()
    {
        // Defaults to true when absent, which is consistent with ende filling the value in during
        // parsing.
        return MiscUtil.getAsBoolean((String) m_props.get("isSystemDefined"), true);
    }

    public boolean isSelfServiceSettable()
    {
        return MiscUtil.getAsBoolean((String) m_props.get("selfServiceSettable"), true);
    }

    public void setSelfServiceSettable(boolean val)
    {
        m_props.put("selfServiceSettable", Boolean.toString(val));
        touch();
    }
    
    public String getBelongsToProtocolMetaSetting()
    {
        return MiscUtil.getAsString((String) m_props.get("belongsToProtocolMetaSetting"), "");
    }
    
    public void setBelongsToProtocolMetaSetting(String val)
    {
        m_props.put("belongsToProtocolMetaSetting", MiscUtil.nullToBlank(val));
        touch();
    }
    
    public boolean isHidden()
    {
        return MiscUtil.getAsBoolean((String) m_props.get("isHidden"), false);
    }

    public void setHidden(boolean hidden)
    {
        m_props.put("isHidden", Boolean.toString(hidden));
        touch();
    }
    
    public boolean isVisibleAtBindingTimeOnly()
    {
        return MiscUtil.getAsBoolean((String) m_props.get("isVisibleAtBindingTimeOnly"), false);
    }
    public boolean isInSummaryViewOnly()
    {
        return MiscUtil.getAsBoolean((String) m_props.get("showInSummary"), false);
    }
    public boolean isInTransaction()
    {
        return MiscUtil.getAsBoolean((String) m_props.get("showInTransactionView"), false);
    }
    
    public boolean getIsBindingModifier()
    {
        return MiscUtil.getAsBoolean((String) m_props.get("isBindingModifier"),false);
    }
    public boolean isEnumsMultiSelect()
    {
        // Only the exact string "true" counts here.
        return Boolean.TRUE.toString().equals(m_props.get("enumerationMultiSelect"));
    }

	public boolean isList() {
		return BCPropertyDataType.LIST == getFlavor();
	}
	
	public boolean isDict() {
		return BCPropertyDataType.DICT == getFlavor();
	}

    public String getCollectionElementType(){
    	// Enumerations report enumerationType, lists listType and dictionaries dictType. These can
    	// be null when the key is absent, while any other type gives "".
    	if(isEnum()){
    		return (String)m_props.get("enumerationType");
    	}else if(isList()){
    		return (String)m_props.get("listType");
    	}else if( isDict()){
    		return (String)m_props.get("dictType");
    	}else
    		return "";
    }
    
    public String getEnumerationJavaClass(){
		return isEnum()?(String)(m_props.get("enumerationJavaClass")):null;
	}
	
	public String getInvokingJavaClass(){
		return hasInvokingClass()?(String)(m_props.get("invokingJavaClass")):null;
	}
    public boolean hasObjectInvoker(){
    	boolean b=false;
    	// Both settings are needed: objectJavaInvoker must read as true, and defaultValueMethod
    	// must be non-empty.
    	if(MiscUtil.getAsBoolean((String)m_props.get("objectJavaInvoker"),false)){
    		if(StringUtils.isNotEmpty((String) m_props.get("defaultValueMethod")))
    			b=true;
    	}
    	return b;
    }
	public String getEnumerationJavaObject(){
		return isEnum()?(String)m_props.get("enumerationJavaObject"):null;
	}
    public String getFilterCriteriaType(){
    	return (String)m_props.get("filterCriteriaType");
    }
    public boolean hasEnumJavaObject(){
    	return StringUtils.isNotEmpty(getEnumerationJavaObject());
    }
    
    
    protected boolean hasJavaConstants(){
    	// Presence alone counts, so an empty class name still returns true.
    	return m_props.get("enumerationJavaClass")!=null;
    }
    protected boolean hasInvokingJavaConstants(){
    	return m_props.get("invokingJavaClass")!=null;
    }
    protected Object[] realizeEO(IRepository repo,IStoreItem item){
    	String m = (String)m_props.get("enumerationMethod");
    	String c = (String)m_props.get("enumerationJavaClass");
    	String ft = (String)m_props.get("filterCriteriaType");
    	String fp = (String)m_props.get("filterCriteriaPair");
    	// Without a filter pair, enumerationMethod is called through realizeJM, with the item as
    	// the target. With one, realizeIJM passes the parsed filter map. The result is cast to
    	// Object[], so the configured method is expected to return an array.
    	if(StringUtils.isEmpty(fp))
    		return (Object[])realizeJM(repo,c,m,item);
    	else
    		return (Object[])realizeIJM(repo,c,m,ft,fp,item);
    }
    protected Object realizeDF(IRepository repo,IStoreItem item){
    	Object dv =getDV();//first try getDV
    	// A non-empty literal default takes precedence, so defaultValueMethod is called only when
    	// getDV gives null or "".
    	if(dv!=null&&!"".equals(dv))
    		return dv;
		
    	String m = (String) m_props.get("defaultValueMethod");
    	String c = (String) m_props.get("enumerationJavaClass");
    	String ft = (String)m_props.get("filterCriteriaType");
    	String fp = (String)m_props.get("filterCriteriaPair");
    	if(StringUtils.isEmpty(fp))
    		return realizeJM(repo,c,m,item);
     	else
    		return realizeIJM(repo,c,m,ft,fp,item);
    }
	protected Object realizeIO(IRepository repo,IStoreItem item){
    	String m = (String)m_props.get("invokingMethod");
    	String c = (String)m_props.get("invokingJavaClass");
    	String ft = (String)m_props.get("filterCriteriaType");
    	String fp = (String)m_props.get("filterCriteriaPair");

		// Always goes through realizeIJM, even without a filter pair. In that case deserialize
		// gives an empty map.
		return realizeIJM(repo,c,m,ft,fp,item);
	}
	protected Object realizeIDF(IRepository repo,IStoreItem item){
    	Object dv =getDV();//first try getDV
    	if(dv!=null&&!"".equals(dv))
    		return dv;
		
    	String m = (String) m_props.get("defaultValueMethod");
    	String c = (String) m_props.get("invokingJavaClass");
    	String ft = (String)m_props.get("filterCriteriaType");
    	String fp = (String)m_props.get("filterCriteriaPair");
    	
    	return realizeIJM(repo,c,m,ft,fp,item);
		
	}
	protected Object realizeIJM(IRepository repo,String c,String m,String ft,String fp,IStoreItem item){
		// Returns null unless both the method name and the item are present.
		Object o =(Object)m;
		if(o!=null && item!=null){ 
	       	try{
	       		Map mp = deserialize(fp);
	       		// When isConnectionRequiredForJavaInvoke is not "true", the repository r is always
	       		// passed.
	       		boolean b ="true".equalsIgnoreCase((String)m_props.get("isConnectionRequiredForJavaInvoke"));
	       		Class cls =MiscUtil.loadClass(c, getClass().getClassLoader());

	       		IRepository r = null;
	       		// The repository that is passed comes from mItem's item store. The repo parameter
	       		// only decides whether r or null is passed when a connection is required.
	       		r = mItem.getItemStore().getRepository();
	       		String itemClass = (item!=null)?item.getClass().getName():null;
	       		// The call is made on the item itself only when the item's runtime class name
	       		// equals the configured class name exactly. Otherwise a static method taking only
	       		// IRepository is called with a null target.
	       		boolean bSameClassInvoked =StringUtils.isNotEmpty(itemClass)?itemClass.equals(c):false;

	       		if(b){
	       			
	       			if(!bSameClassInvoked){
	       				if(repo==null){
	       					Object[] args={repo};
	       	       			o = cls.getMethod(m,new Class[]{IRepository.class}).invoke(null,args);
	       				}else{
	       					Object[] args={r};
	       	       			o = cls.getMethod(m,new Class[]{IRepository.class}).invoke(null, args);
	       				}
	       			}
	       			else{
	       				if(repo==null){
	       					Object[] args={repo,mp};
	       	       			// For example, with fp "type=A|ids=1,2" and the item's class named in
	       	       			// invokingJavaClass, this calls item.m(null, {type="A",
	       	       			// ids=["1","2"]}), because repo is null.
	       	       			o = cls.getMethod(m,new Class[]{IRepository.class,Map.class}).invoke(item,args);
	       				}else{
		       				Object[] args={r,mp};
	       	       			o = cls.getMethod(m,new Class[]{IRepository.class,Map.class}).invoke(item,args);
	       				}
	       			}
	       		}else{
	       			if(!bSameClassInvoked){
	       				Object[] args={r};
	       	       		o = cls.getMethod(m,new Class[]{IRepository.class}).invoke(null, args);
	       			}
	       			else{
	       				Object[] args={r,mp};
	       	   			o = cls.getMethod(m,new Class[]{IRepository.class,Map.class}).invoke(item,args);
	       			}
	       		}   		
	       	}catch(Exception e){
		      	 // Any reflection failure, including a missing public method of that signature, is
		      	 // printed and turns into a null result.
		      	 e.printStackTrace();
		      	 o = null;
		      } 
			return o;   	
		}
		else
			return null;
	}
	protected Object realizeJM(IRepository repo,String c,String m,IStoreItem item){
		// A null method name short-circuits to null before the class is loaded.
		Object o = (Object)m;
		if(o==null) return null;
		
       	// Exceptions are only printed, never rethrown; a failed invocation gives null.
       	try{
       		boolean b = "true".equalsIgnoreCase((String)m_props.get("isConnectionRequiredForJavaInvoke"));
       		Class cls = MiscUtil.loadClass(c, getClass().getClassLoader());
       		// The repo argument is passed as given, not the item store's repository. With a null
       		// item, the invocation works only for a static method.
       		if(b)
       			o = cls.getMethod(m, new Class[]{IRepository.class}).invoke(item,repo);
       		else
       			o = cls.getMethod(m, (Class[])null).invoke(item,(Object[])null);
       	}catch(Exception e){
	      	 e.printStackTrace();
	      	 o = null;
	      } 
		return o;
	}
	
	
    protected boolean isIntegerType(){
    	// These checks compare enumerationType against the exact names "Integer", "Double" and
    	// "String", with case mattering.
    	return "Integer".equals(m_props.get("enumerationType"));
    }
    protected boolean isDecimalType(){
    	return "Double".equals(m_props.get("enumerationType"));
    }
    protected boolean isStringType(){
    	return "String".equals(m_props.get("enumerationType"));
    }

    private Double safeGetDouble(String s){
        Double d=null; 
        try{
            d=new Double(s);
        }catch(NumberFormatException e){
            // Text that does not parse as a number becomes 0.0, not an error.
            d= new Double(0);
        }
        return d;
    }
    private Integer safeGetInt(String s) {        
        Integer n=null;
        try{
            // The text is parsed as a double first only to clamp the result. For example, "1e10"
            // gives Integer.MAX_VALUE and "-3e9" gives Integer.MIN_VALUE.
            Double ddd=new Double(s);
            if(ddd>Integer.MAX_VALUE)
                n=new Integer(Integer.MAX_VALUE);
            else if(ddd<Integer.MIN_VALUE)
                n=new Integer(Integer.MIN_VALUE);
            else
                n=new Integer(s);
        }catch(NumberFormatException e){
            n=new Integer(0); 
        }
        return n;
    }
    // parses "key=value|key=v1,v2" pairs; comma-separated values become lists
    private Map deserialize(Object obj){
    	Map map = new HashMap();
    	if(obj==null) return map;
    	// StringUtils.split drops empty tokens, so "a=1||b=2" yields two pairs.
    	String[] tkns = (obj==null)?null:StringUtils.split(obj.toString(),"|");
    	if(MiscUtil.isEmptyArray(tkns))
    		return map;
    	for(int i=0;i<tkns.length;i++){
    		String[] kv = (tkns[i]==null)?null:StringUtils.split(tkns[i].toString(),"=");
    		// A token without exactly one "=" is skipped. For example, "c" and "x=" are both
    		// dropped, because "x=" splits into a single part.
    		if(MiscUtil.isEmptyArray(kv)||kv.length!=2)
    			continue;
    		String[] val_list =(kv[1]==null)?null:StringUtils.split(kv[1].toString(),",");
    		// A single value keeps the raw text. For example, "b=2," splits to one element but
    		// stores "2,". Two or more values, as in "b=2,3", store a list of "2" and "3".
    		if(MiscUtil.isEmptyArray(val_list)||val_list.length==1){
    			map.put(kv[0], kv[1]);
    		}else{
        		List l = new ArrayList();
        		for(int j=0;j<val_list.length;j++)
        			l.add(val_list[j]);
        		map.put(kv[0], l);
        
    		}		
    	}
    	return map;
    	
    }

    /**
     * Every write made by this class stores a String, and the getters cast their values to String
     * on that basis.
     */
    protected Map m_props = MiscUtil.newListMap();
	public boolean isEditable() {
		// Reads the descriptor entry, not m_props, and counts only the exact string "true".
		// isDefinitionEditable reads isEditable from m_props and defaults to true.
		return "true".equals(getDescByName("editable"));
	}

	public boolean isDefinitionEditable() {
		return MiscUtil.getAsBoolean((String) m_props.get("isEditable"), true);
	}
	void setEdited(boolean edited) {
		this.edited = edited;
	}

	boolean isEdited() {
		return edited;
	}
	/**
	 * Set only by setDefaultValue within this class.
	 */
	protected boolean edited=false;

	public boolean isSearchCaseInsensitive() {
		return MiscUtil.getAsBoolean((String) m_props.get("searchCaseInsensitive"), false);
	}

	public boolean isInSummaryDetailViewOnly() {
		return MiscUtil.getAsBoolean((String) m_props.get("showInSummaryDetailOnly"), false);
	}
	
	@Override
    public Element exp(Element element,XDesc descr) throws B2BException{
       Element rootElem=  Utils.getExportRoot(element,"Property");
       rootElem.setAttribute("_id",getName());
       // The default is resolved without a repository or item, so reflective default methods that
       // need an item contribute nothing. The value attribute is left out when the default is
       // null, for example for a numeric property with an empty default.
       Object o= getDefaultValue();
       if(o!=null)
    	   rootElem.setAttribute("value",getDefaultValue().toString());
       rootElem.setAttribute("_type",getFlavor().toString());
       rootElem.setAttribute("desc",getDescription());
       // With a null parent, the element is only returned and not attached anywhere.
       if(element!=null)
           element.appendChild(rootElem);
       return rootElem;
    }

}
