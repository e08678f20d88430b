/*
 * Exposes one protocol's configuration as typed getters and setters over string properties held in
 * the inherited store, which is read through getStr and written through setProp. Booleans are
 * written with Boolean.toString and read back through MiscUtil.getAsBoolean, and each getter
 * supplies its own fallback for an unset key. Multi-valued settings are kept as a single
 * '|'-joined string and split again on every read; this covers status lists, transports,
 * credential ids and the primary/backup/error flags. Nothing is cached, so a setter's value is
 * seen by the next getter call. Transports are checked in two ways: a substring search over the
 * lowercased list, or parsed BCTransportType arrays compared by reference.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCAuthenticationMode;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.opns.IProtocolSettingsMeta;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class OmProtocolSettings extends OmXsiPGTypeDef
   implements IProtocolSettingsMeta {
      
   /**
    * Passes the grammar, the handler and the attribute map unchanged to the superclass. This class
    * declares no fields, so every setting lives in the inherited property store.
    */
   public OmProtocolSettings(OmProtocolGrammar g, XmlHandlerBase backHandler,
         Map atts) {
      super(g,backHandler,atts);
   }

   public OmProtocolSettings(OmProtocolGrammar g) { super(g); }

   /**
    * Puts a '|' after each entry, so {"READ","WRITE"} is stored as "READ|WRITE|". A null or empty
    * array, as judged by isEmptyArray, stores the empty string, which the getter reads back as no
    * entries. A null element is appended as the text "null", and an entry that itself contains '|'
    * comes back as two entries.
    */
   public void setAllowedAccessRights(String [] statuses) {
      final StringBuffer buf = new StringBuffer(256);
      if(!MiscUtil.isEmptyArray(statuses)) {
         for(int i = 0; i < statuses.length; ++i)
            buf.append(statuses[i]).append("|");
      }
      setProp("allowedAccessRights",buf.toString());         
   }
   
   /**
    * Splits on '|'; StringTokenizer skips the empty piece after the trailing delimiter. The tokens
    * are collected as TreeMap keys, so the result is sorted and duplicate-free:
    * "WRITE|READ|WRITE|" yields {"READ","WRITE"}. The map values are placeholders and are never
    * read.
    */
   public String[] getAllowedAccessRights() {
      final String s = 
         MiscUtil.getAsString(getStr("allowedAccessRights"),"");
      final StringTokenizer tkz = new StringTokenizer(s,"|");
      final Map m = new TreeMap();
      while(tkz.hasMoreTokens())
         m.put(tkz.nextToken(),m);
      return (String[]) m.keySet().toArray(new String[0]);
   }
   
   /**
    * Parsed like getAllowedAccessRights, so entries come back sorted and deduplicated rather than
    * in the order the setter received.
    */
   public String[] getAllowedAccessRightsDesc() {
      final String s = 
         MiscUtil.getAsString(getStr("allowedAccessRightsDesc"),"");
      final StringTokenizer tkz = new StringTokenizer(s,"|");
      final Map m = new TreeMap();
      while(tkz.hasMoreTokens())
         m.put(tkz.nextToken(),m);
      return (String[]) m.keySet().toArray(new String[0]);      
   }
   
   /**
    * Uses the same trailing-'|' encoding as setAllowedAccessRights, under its own key.
    */
   public void setAllowedAccessRightsDesc(String [] statuses) {
      final StringBuffer buf = new StringBuffer(256);
      if(!MiscUtil.isEmptyArray(statuses)) {
         for(int i = 0; i < statuses.length; ++i)
            buf.append(statuses[i]).append("|");
      }
      setProp("allowedAccessRightsDesc",buf.toString());         
   }   
   
   
   /**
    * Keeps the inherited name and the "protocolName" property in step. Calling only the superclass
    * setter would leave the property holding the old value.
    */
   public void setName(String name) {
      super.setName(name);
      setProp("protocolName",MiscUtil.nullToBlank(name));
   }   
   
   /**
    * Reads true when unset. Every boolean getter here carries its own fallback as the second
    * argument, so a missing key reads true for some settings and false for others.
    */
   public boolean isAllowAllOpsByDefault() {
      return MiscUtil.getAsBoolean(getStr("allowAllOpsByDefault"),true);
   } 
   
   public boolean outboundFilePollerEnabled() {
      return MiscUtil.getAsBoolean(getStr("outboundFilePollerEnabled"),false);
   }         
   
   public boolean isShadowDualityTestSupported() {
      return MiscUtil.getAsBoolean(
         getStr("supportShadowCredentialDualityTest"),false);
   }   

   public boolean canShowInterfaceDefinitions() {
      return MiscUtil.getAsBoolean(getStr("canShowInterfaceDefinitions"),true);      
   }
   
   /**
    * Tests the tokens of "primaryBackupError" built by pbe(). A stored "p|e" makes this method and
    * canSupportErrorTransport true and canSupportBackupTransport false. The keys are matched
    * exactly and case-sensitively.
    */
   public boolean canSupportPrimaryTransport() {
      return pbe().containsKey("p");
   }
   
   public boolean canSupportBackupTransport() {
      return pbe().containsKey("b");
   }
   
   public boolean canSupportErrorTransport() {
      return pbe().containsKey("e");   
   }

   public boolean canSupportSupplyChainCodes() {
      return
         MiscUtil.getAsBoolean(getStr("supplyChainCodesSupported"),false); 
   }
   
   /**
    * Label getters return the stored string as it is, with no fallback applied, unlike the boolean
    * getters.
    */
   public String getPrimaryTransportLabel() { 
      return getStr("primaryTransportLabel");
   }
   
   public String getBackupTransportLabel() {
      return getStr("backupTransportLabel");
   }
   
   public String getErrorTransportLabel() { 
      return getStr("errorTransportLabel");
   }
   
   public boolean canSupportBizAgreement() {
      return MiscUtil.getAsBoolean(getStr("supportBizAgreement"),true);
   }
   
   /**
    * Falls back to true when unset, like several capability flags here, so a protocol is bindable
    * unless "bindable" is explicitly stored as false.
    */
   public boolean isBindable() {
      return MiscUtil.getAsBoolean(getStr("bindable"),true);
   }
   
   public String getTransactionDisplayNamePlural() { 
      return getStr("transactionNamePlural");
   }
   
   public void setTransactionDisplayNamePlural(String name) { 
      setProp("transactionNamePlural",MiscUtil.nullToBlank(name));
   } 
   
   public boolean isEncryptionSupported() {
      return MiscUtil.getAsBoolean(getStr("encryptionSupported"),true);
   }
   
   public void setEncryptionSupport(boolean b) {
      setProp("encryptionSupported",Boolean.toString(b));
   }   
   
   public boolean isAuthenticationSupported() {
      return MiscUtil.getAsBoolean(getStr("authenticationSupported"),true);
   }

   public void setAuthenticationSupport(boolean b) {
      setProp("authenticationSupported",Boolean.toString(b));
   } 
   
   /**
    * Converts the stored text through BCAuthenticationMode.fromString on every call rather than
    * holding a parsed value.
    */
   public BCAuthenticationMode getAuthenticationMode() {
      return BCAuthenticationMode.fromString(getStr("authenticationMode"));
   }
   
   /**
    * Stores mode.toString(), so passing null throws NullPointerException before anything is
    * written.
    */
   public void setAuthenticationMode(BCAuthenticationMode mode) {
      setProp("authenticationMode",mode.toString());
   }
   
   public String getDisplayName() { 
      return getStr("displayName");
   } 
   
   public void setDisplayName(String name) {
      setProp("displayName",MiscUtil.nullToBlank(name));
   } 
   
   public boolean canOverrideTransactions() {
      return MiscUtil.getAsBoolean(getStr("canOverrideTransactions"),true);
   }
   
   public void setOverrideTransactions(boolean override) {
      setProp("canOverrideTransactions",Boolean.toString(override));
   }   
   
   public boolean canOverrideActions() {
      return MiscUtil.getAsBoolean(getStr("canOverrideActions"),true);
   }
   
   public void setOverrideActions(boolean override) {
      setProp("canOverrideActions",Boolean.toString(override));
   }   
   
   /**
    * Falls back to false, whereas the host-initiated variant below falls back to true. With
    * neither key set, transport overrides are allowed for host-initiated operations but not for
    * partner-initiated ones.
    */
   public boolean canOverrideTransportsForPartnerInitOps() {
      return MiscUtil.getAsBoolean(getStr("canOverrideTransportsForPartnerInit"),false);
   }
   
   public boolean canOverrideTransportsForHostInitOps() {
      return MiscUtil.getAsBoolean(getStr("canOverrideTransportsForHostInit"),true);
   }   

   public boolean canOverrideTransports() {
      return MiscUtil.getAsBoolean(getStr("canOverrideTransports"),true);
   }
   
   public void setOverrideTransports(boolean override) {
      setProp("canOverrideTransports",Boolean.toString(override));
   }    
   
   public boolean canOverrideDocSecurity() {
      return MiscUtil.getAsBoolean(getStr("canOverrideDocSecurity"),true);
   }
   
   public void setOverrideDocSecurity(boolean override) {
      setProp("canOverrideDocSecurity",Boolean.toString(override));
   }   
   
   public String getQueueCancelLabel() {
      return getStr("queueCancelLabel");         
   }
   
   public String getQueueSendLabel() {
      return getStr("queueSendLabel");
   } 
   
   public String getDomainLabel() {
      return getStr("domainLabel");
   }
   
   public void setDomainLabel(String label) {
      setProp("domainLabel",MiscUtil.nullToBlank(label));
   }   
   
   public String getIdentityLabel() {
      return getStr("identityLabel");      
   } 
   
   public void setIdentityLabel(String label) {
      setProp("identityLabel",MiscUtil.nullToBlank(label));
   }    
   
   /**
    * Shares its key with setDefaultDomainIdentity and reads true when that key is unset.
    */
   public boolean isDefaultDomainIdentityRequired() {
      return MiscUtil.getAsBoolean(getStr("defaultDomainIdRequired"),true);
   } 
   
   /**
    * Writes "domainIdSupported", the key that isDomainIdentitiesSupported reads.
    */
   public void setDomainIdentitiesSupport(boolean support) {
      setProp("domainIdSupported",Boolean.toString(support));
   }   
   
   /**
    * Writes "defaultDomainIdRequired", which isDefaultDomainIdentityRequired reads.
    */
   public void setDefaultDomainIdentity(boolean required) {
      setProp("defaultDomainIdRequired",Boolean.toString(required));
   }    
   
   /**
    * Sorted and deduplicated like the other '|'-list getters, so the caller gets each state once
    * in natural string order.
    */
   public String[] getResendableTransactionStates() {
      final String s = 
         MiscUtil.getAsString(getStr("setOfResendableTransactionStates"),"");
      final StringTokenizer tkz = new StringTokenizer(s,"|");
      final Map m = new TreeMap();
      while(tkz.hasMoreTokens())
         m.put(tkz.nextToken(),m);
      return (String[]) m.keySet().toArray(new String[0]);
   }
   
   public String[] getTransactionStates() {
      final String s = 
         MiscUtil.getAsString(getStr("setOfTransactionStates"),"");
      final StringTokenizer tkz = new StringTokenizer(s,"|");
      final Map m = new TreeMap();
      while(tkz.hasMoreTokens())
         m.put(tkz.nextToken(),m);
      return (String[]) m.keySet().toArray(new String[0]);
   }   
   
   public void setSystemLogTransactionStatuses(String [] statuses) {
      final StringBuffer buf = new StringBuffer(256);
      if(!MiscUtil.isEmptyArray(statuses)) {
         for(int i = 0; i < statuses.length; ++i)
            buf.append(statuses[i]).append("|");
      }
      setProp("sysLogTransactionStatuses",buf.toString());         
   }      

   public String[] getSystemLogTransactionStatuses() {
      final String s = 
         MiscUtil.getAsString(getStr("sysLogTransactionStatuses"),"");
      final StringTokenizer tkz = new StringTokenizer(s,"|");
      final Map m = new TreeMap();
      while(tkz.hasMoreTokens())
         m.put(tkz.nextToken(),m);
      return (String[]) m.keySet().toArray(new String[0]);         	
   }   
   
   public boolean isMsgDigestAlgoSupported() {
      return MiscUtil.getAsBoolean(getStr("isMsgDigestAlgoSupported"),true);      
   }
   
   public void setMsgDigestAlgoSupport(boolean support) {
      setProp("isMsgDigestAlgoSupported",Boolean.toString(support));
   }   
   
   public boolean isAvailableInParticipant() {
      return MiscUtil.getAsBoolean(getStr("isAvailableInParticipant"),true);      
   }
   
   /**
    * The availability fallbacks differ: participant is true, host and partner are false. An
    * unconfigured protocol therefore reads as available in the participant context alone.
    */
   public boolean isAvailableInHost() {
      return MiscUtil.getAsBoolean(getStr("isAvailableInHost"),false);      
   }   
   
   public boolean isAvailableInPartner() {
      return MiscUtil.getAsBoolean(getStr("isAvailableInPartner"),false);      
   }
   
   public boolean supportsNAESB() {
      return MiscUtil.getAsBoolean(getStr("supportsNAESB"),false);      
   }
   
   public boolean supportsCAQH() {
      return MiscUtil.getAsBoolean(getStr("supportsCAQH"),false);      
   }   
   
   public void setAvailableInParticipant(boolean support) {
      setProp("isAvailableInParticipant",Boolean.toString(support));
   }      
   
   public String getCollaborationDisplayName() {
      return getStr("collaborationDisplayName");
   }
   
   public void setCollaborationDisplayName(String name) {
      setProp("collaborationDisplayName",MiscUtil.nullToBlank(name));
   }   
   
   public boolean isCollaborationSupported() {
      return MiscUtil.getAsBoolean(getStr("isCollaborationSupported"),false);
   }
   
   public void setCollaborationSupport(boolean support) {
      setProp("isCollaborationSupported",Boolean.toString(support));
   }    
   
   public boolean isCollabebXMLCompliant() {
      return MiscUtil.getAsBoolean(getStr("isCollabebXMLCompliant"),false);
   }
   
   public void setCollabebXMLCompliant(boolean set) {
      setProp("isCollabebXMLCompliant",Boolean.toString(set));
   }   
   
   public boolean isRolesSupported() {
      return MiscUtil.getAsBoolean(getStr("roles"),false);
   }

   public boolean isExternalUsersSupported() {
      return MiscUtil.getAsBoolean(getStr("externalUsers"),false);   
   }
   
