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
 * Base for schema-backed enumerations. A value's identity is its mID text, filled in by set()
 * during initEnums and compared without regard to case.
 */
public class BCEnumeration implements Serializable {

    private static final long serialVersionUID = -3853594981542031678L;

    /*
     * Enum values can be set only from within this hierarchy.
     */
    protected String mID;

    /**
     * Initialization of the enumeration values from an IConfigSchema
     * 
     * @param cs
     *        The IConfigSchema values
     */
    public static void initEnums(IConfigSchema cs) {
        // One try covers every call. An exception in any iniz is only printed, and every
        // enumeration after it in this list keeps null IDs.
        try {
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

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Compares text only, not class. Constants of different enumerations with the same text
        // are equal. This instance must be initialized, or toString returns null and the call
        // throws.
        boolean ok = false;
        if (obj instanceof BCEnumeration) {
            BCEnumeration e = (BCEnumeration) obj;
            ok = this.toString().equalsIgnoreCase(e.toString());
        }
        return ok;
    }

    @Override
    public String toString() {
        return mID;
    }

    public static boolean sameAs(BCEnumeration e1, BCEnumeration e2) {
        // Null-safe unlike equals: two nulls match, one null does not. Two non-null values must
        // both have IDs.
        return e1 != null && e2 != null ? e1.mID.equalsIgnoreCase(e2.mID) : e1 == null && e2 == null;
    }

    /**
     * Compare the mID (toString()) of an enum to a string value
     * 
     * @param e
     *        Enum to compare
     * @param v
     *        String value to compare the enum to
     * @return True if equal
     */
    protected static boolean cmp(BCEnumeration e, String v) {
        // A null v gives false. e must already have an ID.
        return e.toString().equalsIgnoreCase(v);
    }

    /**
     * Set the mID of an enum from the XSD schema values
     * 
     * @param xsd
     *        The IConfigSchema containing the XSD schema values
     * @param type
     *        The enumeration type (refer to the XSD facets for this)
     * @param id
     *        The id of the enum value in the schema
     */
    protected void set(IConfigSchema xsd, String type, String id) {
        // The stored text is whatever the schema lookup returns for this type and id.
        mID = xsd.getSimpleTypeEnumByName(type, id);
    }

    protected BCEnumeration() {
        /**
         * prevent others to instantiate enums
         */
    }
}
