/*
 * Names three user authentication sources, each overriding toString to give a short label: LDAP,
 * UAC or ActiveDirectory.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

public enum EUserAuthType {

  /** LDAP authentication * */
  LDAP_AUTH {
    public String toString() {
      return "LDAP";
    }
  },

  /** UAC authentication * */
  UAC_EXTERNAL_AUTH {
    public String toString() {
      return "UAC";
    }
  },

  /** ActiveDirectory authentication * */
  ACTIVEDIR_AUTH {
    public String toString() {
      return "ActiveDirectory";
    }
  };
}
