package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.api.rest.annotations.MethodArgsDefine;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RequiredArgs;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RestResource;

import java.util.Date;
import java.util.List;

public interface IParticipants 
{

	/* participant and business location API  */
	
	/**
	 * 
	 * @param name - name of the participant
	 * @param isActive
	 * @param isHost  
	 */
    @RestResource("participant")
    @RequiredArgs({ "name", "isActive", "isHost" })
    @MethodArgsDefine(types = { String.class, boolean.class, boolean.class }, names = { "name", "isActive", "isHost" })
	void createParticipant(String name, boolean isActive, boolean isHost);
	
    /**
     * 
     * @param name - name of the participant
     */
    @RestResource("participant")
    @RequiredArgs({ "name" })
    @MethodArgsDefine(types = { String.class }, names = { "name" })
	void deleteParticipant(String name);
	
    /**
     * 
     * @param participantName - name of the participant
     * @param location 
     * @throws ConfigException
     */
    @RestResource("participantBusinessLocation")
    @RequiredArgs({ "participantName", "location" })
    @MethodArgsDefine(types = { String.class, Location.class }, names = { "participantName", "location" })
	void createParticipantBusinessLocation(String participantName, Location location) throws ConfigException;
	
    /**
     * 
     * @param participantName - name of the participant
     * @param locationName - name of the business location
     * @return Location
     * @throws ConfigException
     */
    @RestResource("participantBusinessLocation")
    @RequiredArgs({ "participantName", "locationName" })
    @MethodArgsDefine(types = { String.class, String.class }, names = { "participantName", "locationName" })
	Location retrieveParticipantBusinessLocation(String participantName, String locationName) throws ConfigException;
    
    /**
     * 
     * @param participantName - name of the participant
     * @param locationName - name of the business location
     * @throws ConfigException
     */
    @RestResource("participantBusinessLocation")
    @RequiredArgs({ "participantName", "locationName" })
    @MethodArgsDefine(types = { String.class, String.class }, names = { "participantName", "locationName" })
	void deleteParticipantBusinessLocation(String participantName, String locationName) throws ConfigException;
	
    /**
     * 
     * @param participantName - name of the participant
     * @param locationName - name of the business location
     * @param contact to be added
     * @throws ConfigException
     */
    @RestResource("participantBusinessLocationContact")
    @RequiredArgs({ "participantName", "locationName", "contact"})
    @MethodArgsDefine(types = { String.class, String.class, Contact.class }, names = { "participantName", "locationName", "contact" })
	void createParticipantBusinessLocationContact(String participantName, String locationName, Contact contact) throws ConfigException;
	
    /**
     * 
     * @param participantName
     * @param locationName
     * @return Contact[] all the contacts for a given business location 
     * @throws ConfigException
     */
    @RestResource("participantBusinessLocationContacts")
    @RequiredArgs({ "participantName", "locationName" })
    @MethodArgsDefine(types = { String.class, String.class }, names = { "participantName", "locationName" })
	Contact[] retrieveParticipantBusinessLocationContacts(String participantName, String locationName) throws ConfigException;

    /**
     * 
     * @param participantName - name of the participant
     * @param locationName - name of the business location
     * @param firstName
     * @param lastName
     * @throws ConfigException
     */
    @RestResource("participantBusinessLocationContact")
    @RequiredArgs({ "participantName", "locationName", "firstName", "lastName"})
    @MethodArgsDefine(types = { String.class, String.class, String.class, String.class }, names = { "participantName", "locationName", "firstName", "lastName" })
	void deleteParticipantBusinessLocationContact(String participantName, String locationName, String firstName, String lastName) throws ConfigException;
	
    /**
     * 
     * @param participantName - name of the participant
     * @param locationName - name of the business location
     * @param firstName
     * @param lastName
     * @throws ConfigException
     */
    @RestResource("participantBusinessLocationSupportContact")
    @RequiredArgs({ "participantName", "locationName", "firstName", "lastName"})
    @MethodArgsDefine(types = { String.class, String.class, String.class, String.class }, names = { "participantName", "locationName", "firstName", "lastName" })
	void updateParticipantBusinessLocationSupportContact(String participantName, String locationName, String firstName, String lastName) throws ConfigException;
	