public boolean isTCMExternalUsers() {
      
      return MiscUtil.getAsBoolean(getStr("isTCMExternalUsers"),false);   
   }   
   
   public boolean isSFEmailNotifySupported() {
      return MiscUtil.getAsBoolean(getStr("supportSFEmailNotify"),false);
   }
   
   public boolean isSFEmailNotifyTransactionOverrideSupported() {
      return MiscUtil.getAsBoolean(getStr("supportSFEmailNotifyTransactionOverride"),false);
   }   
   
   /**
    * The terminating-status lists share the trailing-'|' encoding. A status string that contains
    * '|' is split into two entries when read back.
    */
   public void setSuccessTerminatingStatusList(String [] statuses) {
      final StringBuffer buf = new StringBuffer(256);
      if(!MiscUtil.isEmptyArray(statuses)) {
         for(int i = 0; i < statuses.length; ++i)
            buf.append(statuses[i]).append("|");
      }
      setProp("successTerminatingStatusList",buf.toString());         
   }   
   
   public String[] getSuccessTerminatingStatusList() {
      final String s = 
         MiscUtil.getAsString(getStr("successTerminatingStatusList"),"");
      final StringTokenizer tkz = new StringTokenizer(s,"|");
      final Map m = new TreeMap();
      while(tkz.hasMoreTokens())
         m.put(tkz.nextToken(),m);
      return (String[]) m.keySet().toArray(new String[0]);          	
   }    
   
   public void setErrorTerminatingStatusList(String [] statuses) {
      final StringBuffer buf = new StringBuffer(256);
      if(!MiscUtil.isEmptyArray(statuses)) {
         for(int i = 0; i < statuses.length; ++i)
            buf.append(statuses[i]).append("|");
      }
      setProp("errorTerminatingStatusList",buf.toString());         
   }   
   
   public String[] getErrorTerminatingStatusList() {
      final String s = 
         MiscUtil.getAsString(getStr("errorTerminatingStatusList"),"");
      final StringTokenizer tkz = new StringTokenizer(s,"|");
      final Map m = new TreeMap();
      while(tkz.hasMoreTokens())
         m.put(tkz.nextToken(),m);
      return (String[]) m.keySet().toArray(new String[0]);         	
   }    
   
   public void setRolesSupport(boolean support) {
      setProp("roles",Boolean.toString(support));
   }         
   
   public String getGUICheckerClassname() {
      return getStr("guiCheckerClassname");
   } 
   
   public String getRuntimeExtensionClass() {
      return getStr("runtimeExtensionClassname");
   }   
   
   public void setRuntimeExtensionClass(String clazz) {
      setProp("runtimeExtensionClassname",MiscUtil.nullToBlank(clazz));
   }    

   public void setTransactionDisplayName(String name) {
      setProp("transactionDisplayName",MiscUtil.nullToBlank(name));   
   }
   
   public String getTransactionDisplayName() { 
      return getStr("transactionDisplayName"); 
   }   
   
   /**
    * Audit and non-repudiation logging read true when unset, while message-queue logging reads
    * false.
    */
   public boolean isAuditLogEnabled() {
      return MiscUtil.getAsBoolean(getStr("auditLogEnabled"),true);
      
   }
   
   /**
    * setAuditLogging and setAuditLogEnabled write the same key, so either can be used and the
    * later call wins.
    */
   public void setAuditLogging(boolean enable) { 
      setProp("auditLogEnabled",Boolean.toString(enable)); 
   }  
   
   public void setAuditLogEnabled(boolean enable) { 
      setProp("auditLogEnabled",Boolean.toString(enable)); 
   }
   
   public boolean isNRLogEnabled() {
      return MiscUtil.getAsBoolean(getStr("nrLogEnabled"),true);

   }
   
   /**
    * setNRLogging and setNRLogEnabled both write "nrLogEnabled", so they are interchangeable.
    */
   public void setNRLogging(boolean enable) { 
      setProp("nrLogEnabled",Boolean.toString(enable)); 
   }   
   
   public void setNRLogEnabled(boolean enable) { 
      setProp("nrLogEnabled",Boolean.toString(enable)); 
   }
   
   public boolean isMessageQueueLogEnabled() {
         return MiscUtil.getAsBoolean(getStr("messageQueueLogEnabled"),false);

   }
      /**
       * Writes the same key as setMessageQueueLogEnabled below, so the two setters are
       * interchangeable.
       */
      public void setMessageQueueLogging(boolean enable) {
         setProp("messageQueueLogEnabled",Boolean.toString(enable));
   }      
      public void setMessageQueueLogEnabled(boolean enable) {
         setProp("messageQueueLogEnabled",Boolean.toString(enable));
   }     
   
   public String getProtocolVersionAsString() {
      return getStr("protocolVersion");
   }
   
   public String getProtocolHostBindingClassName() {
      return getStr("protocolHostBinding");
   }
   
   public void setProtocolHostBindingClassName(String name) {
      setProp("protocolHostBinding",MiscUtil.nullToBlank(name));
   }   
   
   public String getProtocolTPBindingClassName() {
      return getStr("protocolTPBinding");
   }
   
   public void setProtocolTPBindingClassName(String name) {
      setProp("protocolTPBinding",MiscUtil.nullToBlank(name));
   }   
   
   public void setAddEventHandler(String handler) {
      setProp("addProtocolEventHandler",MiscUtil.nullToBlank(handler));
   }
   
   public String getAddEventHandler() {
      return getStr("addProtocolEventHandler");
   }   

