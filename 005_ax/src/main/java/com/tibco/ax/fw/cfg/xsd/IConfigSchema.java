/*
 * Gathers the names of simple types defined in the configuration XSDs as string constants, plus
 * two lookups an implementation supplies. One lookup lists the schema's simple-type elements, and
 * the other resolves an enumeration value of a named simple type. As interface fields, the
 * constants are implicitly public static final.
 */
package com.tibco.ax.fw.cfg.xsd;

/**
 * Schema constant definitions used by classes that reference configuration xsds.
 *  
 */
public interface IConfigSchema
{
	/**
	 * Each value is the type name as written in the schema, and it often differs from the
	 * constant's name; for example, SERVER_TYPES holds "InstallationCategoryType".
	 */
	String DB_TYPES = "DatabaseTypes";
	String SERVER_TYPES = "InstallationCategoryType";
	String PROXY_TYPES = "ProxyCategoryType";
	/**
	 * "PPTransportTypesType" here and "PPTransportTypeTypes" in PPTRANSPORT_TYPES are different
	 * strings, so each constant only matches its own schema type.
	 */
	String PPTX_TYPES = "PPTransportTypesType";
	String DEPLOYMENT_MODELS = "DeploymentModelType";
	String DEPLOYMENT_TYPES = "DeploymentStyleType";
	String PARTICIPANT_TYPES = "ParticipantCategoryType";
	String CREDENTIAL_TYPES = "CredentialCategoryType";
	String CRED_FILETYPES = "CredentialFileType";
	String AUTH_MODETYPES = "AuthenticationModeType";
	String CONTACT_TYPES = "BizContactCategoryType";
	String DSIG_ALGOTYPES = "DSigAlgoType";
	String ENC_ALGOTYPES = "EncryptionAlgoType";
	String TX_FLOWTYPES = "TransportFlowDirectionType";
	String FILEMASK_OPTIONTYPES = "FileMaskOptionType";
	String FTP_TXFERTYPES = "FtpTransferModeType";
	String FTPS_SECURETYPES = "FtpsTransferModeType";
	String SSHFTP_AUTHTYPES = "SshFtpAuthModeType";
	String SSHFTP_CIPHERTYPES = "SshFtpCipherType";
	/**
	 * Each SSHFTPD constant names the Daemon variant of the matching SSHFTP type, such as
	 * "SshFtpDaemonCipherType" beside "SshFtpCipherType".
	 */
	String SSHFTPD_CIPHERTYPES = "SshFtpDaemonCipherType";
	String SSHFTP_DIGESTTYPES = "SshFtpDigestType";
	String SSHFTPD_DIGESTTYPES = "SshFtpDaemonDigestType";
	String SSHFTP_COMPRTYPES = "SshFtpComprType";
	String SSHFTPD_COMPRTYPES = "SshFtpDaemonComprType";
	String SSHFTPD_KEXTYPES = "SshFtpDaemonKexType";
	String HTTPS_CIPHERGRADES = "HttpsCipherGradeType";
	String ASX_REQRECTYPES = "ASxRequestReceiptType";
	String ASX_COMPTYPES = "ASxCompressionChoiceType";
	String ASX_REQRECCHOICETYPES = "ASxRequestReceiptChoiceType";
	String PROP_DATATYPES = "PropertyDataTypeType";
	String DOC_FLOWTYPES = "DocFlowTypes";
	String TX_TYPES = "TransportTypesType";
	String CERT_EXPORTTYPES = "CertExportFormatsType";
	String DOCXFER_DIRTYPE = "DocumentTransferDirectionType";
	String STM_TYPES = "ScheduledTransmissionDataTypesType";
	String TCA_CERTTYPES = "TrustedCACertTypesType";
	String TCERT_TYPES = "TrustedCertTypesType";
	String VCERT_TYPES = "ValidationCertTypesType";
	String RV_QOSTYPES = "TibrvQosTypesType";
	String DB_MAPTYPES = "DBMapsType";
	String ITEMCONS_TYPES = "ItemConstraintsType";
	String TIER_TYPES = "TierTypesType";
	String CAQHMSGENV_TYPES = "CAQHMessageEnvelopeType";
	String USERCATEGORY_TYPES = "UserCategoryType";
	String SF_NOTIFYTYPES = "SFNotifyType";
	String LDAPCATEGORY_TYPES = "LdapCategoryType";
	String PPTRANSPORT_TYPES = "PPTransportTypeTypes";
	String PPPRIORITY_TYPES = "PPPriorityTypes";
	String SMTPS_SECURETYPES = "SmtpsSecureTypes";
	String SMTPS_CIPHERGRADES = "SmtpsCipherGrades";
	/**
	 * Values mostly end in "Type" or "Types", but not all do, as "DocFlowTypes" and
	 * "HttpsTLSVersions" show, so take the exact string from the constant.
	 */
	String HTTPS_TLS_VERSIONS = "HttpsTLSVersions";

	// get the simple-type elements in a schema
	String[] getSimpleTypes();
	// get an enum value of a simpleType by name
	String getSimpleTypeEnumByName(String typeName, String name);

}
