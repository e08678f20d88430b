/*
 * Defines the fixed set of token parameter names as shared constants, each carrying an access flag
 * (open), an enforcement flag (critical), a policy-or-config status and the Java type its value
 * must have. Every constructor call registers its instance in the static map keyed by the name
 * string, and readResolve uses that map so a deserialized name becomes the same constant object.
 * Callers such as ParamFactory compare names with ==, which depends on that single-instance rule.
 * Param reads isOpen and getType to decide whether a value's class is checked, and getName
 * supplies the text used in error messages and in ordering.
 */
package com.tibco.ax.fw.crypto.token;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Token parameter names with access, enforcement and status flags,
 * the ids are mainly intended for checking illegal configs and various internal functions
 */

public class ParamName implements java.io.Serializable{
	//!!!!!!!!!!!! NEVER EVER CHANGE THE IDS !!!!!!!!!!!!!!!!!!!!
	private static final long serialVersionUID = -8322911741183198969L;
	
	/**
	 * Each string is both the constant's name and its key in vals; a serialized ParamName whose
	 * name no longer appears here resolves to null when read back.
	 */
	private static final String STR_INST    = "install_name";
	private static final String STR_PFX     = "install_prefix";
	private static final String STR_IPADR   = "ipaddress";
	private static final String STR_HSTN    = "hostname";
	private static final String STR_MAC     = "nic_macaddr";
	private static final String STR_DDTPP   = "ddtp_port";
	private static final String STR_JMXP    = "jmx_port";
	private static final String STR_PUBLIC_BINDING = "Public Transport Binding"; 
	private static final String STR_SYSTEM_BINDING = "Management and Data Transport Binding";
	private static final String STR_HKEY    = "hkey";
	private static final String STR_PCRT    = "pcrt";
	private static final String STR_RVD     = "rv_daemon";
	private static final String STR_RVS     = "rv_service";
	private static final String STR_RVN     = "rv_network";
	private static final String STR_NAME    = "tkn_name";
	private static final String STR_DESC    = "tkn_desc";
	private static final String STR_TYPE    = "tkn_type";
	private static final String STR_OID      = "tkn_oid";
	
	private static final String STR_SV      = "sec_vendor";

	/**
	 * The flags are passed positionally as access, enforcement, then status; the named booleans
	 * only make the constant declarations below readable.
	 */
	private static final boolean ACCESS_OPEN = true;
	private static final boolean ACCESS_CLOSED = false;
	private static final boolean ENFORCE_CRITICAL = true;
	private static final boolean ENFORCE_LAX = false;
	private static final boolean STATUS_POLICY = true;
	private static final boolean STATUS_CFG = false;

	
	/**
	 * Must stay above the constants, because static fields initialize in textual order and each
	 * constructor puts into this map; declared later, it would still be null when the constants
	 * are built.
	 */
	private static Map<String,ParamName> vals=new HashMap<String,ParamName>();
	
    /**
     * Closed names skip the value type check in the Param constructor, so these may hold any
     * Serializable value.
     */
    public static final ParamName HOSTKEY  =new ParamName( STR_HKEY , ACCESS_CLOSED, ENFORCE_CRITICAL , STATUS_POLICY);
    public static final ParamName PEERCRT  =new ParamName( STR_PCRT , ACCESS_CLOSED, ENFORCE_CRITICAL , STATUS_POLICY);
    public static final ParamName OID      =new ParamName( STR_OID  , ACCESS_CLOSED, ENFORCE_LAX , STATUS_CFG);

	public static final ParamName SV       =new ParamName( STR_SV  , ACCESS_CLOSED, ENFORCE_LAX , STATUS_CFG);

    public static final ParamName IPADDRESS=new ParamName( STR_IPADR, ACCESS_OPEN  , ENFORCE_CRITICAL , STATUS_POLICY);
	public static final ParamName HOSTNAME =new ParamName( STR_HSTN , ACCESS_OPEN  , ENFORCE_CRITICAL , STATUS_POLICY);
	public static final ParamName NICMAC   =new ParamName( STR_MAC  , ACCESS_OPEN  , ENFORCE_CRITICAL , STATUS_POLICY);
	public static final ParamName TOKEN_NAME=new ParamName( STR_NAME ,ACCESS_OPEN,ENFORCE_LAX,STATUS_CFG);
	public static final ParamName TOKEN_DESC=new ParamName( STR_DESC ,ACCESS_OPEN,ENFORCE_LAX,STATUS_CFG);
	public static final ParamName TOKEN_TYPE=new ParamName( STR_TYPE , ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG);
	
	/**
	 * The port names are open and typed Integer, so Param rejects, for example, the String "8080"
	 * with an invalid type error and accepts only an Integer.
	 */
	public static final ParamName DDTPPORT =new ParamName( STR_DDTPP, ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG, Integer.class);
	public static final ParamName JMXPORT  =new ParamName( STR_JMXP , ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG, Integer.class);
	
	public static final ParamName RV_DAEMON=new ParamName( STR_RVD  , ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG);
	public static final ParamName RV_SERVICE=new ParamName( STR_RVS, ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG);
	public static final ParamName RV_NETWORK=new ParamName( STR_RVN, ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG);
	/**
	 * Open, lax policy entries; ParamFactory builds them as HostParam or IpParam when a HOSTNAME
	 * or IPADDRESS type is given, otherwise as a plain Param.
	 */
	public static final ParamName PUBLIC_BINDING= new  ParamName( STR_PUBLIC_BINDING, ACCESS_OPEN, ENFORCE_LAX, STATUS_POLICY);
	public static final ParamName SYSTEM_BINDING = new  ParamName( STR_SYSTEM_BINDING, ACCESS_OPEN, ENFORCE_LAX, STATUS_POLICY);
	
	public static final ParamName INSTALL_NAME= new ParamName( STR_INST, ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG);
	public static final ParamName INSTALL_PREFIX= new ParamName( STR_PFX, ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG);
	
	
	
	ParamName(String name, boolean ac, boolean en,boolean status){
		this(name,ac,en,status,String.class);
	}
	/**
	 * Registration happens here, so a second constant with the same name string would replace the
	 * first in vals.
	 */
	ParamName(String name, boolean ac, boolean en,boolean status, Class type){
		this.name = name;
		this.open = ac;
		this.critical=en;
		this.policy=status;
		this.type =type;
		vals.put(name, this);
	}	
	private String name;
	private boolean open;
	private boolean critical;
	private boolean policy;
	private Class type;
	
	@Override
	public String toString(){
		return name;
	}

    /**
     * Swaps the freshly deserialized copy for the registered instance, so identity checks such as
     * pn==ParamName.NICMAC still hold after serialization.
     */
    private Object readResolve() throws ObjectStreamException {
		return vals.get(name);
	}
	public String getName(){
		return name;
	}
	public boolean isOpen(){
		return open;
	}
	public boolean isCritical(){
		return critical;
	}
	public boolean isConfig(){
		return !policy;
	}
	public boolean isPolicy(){
		return policy;
	}
	public Class getType(){
		return type;
	}	
}
