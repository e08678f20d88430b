/*
 * Defines a fixed set of parameter names, each carrying flags for user-editable, critical, and
 * policy versus configuration, plus the Java type of its value. Every constructor call registers
 * the instance in the static vals map under its name string, and readResolve uses that map so
 * deserialization returns the shared constant. Because equals and hashCode are not overridden,
 * instances compare by identity, which that lookup keeps intact.
 */
package com.tibco.ax.fw.crypto.token;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ParamName implements Serializable {
	private static final long serialVersionUID = -8322911741183198969L;

	/**
	 * Parameter name strings
	 */
	private final static String STR_INST = "install_name";
	private final static String STR_PFX = "install_prefix";
	private final static String STR_IPADR = "ipaddress";
	private final static String STR_HSTN = "hostname";
	private final static String STR_MAC = "nic_macaddr";
	private final static String STR_DDTPP = "ddtp_port";
	private final static String STR_JMXP = "jmx_port";
	private final static String STR_PUBLIC_BINDING = "Public Transport Binding";
	private final static String STR_SYSTEM_BINDING = "Management and Data Transport Binding";
	private final static String STR_HKEY = "hkey";
	private final static String STR_PCRT = "pcrt";
	private final static String STR_JMS_PROPS = "jms_props";
	private final static String STR_NAME = "tkn_name";
	private final static String STR_DESC = "tkn_desc";
	private final static String STR_TYPE = "tkn_type";
	private final static String STR_OID = "tkn_oid";
	private final static String STR_SV = "sec_vendor";

	private final static boolean ACCESS_OPEN = true;// user access open, so
	// allowed to change its value;
	private final static boolean ACCESS_CLOSED = false;// user should not
	// change its
	// value;
	private final static boolean ENFORCE_CRITICAL = true;// critical parameter;
	private final static boolean ENFORCE_LAX = false;// non-critical parameter;
	private final static boolean STATUS_POLICY = true;// policy status;
	private final static boolean STATUS_CFG = false;// configuration status;

	// must be initialized before the predefined instances below register
	// themselves in it.
	private static Map<String, ParamName> vals = new HashMap<String, ParamName>();

	/**
	 * predefined ParamNames
	 */
	public static final ParamName HOSTKEY = new ParamName(STR_HKEY, ACCESS_CLOSED, ENFORCE_CRITICAL, STATUS_POLICY);
	/**
	 * Host key and peer certificate are closed, critical policy parameters; every constant not
	 * given a type holds String values.
	 */
	public static final ParamName PEERCRT = new ParamName(STR_PCRT, ACCESS_CLOSED, ENFORCE_CRITICAL, STATUS_POLICY);

	/**
	 * Closed but lax configuration entries: users cannot change them, yet they are not critical.
	 */
	public static final ParamName OID = new ParamName(STR_OID, ACCESS_CLOSED, ENFORCE_LAX, STATUS_CFG);
	public static final ParamName SV = new ParamName(STR_SV, ACCESS_CLOSED, ENFORCE_LAX, STATUS_CFG);

	/**
	 * These three network identity parameters are the only open ones also marked critical.
	 */
	public static final ParamName IPADDRESS = new ParamName(STR_IPADR, ACCESS_OPEN, ENFORCE_CRITICAL, STATUS_POLICY);
	public static final ParamName HOSTNAME = new ParamName(STR_HSTN, ACCESS_OPEN, ENFORCE_CRITICAL, STATUS_POLICY);
	public static final ParamName NICMAC = new ParamName(STR_MAC, ACCESS_OPEN, ENFORCE_CRITICAL, STATUS_POLICY);
	public static final ParamName TOKEN_NAME = new ParamName(STR_NAME, ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG);
	public static final ParamName TOKEN_DESC = new ParamName(STR_DESC, ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG);
	public static final ParamName TOKEN_TYPE = new ParamName(STR_TYPE, ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG);

	/**
	 * Ports are typed Integer rather than the default String.
	 */
	public static final ParamName DDTPPORT = new ParamName(STR_DDTPP, ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG, Integer.class);
	public static final ParamName JMXPORT = new ParamName(STR_JMXP, ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG, Integer.class);

	/**
	 * Typed java.util.HashMap instead of String.
	 */
	public static final ParamName JMS_PROPS = new ParamName(STR_JMS_PROPS, ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG,
			java.util.HashMap.class); // java map.

	/**
	 * The two bindings are lax yet count as policy, so isPolicy is true and isConfig false.
	 */
	public static final ParamName PUBLIC_BINDING = new ParamName(STR_PUBLIC_BINDING, ACCESS_OPEN, ENFORCE_LAX,
			STATUS_POLICY);
	public static final ParamName SYSTEM_BINDING = new ParamName(STR_SYSTEM_BINDING, ACCESS_OPEN, ENFORCE_LAX,
			STATUS_POLICY);
	public static final ParamName INSTALL_NAME = new ParamName(STR_INST, ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG);
	public static final ParamName INSTALL_PREFIX = new ParamName(STR_PFX, ACCESS_OPEN, ENFORCE_LAX, STATUS_CFG);

	/**
	 * Set only in the constructor and with no setters, so each instance's flags stay fixed.
	 */
	private String name;
	private boolean open;
	private boolean critical;
	private boolean policy;
	private Class type;

	/**
	 * Defaults the value type to String.
	 */
	ParamName(String name, boolean open, boolean critical, boolean cfgOrPolicy) {
		this(name, open, critical, cfgOrPolicy, java.lang.String.class);
	}

	/**
	 * Package-private, so only classes in this package can add names; each call registers itself,
	 * and a later name equal to an existing one replaces that entry in vals, after which
	 * readResolve returns the newer instance.
	 */
	ParamName(String name, boolean open, boolean critical, boolean cfgOrPolicy, Class type) {
		this.name = name;
		this.open = open;
		this.critical = critical;
		this.policy = cfgOrPolicy;
		this.type = type;
		vals.put(name, this);
	}

	public String toString() {
		return name;
	}

	/**
	 * Swaps a deserialized copy for the registered instance with the same name; a name with no
	 * entry yields null.
	 */
	private Object readResolve() throws ObjectStreamException {
		return vals.get(name);
	}

	public String getName() {
		return this.name;
	}

	public boolean isOpen() {
		return this.open;
	}

	public boolean isCritical() {
		return this.critical;
	}

	/**
	 * Config and policy share one flag, so exactly one of isConfig and isPolicy is true.
	 */
	public boolean isConfig() {
		return !this.policy;
	}

	public boolean isPolicy() {
		return this.policy;
	}

	public Class getType() {
		return this.type;
	}
}