/**
 * Falls back to true when the key has never been written.
 */
@Override
public boolean isDomainIdentitiesSupported() {
   // Written by setDomainIdentitiesSupport.
   return MiscUtil.getAsBoolean(getStr("domainIdSupported"),true);
}

/**
 * Goes through isTransportAllowed, so it takes on that method's substring matching and the
 * "|email|" text always appended to the list.
 */
@Override
public boolean isEmailMonikerSupported() {
   return isTransportAllowed(BCTransportType.AS1_EMAIL) ||
      isTransportAllowed(BCTransportType.SMTP);
}

/**
 * True as soon as any one of the five listed types passes isTransportAllowed; the checks stop at
 * the first match.
 */
@Override
public boolean isAS2DomainIdsSupported() {
   return isTransportAllowed(BCTransportType.AS1_EMAIL) ||
      isTransportAllowed(BCTransportType.AS2_HTTPS) ||
      isTransportAllowed(BCTransportType.AS2_HTTP) ||
      isTransportAllowed(BCTransportType.AS3_FTPS) ||
      isTransportAllowed(BCTransportType.AS3_FTP);     
}

public boolean isBindingModifiersEnabled() {
   return MiscUtil.getAsBoolean(getStr("bindingModifiersEnabled"),false);   
}

public void setBindingModifiers(boolean set) {
   setProp("bindingModifiersEnabled",Boolean.toString(set));
}