    /**
     * 
     * @param participantName - name of the participant
     * @param locationName - name of the business location
     * @param firstName
     * @param lastName
     * @throws ConfigException
     */
    @RestResource("participantBusinessLocationLegalContact")
    @RequiredArgs({ "participantName", "locationName", "firstName", "lastName"})
    @MethodArgsDefine(types = { String.class, String.class, String.class, String.class }, names = { "participantName", "locationName", "firstName", "lastName" })
	void updateParticipantBusinessLocationLegalContact(String participantName, String locationName, String firstName, String lastName) throws ConfigException;
	
	/* participants protocols API */
	
	/**
	 * 
	 * @param participantName - name of the participant
	 * @param protocols
	 * @throws ConfigException
	 */
    @RestResource("participantProtocols/disabled")
    @RequiredArgs({ "participantName", "protocols" })
    @MethodArgsDefine(types = { String.class, String[].class }, names = { "participantName", "protocols" })
	void updateDisabledParticipantProtocols(String participantName, String[] protocols) throws ConfigException;
	
    /**
     * 
     * @param participantName - name of the participant
     * @param protocols
     * @throws ConfigException
     */
    @RestResource("participantProtocols/enabled")
    @RequiredArgs({ "participantName", "protocols" })
    @MethodArgsDefine(types = { String.class, String[].class }, names = { "participantName", "protocols" })
	void updateEnabledParticipantProtocols(String participantName, String[] protocols) throws ConfigException;

	
	/* enabled protocol property API */

    /**
     * 
     * @param participantName - name of the participant
     * @param protocol 
     * @param names
     * @param values
     * @throws ConfigException
     */
    @RestResource("enabledProtocolPropertyValues")
    @RequiredArgs({ "participantName", "protocol", "names", "values" })
    @MethodArgsDefine(types = { String.class, String.class, String[].class, String[].class }, names = { "participantName", "protocol", "names", "values" })
	void updateEnabledProtocolPropertyValues (String participantName, String protocol, String[] names, Object[] values) throws ConfigException;
	
    /**
     * 
     * @param participantName - name of the participant
     * @param protocol
     * @param names
     * @return Object[] of property values for enabled protocol  
     * @throws ConfigException
     */
    @RestResource("enabledProtocolPropertyValues")
    @RequiredArgs({ "participantName", "protocol", "names" })
    @MethodArgsDefine(types = { String.class, String.class, String[].class }, names = { "participantName", "protocol", "names" })
	Object[] retrieveEnabledProtocolPropertyValues(String participantName, String protocol, String[] names) throws ConfigException;

	
	/* property definition API */
    
    /**
     * 
     * @param protocol 
     * @return List of PropertyDefinition
     * @throws ConfigException
     */
    @RestResource("partnerPropertyDefinitions")
    @RequiredArgs({ "protocol" })
    @MethodArgsDefine(types = { String.class }, names = { "protocol" })
	List retrievePartnerPropertyDefinitions(String protocol) throws ConfigException;
	
    /**
     * 
     * @param protocol
     * @return List of PropertyDefinition
     * @throws ConfigException
     */
    @RestResource("hostPropertyDefinitions")
    @RequiredArgs({ "protocol" })
    @MethodArgsDefine(types = { String.class }, names = { "protocol" })
	List retrieveHostPropertyDefinitions(String protocol ) throws ConfigException;

	
	/* credential API */
	
    /**
     * 
     * @param participantName
     * @param alias
     * @param fileName
     * @param fileContent
     * @throws ConfigException
     */
    @RestResource("certificateCredential")
    @RequiredArgs({ "participantName", "alias", "fileName", "fileContent" })
    @MethodArgsDefine(types = { String.class, String.class, String.class, String.class }, names = { "participantName", "alias", "fileName", "fileContent" })
	void createCertificateCredential(String participantName, String alias, String fileName, String fileContent) throws ConfigException;
	
