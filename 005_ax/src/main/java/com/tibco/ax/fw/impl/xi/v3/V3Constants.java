/*
 * String names shared by the v3 import handlers, which implement this interface so they can use
 * the names unqualified. Element local names are matched in startXmle and endXmle, and attribute
 * names are looked up in the attribute map. Each group handler compares its own group tag
 * (CREDENTIALS, DOMAINS, IBTS, IBDXS, HOSTINVOKE) in endXmle to return control, and a singular
 * name (CREDENTIAL, DOMAINID, IBT, DX, OPBIND) in startXmle to pick the elements it processes. _ID
 * is the attribute getName reads as an element's identifier. Changing a value changes which input
 * tags or attributes are recognized.
 */
package com.tibco.ax.fw.impl.xi.v3;

public interface V3Constants {
	//ROOT BC tag
	public final static String ROOT_3X_TP = "BC";
	public final static String ROOT_3X_INTFS = "repository";
	public final static String ROOT_3X_SCHEMALOC_ATTR = "xsi:schemaLocation";
	public final static String ROOT_3X_SCHEMALOC_AVAL = "BC.xsd";
	//TIBCO reserved universal space prefix
    public final static String _PFX = "/tibco/private/ax/interfaces/"; 
    //TIBCO reserved universal space node
    public final static String _GV = "globalVariables"; 
    //Common name tag
    public final static String _DIR = "dir"; 
    public final static String _OBJ = "object";
    public final static String _ASSOC = "assoc";
    public final static String _STRING = "string";
    public final static String _NAME = "name";
    public final static String _VALUE = "value";
    public final static String _OPTYPE = "operationType";
    public final static String _ACTIONCODE = "actionCode";
    public final static String _REF = "ref";
    public final static String _BYTES = "bytes";
    public final static String _PATH = "/";
    public final static String _DIRNODE = "_DIR_PROPS_NODE_";
    public final static String _ACTIONS = "actions";
    public final static String _REFS = "references";
    /**
     * Read as a plain map key; V3CredsGroup compares the value under it with CCREDTYPE to decide
     * whether a credential that is not found may be created as a certificate credential.
     */
    public final static String XSITYPE = "type";
	//&XI dir
	public final static String REMOTEPARTNER = "RemotePartner";
	//remote partner props
	public final static String _ID = "_id"; //pp dir name
	public final static String ADDR1 = "Address1";
	public final static String ADDR2 = "Address2";
	public final static String CITY = "City";
	public final static String EMAIL = "Email";
	public final static String LEGALCONTACT = "LegalContact";
	public final static String PHONE = "Phone";
	public final static String STATE = "State";
	public final static String SUPPORTCENTER = "SupportCenter";
	public final static String ZIP = "Zip";
	public final static String COUNTRY = "Country";
	//domain types ID mapping
	public final static String DOMAINS = "domains";
	//credentials and certificates
	public final static String CREDENTIALS = "credentials";
	public final static String PROTOCOLS = "protocols";
	public final static String SCHINFO = "SchedulingInformation";
	/**
	 * V3DomainsGroup reads DOMAIN and ID from each DomainID element to find or add the domain type
	 * and the profile's domain id.
	 */
	public final static String DOMAINID = "DomainID";
	public final static String DOMAIN = "domain";
	public final static String ID = "ID";
	//remote partner's credentials
	public final static String CREDENTIAL = "Credential";
	//remote partner enabled protocols
	public final static String REMOTEPPROTOCOL = "RemotePartnerProtocol";
	/**
	 * Its attribute value becomes the URL of a newly created certificate credential, and
	 * V3CredsGroup also uses it as the key for storing the credential in the shared creds map.
	 */
	public final static String ULF_CID = "uploadedFile_certificateID";
	public final static String RBS = "roleBindings";
	public final static String RB = "RoleBinding";
	public final static String OBTS = "outboundTransports";
	public final static String OBT = "OutboundTransport";
	/**
	 * IBTS closes V3IBTransportsGroup; each IBT element inside it configures one host inbound
	 * channel.
	 */
	public final static String IBTS = "inboundTransports";
	public final static String IBT = "InboundTransport";
	/**
	 * DX marks a single doc exchange; V3IBDocExchange returns control at its closing tag.
	 */
	public final static String OBDXS = "outboundDocExchanges";
	public final static String IBDXS = "inboundDocExchanges";
	public final static String DX = "DocExchange";
	public final static String HOSTINVOKE = "bindingsLocalTPAsClient";
	public final static String PARTNERINVOKE = "bindingsLocalTPAsServer";
	public final static String OPBIND = "TPOperationBinding";
	public final static String LOCIDS = "locationIds";
	public final static String LOCID = "LocationId";
	public final static String SINFO = "SigningInfo";
	public final static String EINFO = "EncryptionInfo";
	/**
	 * Read by V3IBDocExchange from both SigningInfo and EncryptionInfo elements; the signing name
	 * is looked up on the partner profile and the encryption name on the host.
	 */
	public final static String CREDNAME = "credentialName";
	public final static String HOSTEI = "hostEncryptionInfo";
	public final static String PARTNEREI = "partnerEncryptionInfo";
	public final static String DESC = "description";
	public final static String SSLSCRED = "SSLServerCredentialName";
	public final static String URL = "URL";
	/**
	 * Handled apart from the other transport attributes: its value names a partner credential that
	 * becomes the remote server identity of an IHttpsCaTransport channel.
	 */
	public final static String SSLACRED = "authenticationCredentialName";
	/**
	 * Both are removed from the attribute map before the remaining attributes are copied as
	 * properties; only the exact value true for transportEnabled enables the channel.
	 */
	public final static String TXTYPE = "transportType";
	public final static String TXENABLED = "transportEnabled";
	public final static String ISDEF = "isDefault";
	public final static String ISENABLED = "isEnabled";
	//ca props
	public final static String USEHTTPBA = "useHTTPBasicAuthentication";
	public final static String USERNAME = "username";
	public final static String PASSWORD = "password";
	
	public final static String ULFILE = "UploadedFile";
	public final static String CCREDTYPE = "CertificateCredentialType";
	public final static String COMPRESSED = "compressed";
	public final static String CONTENT = "content";
	public final static String OVERRIDE_TXN = "OverridingTransaction";
	public final static String OVERRIDE_ACT = "OverridingAction";
	/**
	 * Same value as _ACTIONS, so either constant matches the same tag.
	 */
	public final static String ACTIONS = "actions";
	
	public final static String MSGDIGALGO = "msgDigestAlgo";
	public final static String ENCRYPTALGO = "encryptAlgo";
	public final static String ISOPOVRDN = "isOperationInfoOverriden";
	public final static String ISACTSOVRDN = "isActionsOverriden";
	public final static String OBDOCEX = "outboundDocExchangeName";
	public final static String IBDOCEX = "inboundDocExchangeName";
	public final static String LOCALTPCLIENT = "localTPCLient";
	public final static String DEFOBDX = "defaultOutoundDocExchange";
	/**
	 * The _id of the doc exchange that V3IBDocExsGroup.resolve uses as the fallback, kept only
	 * when it is the only exchange in the group.
	 */
	public final static String DEFIBDX = "defaultInboundDocExchange";
}
