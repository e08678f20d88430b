/*
 * Declares a lookup over a configuration schema's simple types. The String constants are
 * simple-type names as spelled in that schema. One of these names, together with a document type,
 * can be passed to getSimpleTypeEnumByName to read that type's enumeration. getSimpleTypes lists
 * the available names.
 */
package com.tibco.ax.fw.cfg.xsd;

/**
 * The interface that Config schema support classes implement, giving access to
 * the simple types declared in a schema and their enumerations.
 *
 */
public interface IConfigSchema
{	
	/**
	 * Fields in an interface are implicitly public, static and final, so each constant is read as
	 * IConfigSchema.DB_TYPES without an instance. The NOI18N marker keeps these schema names out
	 * of translation, since they must match the schema exactly.
	 */
	public final String DB_TYPES = "DatabaseTypes"; //NOI18N
	public final String SERVER_TYPES = "InstallationCategoryType"; //NOI18N
	public final String PROXY_TYPES = "ProxyCategoryType"; //NOI18N
	public final String PPTX_TYPES = "PPTransportTypesType"; //NOI18N
	public final String DEPLOYMENT_MODELS = "DeploymentModelType"; //NOI18N
	public final String DEPLOYMENT_TYPES = "DeploymentStyleType"; //NOI18N
	public final String PARTICIPANT_TYPES = "ParticipantCategoryType"; //NOI18N
	public final String CREDENTIAL_TYPES = "CredentialCategoryType"; //NOI18N
	public final String CRED_FILETYPES = "CredentialFileType"; //NOI18N
	public final String AUTH_MODETYPES = "AuthenticationModeType"; //NOI18N
	public final String CONTACT_TYPES = "BizContactCategoryType"; //NOI18N
	public final String DSIG_ALGOTYPES = "DSigAlgoType"; //NOI18N
	public final String ENC_ALGOTYPES = "EncryptionAlgoType"; //NOI18N
	public final String TX_FLOWTYPES = "TransportFlowDirectionType"; //NOI18N	
	public final String FILEMASK_OPTIONTYPES = "FileMaskOptionType"; //NOI18N
	public final String FTP_TXFERTYPES = "FtpTransferModeType"; //NOI18N
	public final String SCRIPT_ENGINETYPES = "ScriptEngineType"; //NOI18N
	public final String FTPS_SECURETYPES = "FtpsTransferModeType"; //NOI18N
	public final String SSHFTP_AUTHTYPES = "SshFtpAuthModeType"; //NOI18N
	public final String SSHFTP_CIPHERTYPES = "SshFtpCipherType"; //NOI18N
	public final String SSHFTPD_CIPHERTYPES = "SshFtpDaemonCipherType"; //NOI18N
	public final String SSHFTP_DIGESTTYPES = "SshFtpDigestType"; //NOI18N
	public final String SSHFTPD_DIGESTTYPES = "SshFtpDaemonDigestType"; //NOI18N
	public final String SSHFTP_COMPRTYPES = "SshFtpComprType"; //NOI18N
	public final String SSHFTPD_COMPRTYPES = "SshFtpDaemonComprType"; //NOI18N
	public final String SSHFTPD_KEXTYPES = "SshFtpDaemonKexType"; //NOI18N
	public final String HTTPS_CIPHERGRADES = "HttpsCipherGradeType"; //NOI18N
	public final String ASX_REQRECTYPES = "ASxRequestReceiptType"; //NOI18N
	public final String ASX_COMPTYPES = "ASxCompressionChoiceType"; //NOI18N
	public final String ASX_REQRECCHOICETYPES = "ASxRequestReceiptChoiceType"; //NOI18N
	public final String PROP_DATATYPES = "PropertyDataTypeType";	 //NOI18N	
	public final String DOC_FLOWTYPES = "DocFlowTypes"; //NOI18N
	public final String TX_TYPES = "TransportTypesType"; //NOI18N
	public final String CERT_EXPORTTYPES = "CertExportFormatsType"; //NOI18N
	public final String DOCXFER_DIRTYPE = "DocumentTransferDirectionType"; //NOI18N
	public final String STM_TYPES = "ScheduledTransmissionDataTypesType"; //NOI18N
	public final String TCA_CERTTYPES = "TrustedCACertTypesType"; //NOI18N
	public final String TCERT_TYPES = "TrustedCertTypesType"; //NOI18N
	public final String VCERT_TYPES = "ValidationCertTypesType"; //NOI18N
	public final String RV_QOSTYPES = "TibrvQosTypesType"; //NOI18N
	public final String DB_MAPTYPES = "DBMapsType"; //NOI18N
	public final String ITEMCONS_TYPES = "ItemConstraintsType"; //NOI18N
	public final String TIER_TYPES = "TierTypesType"; //NOI18N
	public final String CAQHMSGENV_TYPES = "CAQHMessageEnvelopeType"; //NOI18N
	public final String SIGNINGCHOICETYPES = "SigningMethodChoiceType"; //NOI18N
	public final String ENCRYPTIONSCHEMECHOICES = "EncryptionChoiceType"; //NOI18N
	
	/**
	 * The values here have no common suffix (UserCategoryType, SFNotifyType), so a constant's name
	 * says nothing reliable about its value; always copy the schema spelling.
	 */
	public final String USERCATEGORY_TYPES = "UserCategoryType";//NOI18N
	public final String SF_NOTIFYTYPES = "SFNotifyType";//NOI18N
	public final String LDAPCATEGORY_TYPES = "LdapCategoryType";//NOI18N

   /**
    * These values end in Types, unlike PPTX_TYPES above, which holds PPTransportTypesType; the two
    * are separate constants with separate names.
    */
   public final String PPTRANSPORT_TYPES = "PPTransportTypeTypes";//NOI18N
   public final String PPPRIORITY_TYPES = "PPPriorityTypes";//NOI18N
   
   /**
    * These end in Types, Grades or Versions rather than Type, so a lookup using them must match
    * the schema's own spelling.
    */
   public final String SMTPS_SECURETYPES = "SmtpsSecureTypes";//NOI18N
   public final String SMTPS_CIPHERGRADES = "SmtpsCipherGrades";//NOI18N
   public final String HTTPS_TLS_VERSIONS = "HttpsTLSVersions";//NOI18N
	
	/**
	 * Takes a simple-type name, such as one of the constants above, and a document type, and
	 * returns the enumeration as a single String. The format of that String, and the result for an
	 * unknown name, depend on the implementing class.
	 */
	public String getSimpleTypeEnumByName(String stName, String docType);
	
	/**
	 * Returns the names of the simple types the schema declares; like every interface method here
	 * it is implicitly public and abstract.
	 */
	public String[] getSimpleTypes();
}