public boolean canTerminateTransactions() {
   return MiscUtil.getAsBoolean(getStr("canTerminateTransactions"),true);
}

public void setTerminateTransactions(boolean set) {
   setProp("canTerminateTransactions",Boolean.toString(set));
}

/**
 * Lowercases the stored inbound list, appends "|email|" through adhocAdditions, then searches for
 * the type's lowercase name anywhere in that text. This is a substring test, not a token match: a
 * name that is a prefix of a stored one, such as x_http against a stored X_HTTPS, also counts as
 * allowed. Appending "" to t leaves it unchanged.
 */
public boolean isTransportAllowedForInbound(final BCTransportType type) {
   String s = MiscUtil.getAsString(getStr("supportedInboundTransports"),"");
   s = adhocAdditions(s.toLowerCase());
   String t = type.toString().toLowerCase();
   return s.indexOf(t + "") != -1;
}

/** Appends the transports that are always treated as allowed. */
private String adhocAdditions(final String base) {
   // An empty stored list becomes just "|email|", so the allow checks only find names contained in
   // that text.
   return base + "|email|";
}

/**
 * Matches the same way as isTransportAllowedForInbound but over "supportedTransports". The
 * email-moniker and AS2 checks above rely on it.
 */
public boolean isTransportAllowed(final BCTransportType type) {
   String s = MiscUtil.getAsString(getStr("supportedTransports"),"");
   s = adhocAdditions(s.toLowerCase());
   String t = type.toString().toLowerCase();
   return s.indexOf(t + "") != -1;
}