    /**
     * 
     * @param participantName
     * @param alias
     * @param fileName
     * @param fileContent
     * @throws ConfigException
     */
    @RestResource("sshPublicKeyCredential")
    @RequiredArgs({ "participantName", "alias", "fileName", "fileContent" })
    @MethodArgsDefine(types = { String.class, String.class, String.class, String.class }, names = { "participantName", "alias", "fileName", "fileContent" })
	void createSshPublicKeyCredential(String participantName, String alias, String fileName, String fileContent) throws ConfigException;

	
	/**
	 * 
	 * @param participantName
	 * @param alias
	 * @param fileName
	 * @param fileContent
	 * @param ascii
	 * @param isPGPNewAscii
	 * @throws ConfigException
	 */
	@RestResource("pgpPublicKeyCredential")
    @RequiredArgs({ "participantName", "alias", "isPGPNewAscii" })
    @MethodArgsDefine(types = { String.class, String.class, String.class, String.class, String.class, boolean.class }, names = { "participantName", "alias", "fileName", "fileContent", "ascii", "isPGPNewAscii" })
	void createPgpPublicKeyCredential(String participantName, String alias, String fileName, String fileContent, String ascii, boolean isPGPNewAscii) throws ConfigException;

	
    /**
     * 
     * @param participantName
     * @param alias
     * @param fileName
     * @param fileContent
     * @param password
     * @throws ConfigException
     */
    @RestResource("privateKeyCredential")
    @RequiredArgs({ "participantName", "alias", "fileName", "fileContent", "password" })
    @MethodArgsDefine(types = { String.class, String.class, String.class, String.class, String.class }, names = { "participantName", "alias", "fileName", "fileContent", "password" })
	void createPrivateKeyCredential(String participantName, String alias, String fileName, String fileContent, String password) throws ConfigException;
	
    /**
     * 
     * @param participantName
     * @param alias
     * @param fileName
     * @param fileContent
     * @param password
     * @throws ConfigException
     */
    @RestResource("sshPrivateKeyCredential")
    @RequiredArgs({ "participantName", "alias", "fileName", "fileContent", "password" })
    @MethodArgsDefine(types = { String.class, String.class, String.class, String.class, String.class }, names = { "participantName", "alias", "fileName", "fileContent", "password" })
	void createSshPrivateKeyCredential(String participantName, String alias, String fileName, String fileContent, String password) throws ConfigException;
	
    /**
     * 
     * @param participantName
     * @param alias
     * @param fileName
     * @param fileContent
     * @param ascii
     * @param asciiPubForPrv
     * @param password
     * @param isPGPNewAscii
     * @throws ConfigException
     */
    @RestResource("pgpPrivateKeyCredential")
    @RequiredArgs({ "participantName", "alias", "password", "isPGPNewAscii" })
    @MethodArgsDefine(types = { String.class, String.class, String.class, String.class, String.class, String.class, String.class, boolean.class }, names = { "participantName", "alias", "fileName", "fileContent", "ascii", "asciiPubForPrv", "password", "isPGPNewAscii" })
   void createPgpPrivateKeyCredential(String participantName, String alias,  String fileName, String fileContent, String ascii, String asciiPubForPrv, String password, boolean isPGPNewAscii) throws ConfigException;

    
    /**
     * 
     * @param participantName
     * @param alias
     * @param keyType
     * @param realName
     * @param email
     * @param expiryDate
     * @param password
     * @param keySize
     * @throws ConfigException
     */
    @RestResource("pgpKeyPair")
    @RequiredArgs({ "participantName", "alias", "keyType", "realName", "email", "password", "keySize" })
    @MethodArgsDefine(types = { String.class, String.class, int.class, String.class, String.class, Date.class, String.class, int.class }, names = { "participantName", "alias", "keyType", "realName", "email", "expiryDate", "password", "keySize" })
    void createPgpKeyPair(String participantName, String alias, int keyType, String realName, String email, Date expiryDate, String password, int keySize) throws ConfigException;

    /**
     * 
     * @param participantName
     * @param alias
     * @param fileName
     * @param fileContent
     * @param newAlias
     * @param shadowCertName
     * @param getby
     * @throws ConfigException
     */
    @RestResource("certificateCredential")
    @RequiredArgs({ "participantName", "alias", "fileName", "fileContent" })
    @MethodArgsDefine(types = { String.class, String.class, String.class, String.class, String.class, String.class, Date.class }, names = { "participantName", "alias", "fileName", "fileContent", "newAlias", "shadowCertName", "getby" })
    void updateCertificateCredential(String participantName, String alias, String fileName, String fileContent, String newAlias, String shadowCertName, Date getby) throws ConfigException;
	
    /**
     * 
     * @param participantName
     * @param alias
     * @param fileName
     * @param fileContent
     * @param newAlias
     * @throws ConfigException
     */
    @RestResource("sshPublicKeyCredential")
    @RequiredArgs({ "participantName", "alias", "fileName", "fileContent" })
    @MethodArgsDefine(types = { String.class, String.class, String.class, String.class, String.class }, names = { "participantName", "alias", "fileName", "fileContent", "newAlias" })
   void updateSshPublicKeyCredential(String participantName, String alias, String fileName, String fileContent, String newAlias) throws ConfigException;
	
