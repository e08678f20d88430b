/*
 * Base for string-backed enumeration constants. Each subclass holds its own static instances,
 * whose mID is null unless the subclass sets it; set fills it from the config schema when
 * initEnums calls each subclass's iniz. Equality, hashing and lookup all compare ids ignoring
 * case, so initEnums must run before constants are compared, listed or looked up.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.BCCertFileType;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.BCTCACertType;
import com.tibco.ax.fw.cfg.keys.BCTrustedCert;
import com.tibco.ax.fw.cfg.keys.BCValidationCert;
import com.tibco.ax.fw.cfg.opns.BCDocExDirection;
import com.tibco.ax.fw.cfg.pprofiles.BCBizContactType;
import com.tibco.ax.fw.cfg.pprofiles.BCEncryptionAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.BCSchdTxConstant;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.systems.BCPlatformType;
import com.tibco.ax.fw.cfg.systems.LdapCategory;
import com.tibco.ax.fw.cfg.uac.BCUserCategory;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

import java.io.Serializable;

/**
 *  base for enumerations whose ids are looked up in the config schema;
 *  initEnums fills in the ids of all known enumerations
 */
public class BCEnumeration implements Serializable
{
  private static final long serialVersionUID = -3853594981542031678L;
  protected String mID;
  
  protected BCEnumeration() {
	  // only subclasses create instances
  }

  /**
   * Any exception stops the sequence at the failing iniz and is only printed. The enumerations
   * after it in this list are then not initialised by this call.
   */
  public static void initEnums(IConfigSchema cs)
  {
    try
    {
      BCTibrvQosType.iniz(cs);
      BCSmtpConstant.iniz(cs);
      BCAS1Constant.iniz(cs);
      BCAS2Constant.iniz(cs);
      BCAuthenticationMode.iniz(cs);
      BCDeploymentModel.iniz(cs);
      BCFlowDirection.iniz(cs);
      BCFtpConstant.iniz(cs);
      BCFtpsConstant.iniz(cs);
      BCScriptEngineConstant.iniz(cs);
      BCSSHFTPAuthConstant.iniz(cs);
      BCSSHFTPCipherConstant.iniz(cs);
      BCSSHFTPDigestConstant.iniz(cs);
      BCSSHFTPComprConstant.iniz(cs);
      BCSSHFTPDaemonCipherConstant.iniz(cs);
      BCSSHFTPDaemonDigestConstant.iniz(cs);
      BCSSHFTPDaemonComprConstant.iniz(cs);
      BCSSHFTPDaemonKexConstant.iniz(cs);
      BCHttpsCiphersConstant.iniz(cs);
      BCIOMaskOption.iniz(cs);
      BCPropertyDataType.iniz(cs);
      BCProxyType.iniz(cs);
      BCTransportType.iniz(cs);
      
      BCCertExportFormat.iniz(cs);
      BCCertFileType.iniz(cs);
      BCCredentialType.iniz(cs);
      BCTCACertType.iniz(cs);
      BCTrustedCert.iniz(cs);
      BCValidationCert.iniz(cs);
      
      BCDocExDirection.iniz(cs);
      BCBizContactType.iniz(cs);
      BCEncryptionAlgo.iniz(cs);
      BCParticipantCategory.iniz(cs);
      BCSchdTxConstant.iniz(cs);
      BCSigningAlgo.iniz(cs);
      
      BCPlatformType.iniz(cs);
      BCDbMapConstant.iniz(cs);
      BCItemConstraintGroup.iniz(cs);
      BCComponentTier.iniz(cs);
      PPTransportTypeConstant.iniz(cs);
      PPPriorityTypeConstant.iniz(cs);
      BCUserCategory.iniz(cs);
      LdapCategory.iniz(cs);
      BCSFNotifyConstant.iniz(cs);
      BCCAQHMessageEnvelopeConstants.iniz(cs);
      
      BCSmtpsSecureConstant.iniz(cs);
      BCHttpsTLSVersionConstant.iniz(cs);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

  }
  
	 /**
	  * Two instances are equal when their ids match ignoring case, even if they belong to
	  * different subclasses. A receiver whose id is null throws.
	  */
	 public boolean equals(Object obj)
	 {
	  boolean ok = false;
	  if(obj instanceof BCEnumeration) {
	    BCEnumeration e = (BCEnumeration)obj;
	    ok = toString().equalsIgnoreCase(e.toString());
	  }
	  return(ok);
	 }
  /**
   * Each character is folded through upper then lower case, so ids that are equal ignoring case
   * hash alike, keeping this consistent with equals. For "Ab" the hash runs 97, then 31*97+98 =
   * 3105. A null id hashes to 0.
   */
  public int hashCode()
  {
    int h = 0;
    if(mID != null) {
      for(int i = 0; i < mID.length(); i++) {
        h = 31 * h + Character.toLowerCase(Character.toUpperCase(mID.charAt(i)));
      }
    }
    return(h);
  }
  public String toString()
  {
    return(mID);
  }
  /**
   * True when both are null, false when only one is null; otherwise the two ids are compared
   * ignoring case.
   */
  public static boolean sameAs(BCEnumeration e1, BCEnumeration e2) {
	  if(e1 != null && e2 != null) {
		  return e1.mID.equalsIgnoreCase(e2.mID);
	  }
	  return (e1==null) && (e2==null);
  }

  protected static boolean cmp(BCEnumeration e, String s)
  {
    return(e.toString().equalsIgnoreCase(s));
  }
  /**
   * Replaces mID with the schema's enumeration value for the given simple type and key.
   */
  protected void set(IConfigSchema xsd, String type, String id) {
    mID = xsd.getSimpleTypeEnumByName(type, id);
  }
}