/**
 * Keeps the stored order and any duplicates, unlike the string-list getters, and converts each
 * token through BCTransportType.fromString. An unset or empty list returns a zero-length array.
 */
public BCTransportType[] getSupportedTransports() {
   final String s = 
      MiscUtil.getAsString(getStr("supportedTransports"),"");
   if(StringUtils.isEmpty(s))
      return new BCTransportType[0];
   final StringTokenizer st = new StringTokenizer(s,"|");
   final Vector tps = new Vector();
   while(st.hasMoreElements()) {
      final String prot = (String) st.nextElement();
      tps.add(BCTransportType.fromString(prot));
   }
   return (BCTransportType[]) tps.toArray(new BCTransportType[tps.size()]);
}

/**
 * A null array stores "" because the loop condition tests it on each pass, while a null element
 * throws NullPointerException at toString(). Each name is followed by '|', so two types give
 * "A|B|".
 */
public void setSupportedTransports(BCTransportType[] transports) {
   final StringBuffer buf = new StringBuffer(256);
   for(int i = 0; transports != null && i < transports.length; ++i)
      buf.append(transports[i].toString()).append("|");
   setProp("supportedTransports",buf.toString());
}   

/**
 * Searches the raw tokens for an uppercase "FTP" using case-sensitive StringUtils.contains, with
 * no lowercasing. A token stored as "x_ftp" would not count, while "X_FTPS" would.
 */