    /**
     * 
     * @param participantName
     * @param alias
     * @param fileName
     * @param fileContent
     * @param newAlias
     * @param shadowCertName
     * @param getby
     * @param password
     * @throws ConfigException
     */
    @RestResource("privateKeyCredential")
    @RequiredArgs({ "participantName", "alias", "fileName", "fileContent", "password" })
    @MethodArgsDefine(types = { String.class, String.class, String.class, String.class, String.class, String.class, Date.class, String.class }, names = { "participantName", "alias", "fileName", "fileContent", "newAlias", "shadowCertName", "getby", "password" })
    void updatePrivateKeyCredential(String participantName, String alias, String fileName, String fileContent, String newAlias,
			String shadowCertName, Date getby, String password) throws ConfigException;
	
    /**
     * 
     * @param participantName
     * @param alias
     * @param fileName
     * @param fileContent
     * @param newAlias
     * @param password
     * @throws ConfigException
     */
    @RestResource("sshPrivateKeyCredential")
    @RequiredArgs({ "participantName", "alias", "fileName", "fileContent", "password" })
    @MethodArgsDefine(types = { String.class, String.class, String.class, String.class, String.class, String.class }, names = { "participantName", "alias", "fileName", "fileContent", "newAlias", "password" })
	void updateSshPrivateKeyCredential(String participantName, String alias, String fileName, String fileContent, String newAlias, String password) throws ConfigException;
	
    /**
     * 
     * @param participantName
     * @return all credentials
     * @throws ConfigException
     */
    @RestResource("credentials/all")
    @RequiredArgs({ "participantName" })
    @MethodArgsDefine(types = { String.class }, names = { "participantName" })
	List retrieveAllCredentials(String participantName) throws ConfigException;

   /**
    * 
    * @param participantName
    * @param alias
    * @param format
    * @return Credential
    * @throws ConfigException
    */
   @RestResource("certificateCredential")
   @RequiredArgs({ "participantName", "alias", "format" })
   @MethodArgsDefine(types = { String.class, String.class, String.class }, names = { "participantName", "alias", "format" })
   Credential retrieveCertificateCredential(String participantName, String alias, String format) throws ConfigException;

   /**
    * 
    * @param participantName
    * @param alias
    * @param sshcom - an SSH location data option
    * @return
    * @throws ConfigException
    */
   @RestResource("sshPublicKeyCredential")
   @RequiredArgs({ "participantName", "alias", "sshcom" })
   @MethodArgsDefine(types = { String.class, String.class, boolean.class }, names = { "participantName", "alias", "sshcom" })
   Credential retrieveSshPublicKeyCredential(String participantName, String alias, boolean sshcom) throws ConfigException;

   /**
    * 
    * @param participantName
    * @param alias
    * @param isPGPAscii - a PGP location data option: an ASCII-format PGP file saved on a local machine
    * @return
    * @throws ConfigException
    */
   @RestResource("pgpPublicKeyCredential")
   @RequiredArgs({ "participantName", "alias", "isPGPAscii" })
   @MethodArgsDefine(types = { String.class, String.class, boolean.class }, names = { "participantName", "alias", "isPGPAscii" })
   Credential retrievePgpPublicKeyCredential(String participantName, String alias, boolean isPGPAscii) throws ConfigException;
	
   /**
    * 
    * @param participantName
    * @param alias
    * @param format
    * @return
    * @throws ConfigException
    */
   @RestResource("privateKeyCredential")
   @RequiredArgs({ "participantName", "alias", "format" })
   @MethodArgsDefine(types = { String.class, String.class, String.class }, names = { "participantName", "alias", "format" })
   Credential retrievePrivateKeyCredential(String participantName, String alias, String format) throws ConfigException;
	
   /**
    * 
    * @param participantName
    * @param alias
    * @return
    * @throws ConfigException
    */
   @RestResource("sshPrivateKeyCredential")
   @RequiredArgs({ "participantName", "alias" })
   @MethodArgsDefine(types = { String.class, String.class }, names = { "participantName", "alias" })
   Credential retrieveSshPrivateKeyCredential(String participantName, String alias) throws ConfigException;

