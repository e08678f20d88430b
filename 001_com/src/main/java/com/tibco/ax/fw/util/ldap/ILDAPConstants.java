/*
 * String constants for LDAP configuration: display names of the supported directory types, the
 * default user-name and group-membership attribute names for some of those types, the keys of the
 * connection fields, the allowed QOS values, login module names and property keys that all start
 * with "bc.ldap.".
 */
package com.tibco.ax.fw.util.ldap;

/**
 * Constants for LDAP configuration.
 */
public interface ILDAPConstants {

    public static final String LDAP_TYPE_AD = "Active Directory";
    public static final String LDAP_TYPE_SUN = "Sun Directory Server";
    public static final String LDAP_TYPE_OPENLDAP = "Open Ldap";
    public static final String LDAP_TYPE_IBM_TIVOLI = "IBM Tivoli";
    /**
     * Holds the same text as LDAP_TYPE_OPENLDAP, so an equals comparison cannot tell a default
     * selection from an explicit Open Ldap one.
     */
    public static final String DEFAULT = "Open Ldap";
    public static final String LDAP_TYPE_LDS = "Lightweight Directory Service";
    public static final String USER_NAME_DEFAULT = "cn";
    public static final String USER_NAME_AD = "sAMAccountName";
    public static final String USER_NAME_SUN = "uid";
    /**
     * AD and Open Ldap share the attribute name "memberOf"; only the Sun type uses "isMemberOf".
     */
    public static final String LDAP_MEMBEROF_AD = "memberOf";
    public static final String LDAP_MEMBEROF_SUN = "isMemberOf";
    public static final String LDAP_MEMBEROF_OPENLDAP = "memberOf";

    // ldap connection fields
    public static final String LDAP_SVRHOSTNAME = "svrhostname";
    public static final String LDAP_PORT = "svrport";
    public static final String LDAP_BASEDN = "basedn";
    public static final String LDAP_QOS = "qos";
    public static final String LDAP_USERNAME = "username";
    public static final String LDAP_PWD = "pwd";

    // ldap qos settings
    public static final String LDAP_QOS_PLAIN = "PLAIN";
    public static final String LDAP_QOS_SSL = "SSL";
    public static final String LDAP_QOS_TLS = "TLS";

    // ldap login module.
    public static final String LDAP_LOGIN_MODULE = "LDAPModule";
    public static final String DEFAULT_LOGIN_MODULE = "DefaultModule";

    /**
     * Property keys that name which directory attribute or setting to use, rather than the
     * attribute names themselves.
     */
    public static final String GATEWAY_USERAUTHATTR = "bc.ldap.gateway.user.auth.attribute";
    public static final String USERORGATTR = "bc.ldap.user.organization.attribute";
    public static final String GRPNAMEATTR = "bc.ldap.group.name.attribute";
    public static final String GRPMEMBERSHIPATTR =
            "bc.ldap.group.membership.attribute";
    public static final String ROLEBASEDN = "bc.ldap.rolebasedn.attribute";

    public static final String LDAP_PROVIDER_LDS =
            "bc.ldap.provider.lds";
    public static final String LDAP_PROVIDER_IBM_TIVOLI =
            "bc.ldap.provider.ibmtivoli";

    public static final String GRPMEMBERSHIP_BYPASS =
            "bc.ldap.group.membership.bypass";

    public static final String GRPMEMBERSHIP_GRPNAMEATTR =
            "bc.ldap.group.membership.groupNameAttr";

    public static final String GRPNAME_SEPARATOR =
            "bc.ldap.groupName.separator";

}