public boolean isInboundFTPAllowed() {
   final String s = 
      MiscUtil.getAsString(getStr("supportedInboundTransports"),"");
   if(StringUtils.isEmpty(s))
      return false;
   final StringTokenizer st = new StringTokenizer(s,"|");
   while(st.hasMoreElements()) {
      final String prot = (String) st.nextElement();
      if(StringUtils.contains(prot,"FTP"))  
         return true;
   }
   return false;
}

/**
 * Compares by reference (==) against the parsed inbound array, with no substring search and no
 * email addition. The result can therefore differ from isTransportAllowedForInbound for the same
 * type.
 */
public boolean isInboundTransportAllowed(BCTransportType transport) {
   final BCTransportType[] transports = getAllowedInBoundTransports();
   for(int i = 0; i < transports.length; ++i)
      if(transports[i] == transport)
         return true;
   return false;
}

/**
 * Inbound counterpart of getSupportedTransports. It reads the same key as isInboundFTPAllowed and
 * isTransportAllowedForInbound.
 */
public BCTransportType[] getAllowedInBoundTransports() {
   final String s = 
      MiscUtil.getAsString(getStr("supportedInboundTransports"),"");
   if(StringUtils.isEmpty(s))
      return new BCTransportType[0];
   final StringTokenizer st = new StringTokenizer(s,"|");
   final Vector tps = new Vector();
   while(st.hasMoreElements()) {
      final String prot = (String) st.nextElement();
      tps.add(BCTransportType.fromString(prot));
   }
   return (BCTransportType[]) tps.toArray(new BCTransportType[tps.size()]);
}