   /**
    * 
    * @param participantName
    * @param alias
    * @param isPGPAscii - a PGP location data option: an ASCII-format PGP file saved on a local machine
    * @return
    * @throws ConfigException
    */
   @RestResource("pgpPrivateKeyCredential")
   @RequiredArgs({ "participantName", "alias", "isPGPAscii" })
   @MethodArgsDefine(types = { String.class, String.class, boolean.class }, names = { "participantName", "alias", "isPGPAscii" })
  Credential retrievePgpPrivateKeyCredential(String participantName, String alias, boolean isPGPAscii) throws ConfigException;

   /**
    * 
    * @param participantName
    * @param alias
    * @param credType
    * @return All Shadows of a Credential
    * @throws ConfigException
    */
   @RestResource("availableShadows")
   @RequiredArgs({ "participantName", "alias", "credType" })
   @MethodArgsDefine(types = { String.class, String.class, String.class }, names = { "participantName", "alias", "credType" })
   List retrieveAvailableShadows(String participantName, String alias, String credType) throws ConfigException;

   /**
    * 
    * @param participantName
    * @param alias
    * @throws ConfigException
    */
   @RestResource("credential")
   @RequiredArgs({ "participantName", "alias" })
   @MethodArgsDefine(types = { String.class, String.class }, names = { "participantName", "alias" })
   void deleteCredential(String participantName, String alias) throws ConfigException;
	
   /**
    * 
    * @param participantName
    * @throws ConfigException
    */
   @RestResource("credentials/all")
   @RequiredArgs({ "participantName" })
   @MethodArgsDefine(types = { String.class }, names = { "participantName" })
   void deleteAllCredentials(String participantName) throws ConfigException;

   
   /* transport API */

   /**
    * 
    * @param participantName
    * @param protocolName
    * @param transportName
    * @param transportType
    * @throws ConfigException
    */
   @RestResource("transport")
   @RequiredArgs({ "participantName", "protocolName", "transportName", "transportType" })
   @MethodArgsDefine(types = { String.class, String.class, String.class, String.class }, names = { "participantName", "protocolName", "transportName", "transportType" })
   void createTransport(String participantName, String protocolName, String transportName, String transportType) throws ConfigException;

   /**
    * 
    * @param participantName
    * @param protocolName
    * @param transportNames
    * @throws ConfigException
    */
   @RestResource("transports")
   @RequiredArgs({ "participantName", "protocolName", "transportNames" })
   @MethodArgsDefine(types = { String.class, String.class, String[].class }, names = { "participantName", "protocolName", "transportNames" })
   void deleteTransports(String participantName, String protocolName, String[] transportNames) throws ConfigException;
   
   /**
    * 
    * @param participantName
    * @param protocolName
    * @param transportName
    * @param transportPropertyNames
    * @param transportPropertyValues
    * @throws ConfigException
    */
   @RestResource("transportPropertyValues")
   @RequiredArgs({ "participantName", "protocolName", "transportName", "names", "values" })
   @MethodArgsDefine(types = { String.class, String.class, String.class, String[].class, String[].class }, names = { "participantName", "protocolName", "transportName", "names", "values" })
   void updateTransportPropertyValues(String participantName, String protocolName, String transportName,
		   String[] transportPropertyNames, String[] transportPropertyValues) throws ConfigException;

   /**
    * 
    * @param participantName
    * @param protocolName
    * @param transportName
    * @param transportPropertyNames
    * @return String[] transport property values
    * @throws ConfigException
    */
   @RestResource("transportPropertyValues")
   @RequiredArgs({ "participantName", "protocolName", "transportName", "names" })
   @MethodArgsDefine(types = { String.class, String.class, String.class, String[].class }, names = { "participantName", "protocolName", "transportName", "names" })
   String[] retrieveTransportPropertyValues(String participantName, String protocolName, String transportName,
		   String[] transportPropertyNames) throws ConfigException;

   /**
    * 
    * @param participantName
    * @param protocolName
    * @return List of transport types supported by the protocol
    * @throws ConfigException
    */
   @RestResource("transportTypes")
   @RequiredArgs({ "participantName", "protocolName" })
   @MethodArgsDefine(types = { String.class, String.class }, names = { "participantName", "protocolName" })
   List retrieveTransportTypes(String participantName, String protocolName) throws ConfigException;

   /**
    * 
    * @param participantName
    * @param protocolName
    * @return List of all transports configured for a given protocol
    * @throws ConfigException
    */
   @RestResource("transports/all")
   @RequiredArgs({ "participantName", "protocolName" })
   @MethodArgsDefine(types = { String.class, String.class }, names = { "participantName", "protocolName" })
   List retrieveAllTransports(String participantName, String protocolName) throws ConfigException;
   
}