/**
 * Writes the key that every inbound check reads, with the same null handling and trailing '|' as
 * setSupportedTransports.
 */
public void setAllowedInBoundTransports(BCTransportType[] transports) {
   final StringBuffer buf = new StringBuffer(256);
   for(int i = 0; transports != null && i < transports.length; ++i)
      buf.append(transports[i].toString()).append("|");
   setProp("supportedInboundTransports",buf.toString());   
}

/**
 * Boolean.valueOf returns true only for "true" in any letter case; a missing (null) value or any
 * other text gives false. There is no configurable fallback here, unlike the getAsBoolean getters.
 */
public boolean isBizLocationIDSupported() {
   final String s = getStr("businessLocationIDSupported");
   return Boolean.valueOf(s).booleanValue();
}

public boolean isScheduledTransmissionSupported() {
   final String s = getStr("scheduledTransmissionSupported");
   return Boolean.valueOf(s).booleanValue();   
}

/**
 * Each credential check rebuilds the id set from "supportedCredentials" on every call, and the ids
 * must match exactly, including case.
 */
public boolean isSharedSecretCredentialSupported() {
   return getCreds().containsKey("SCRED");
}

public boolean isPasswordCredentialSupported() {
   return getCreds().containsKey("PCRED");      
}

public boolean isPrivateKeyCredentialSupported() {
   return getCreds().containsKey("KCRED");         
}

public boolean isCertificateCredentialSupported() {
   return getCreds().containsKey("CCRED");      
}

public boolean canAcceptStreamingPayload() {
   return MiscUtil.getAsBoolean(
      getStr("canAcceptStreamingPayload"),false); 
}

public boolean alwaysWantStreamingPayload() {
   return MiscUtil.getAsBoolean(
      getStr("alwaysWantStreamingPayload"),false); 
}

public boolean canCreateStreamingPayload() {
   return MiscUtil.getAsBoolean(
      getStr("canCreateStreamingPayload"),false); 
}

public boolean alwaysCreateStreamingPayload() {
   return MiscUtil.getAsBoolean(
      getStr("alwaysCreateStreamingPayload"),false); 
}

public boolean isAllowPgpInboundPassThrough() {
   return MiscUtil.getAsBoolean(getStr("allowPgpInboundPassThrough"),false); 
}

@Override
public boolean isUserSignatureSupported() {
   return MiscUtil.getAsBoolean(getStr("userSignatureSupported"),false);
}

@Override
public boolean hideSigningAlgorithm() {
   return MiscUtil.getAsBoolean(getStr("hideSigningAlgorithm"),false);
}

@Override
public boolean hideEncryptionAlgorithm() {
   return MiscUtil.getAsBoolean(getStr("hideEncryptionAlgorithm"),false);
}

@Override
public boolean signingKeyNotSupported() {
   return MiscUtil.getAsBoolean(getStr("signingKeyNotSupported"),false);
}

@Override
public boolean encryptionCertNotSupported() {
   return MiscUtil.getAsBoolean(getStr("encryptionCertNotSupported"),false);
}

@Override
public boolean verificationCertNotSupported() {
   return MiscUtil.getAsBoolean(getStr("verificationCertNotSupported"),false);
}

public boolean supportsOnlyProtocolProperties() {
   return MiscUtil.getAsBoolean(getStr("supportsOnlyProtocolProperties"),false);
}

/**
 * StringUtils.split treats adjacent '|' as one separator and drops empty pieces, so
 * "SCRED||PCRED|" yields two ids and a null property yields none. The values are null because
 * callers only use containsKey.
 */
private Map getCreds() {
   final Map ret = new HashMap();
   final String xxx = getStr("supportedCredentials");
   final String[] ids = xxx == null ? new String[0] :
      StringUtils.split(xxx,"|");
   for(int j = 0; j < ids.length; ++j) 
      ret.put(ids[j],null);
   return ret;
}

/**
 * Built the same way as getCreds but over "primaryBackupError". The canSupport*Transport methods
 * look up the single letters p, b and e in it.
 */
private Map pbe() {
   final Map ret = new HashMap();
   final String xxx = getStr("primaryBackupError");
   final String[] ids = xxx == null ? new String[0] :
      StringUtils.split(xxx,"|");
   for(int j = 0; j < ids.length; ++j) 
      ret.put(ids[j],null);
   return ret;  
}

}
