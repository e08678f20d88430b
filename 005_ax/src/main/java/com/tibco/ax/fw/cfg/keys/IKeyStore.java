package com.tibco.ax.fw.cfg.keys;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.crypto.token.IParam;
import com.tibco.ax.fw.crypto.token.IToken;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.DN;
import com.tibco.security.TrustedCerts;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The key store. This store is used for storage of all <code>ICredential</code> types within a
 * context. It is also responsible for storage of trusted certificates. Note that
 * <code>ICredential</code>s by definition are all encrypted with a master secret (if one is present) and
 * exist in discreet stores within a key store. Although trusted certificates do not contain any private
 * information, this store is referenced here.
 * <p>
 * The <strong>most prevalent use</strong> of this class is to retrieve certain of these credentials via the
 * <code>getCredentialByName</code> and <code>getCredentialsByType</code> methods. For convenience, several
 * "shortcut" methods are provided for these calls:
 * <ul>
 * <li><code>getGSCredentials</code> - returns all credentials used as global security (type gs:BCKeyStore).</li>
 * <li><code>getTrustedCerts</code> - returns the trusted certificates stored by this key store.</li>
 * </ul>
 * 
 */
public interface IKeyStore extends IStore {

	/**
	 * Resolves property information to an <code>ICredential</code> object present in this key store.
	 * 
	 * @param pCredential
	 *            a dummy <code>ICredential</code> object containing property information.
	 * @return a valid <code>ICredential</code> found in this key store.
	 */
	public ICredential resolveCredential(ICredential pCredential);

	/**
	 * Returns a <code>IKeyStoreItem</code> specified by the <code>oid</code> parameter.
	 * 
	 * @param oid
	 *            - the object id of requested item.
	 * @return a <code>IKeyStoreItem</code> found in this key store.
	 */
	public IKeyStoreItem getItemByOid(String oid);

	/**
	 * Returns all <code>IKeyStoreItem</code>s stored in this key store.
	 * 
	 * @return a <code>Map</code> containing all <code>IKeyStoreItem</code> in this key store.
	 */
	public Map getItems();

	/**
	 * Returns the current trusted Certification Authorities (TCA). This is simply a <code>Cert</code>
	 * extraction from the current <code>TrustedCerts</code> object.
	 * 
	 * @return an array of <code>Cert</code> objects representing the current trusted certificates.
	 */
	public Cert[] getTrustedCAs();

	/**
	 * Returns the set of trusted certificates currently stored in the key store. Note that these certificates do
	 * not contain any private information and therefore are not maintained using the same <code>ICredential</code>
	 * specification as other credentials.
	 * 
	 * @return <code>TrustedCerts</code> - the object containing a collection of trusted certificates.
	 */
	public TrustedCerts getTrustedCerts();

	/**
	 * Same as the <code>getTrustedCerts()</code>, except that the result is in the form of an array of
	 * <code>X509Certificate</code>s. Note that no certificates that are part of a defined credential are present in
	 * this trust chain, only the actual trusted certificates (TCAs).
	 * 
	 * @return all trusted certificates in the form of an array of <code>X509Certificate</code>s.
	 */
	public X509Certificate[] getTrustedCertificates();

	/**
	 * Factory method use to create a <code>ICredential</code> object of the given type. Note that this object will
	 * contain no information and must therefore have all of its properties set via the set&lt;Property&gt; methods.
	 * After setting each required property, use the <code>IResource.update()</code> method to store the item in this
	 * store.
	 * 
	 * @param pName
	 *            - the name of the credential.
	 * @param pType
	 *            - the type of credential to create.
	 * @return the created <code>ICredential</code> (<code>null</code> if an error occurred).
	 */
	public ICredential addCredential(String pName, BCCredentialType pType);

	/**
	 * Factory method use to create a <code>ICredential</code> object of the given type. The cell contains an item
	 * representing a credential. This can be the full item or just a reference (ngix:XIRef). See the constructor for
	 * the <code>DsiCredentialItem</code> in the ax-fw-crypto library for more information on what constitutes a
	 * credential item.
	 * 
	 * @param pCredentialElement
	 *            - the <code>Element</code> containing the credential configuration.
	 * @param pNgixDesc
	 *            - the master descriptor used for XI external references
	 * @return the created <code>ICredential</code> (<code>null</code> if an error occurred).
	 */
	public ICredential addCredential(Element pCredentialElement, IDesc pNgixDesc);

	/**
	 * Factory method use to create a <code>ICredential</code> object of the given type. The cell contains an item
	 * representing a credential. This can be the full item or just a reference (ngix:XIRef). See the constructor for
	 * the <code>DsiCredentialItem</code> in the ax-fw-crypto library for more information on what constitutes a
	 * credential item. This method passes a partner parameter to the abstraction layer parsing layer so that references
	 * to partner credentials can be resolved properly during parsing.
	 * 
	 * @param pCredentialElement
	 *            - the <code>Element</code> containing the credential configuration.
	 * @param pNgixDesc
	 *            - the master descriptor used for XI external references
	 * @param pPartner
	 *            - the partner this credential is assigned to (used to resolve partner references)
	 * @return the created <code>ICredential</code> (<code>null</code> if an error occurred).
	 */
	public ICredential addCredential(Element pCredentialElement, IParticipant pPartner, IDesc pNgixDesc);

	/**
	 * This method loads all the trusted certificates found in the Resources directory in an Engine.
	 * 
	 * @return a <code>Map</code> containing all valid and loaded TCA's found in the Resources directory.
	 */
	public Map loadAllTCAs();

	/**
	 * Adds a private key credential of the given name to the key store using the key found at the given URL,
	 * accessed via password. The URL given must contain a p12 or a jks file.
	 * 
	 * @param pName
	 *            - the name of the key.
	 * @param pURL
	 *            - the <code>URL</code> referencing a file containing a keypair (format p12 or jks).
	 * @param pPassword
	 *            - the password used to access this key (cleartext).
	 * @return the <code>IPrivateKeyCredential</code> stored by this method (<code>null</code> if error ocurred).
	 */
	public IPrivateKeyCredential addPrivateKeyCredential(String pName, URL pURL, String pPassword);

	/**
	 * Adds a private key credential of the given name to the key store using the provided key file, accessed via
	 * password. The <code>File</code> object provided must contain a p12 or a jks file.
	 * 
	 * @param pName
	 *            - the name of the key.
	 * @param pKey
	 *            - the <code>File</code> containing a keypair (format p12 or jks).
	 * @param pPassword
	 *            - the password used to access this key (cleartext).
	 * @return the <code>IPrivateKeyCredential</code> stored by this method (<code>null</code> if error ocurred).
	 */
	public IPrivateKeyCredential addPrivateKeyCredential(String pName, File pKey, String pPassword);

	/**
	 * Adds a private key credential of the given name to the key store using the key found in the given stream,
	 * accessed via password. The <code>InputStream</code> given should contain a p12 or a jks file.
	 * 
	 * @param pName
	 *            - the name of the key.
	 * @param pKey
	 *            - the <code>InputStream</code> containing a keypair (format p12 or jks).
	 * @param pPassword
	 *            - the password used for this key (cleartext).
	 * @return the <code>IPrivateKeyCredential</code> stored by this method (<code>null</code> if error ocurred).
	 */
	public IPrivateKeyCredential addPrivateKeyCredential(String pName, InputStream pKey, String pPassword);

	/**
	 * Adds an SSH private key credential of the given name to the key store using the key found in the given stream,
	 * accessed via password. The <code>InputStream</code> given should contain a private SSH key.
	 * 
	 * @param pName
	 *            - the name of the key.
	 * @param pKey
	 *            - the <code>InputStream</code> containing a keypair (format SSH2 or openSSH).
	 * @param pPassword
	 *            - the password used for this key (cleartext or empty if not password protected).
	 * @return the <code>ISshPrivateKeyCredential</code> stored by this method (<code>null</code> if error ocurred).
	 */
	public ISshPrivateKeyCredential addSshPrivateKeyCredential(String pName, InputStream pKey, String pPassword);

	/**
	 * Adds a certificate credential of the given name to the key store using the certificate found at the given URL.
	 * The <code>URL</code> given should contain a cer or a der certificate.
	 * 
	 * @param pName
	 *            - the name of the credential.
	 * @param pURL
	 *            - the <code>URL</code> containing the certificate credential (format cer or der).
	 * @return the <code>ICertificateCredential</code> stored by this method (<code>null</code> if error ocurred).
	 */
	public ICertificateCredential addCertificateCredential(String pName, URL pURL);

	/**
	 * Adds a pending certificate credential to be submitted to a CA. This will generate a public and private key
	 * pair using the key length specified. This item can be retrieved via the
	 * <code>IScnSubCompHandler.getMatchingCredentialByName()</code> method or the <code>getAllCredentialsByType()</code>
	 * method with <code>BCCredentialType.BCCERTIFICATE</code>. The items returned will be instances of
	 * <code>IPendingCertificate</code>.
	 * 
	 * @param pName
	 *            - the name of the new key pair
	 * @param pLength
	 *            - the key length of the new key pair
	 * @param pDN
	 *            - the common name to use as the DistinguishedName (CN)
	 * @return the created <code>IPendingCertificate</code>
	 */
	public IPendingCertificate addPendingCertificate(String pName, int pLength, DN pDN);

	/**
	 * Adds a certificate credential of the given name to the key store using the certificate found in the given file.
	 * The <code>File</code> object provided should point to a file containing a cer or der certificate.
	 * 
	 * @param pName
	 *            - the name of the credential.
	 * @param pCert
	 *            - the <code>File</code> containing the certificate credential (format cer or der).
	 * @return the <code>ICertificateCredential</code> stored by this method (<code>null</code> if error ocurred).
	 */
	public ICertificateCredential addCertificateCredential(String pName, File pCert);

	/**
	 * Adds a certificate credential of the given name to the key store using the certificate found in the given
	 * stream. The <code>InputStream</code> given should contain a cer or a der certificate or PEM format certificate.
	 * 
	 * @param pName
	 *            - the name of the credential.
	 * @param pCert
	 *            - the <code>InputStream</code> containing the certificate credential (format cer, der, pem).
	 * @return the <code>ICertificateCredential</code> stored by this method (<code>null</code> if error ocurred).
	 */
	public ICertificateCredential addCertificateCredential(String pName, InputStream pCert);

	/**
	 * Adds a SSH public key credential to the key store using the certificate found in the given
	 * stream. The <code>InputStream</code> should contain a SSH1 or SSH2 public key .
	 * 
	 * @param pName
	 *            - the name of the credential.
	 * @param pCert
	 *            - the <code>InputStream</code> containing the public key credential (format SSH2).
	 * @return the <code>ISshPublicKeyCredential</code> stored by this method (<code>null</code> if error ocurred).
	 */
	public ISshPublicKeyCredential addSshPublicKeyCredential(String pName, InputStream pCert);

	/**
	 * Adds a SSH public key credential to the key store using the given participant and transport.
	 *
	 * @param pParticipant
	 *            - the <code>IParticipant</code> the option parameters are retrieved from.
	 * @param pTransport
	 *            - the <code>ISshFtpTransport</code> the option parameters are retrieved from.
	 * @return the <code>ISshPublicKeyCredential</code> stored by this method (<code>null</code> if error ocurred).
	 */
	public ISshPublicKeyCredential addSshPublicKeyCredential(IParticipant pParticipant, ISshFtpTransport pTransport);

	/**
	 * Adds a SSH public key credential to the key store using given public key.
	 *
	 * @param pParticipant
	 *            - the <code>IParticipant</code> the option parameters are retrieved from.
	 * @param pTransport
	 *            - the <code>ISshFtpTransport</code> the option parameters are retrieved from.
	 * @param publicKey
	 *            - the public key to be added
	 * @return the <code>ISshPublicKeyCredential</code> stored by this method (<code>null</code> if error ocurred).
	 */
	public ISshPublicKeyCredential addSshPublicKeyCredential(IParticipant pParticipant, ISshFtpTransport pTransport, PublicKey publicKey);

	/**
	 * Creates a new PGP key pair.
	 *
	 * @param userID
	 *            User ID
	 * @param keyLength
	 *            The key length the PGP key with
	 * @param bcAlgorithm
	 *            BC algorithm type
	 */
	public void createPgpKeyPair(String name, int keyLength, String userID, String pgpVersion, Calendar validity, String password, int bcAlgorithm);

	/**
	 * Creates a PGP key pair
	 * 
	 * @param name
	 *            The name of the credential
	 * @param pgpKey
	 *            Can be an InputStream or String
	 */
	public IPgpPrivateKeyCredential addPgpPrivateKeyCredential(String name, Object pgpKey, String password);

	/**
	 * Creates a PGP key pair from two files
	 * 
	 * @param name
	 *            The name of the credential
	 * @param secretPgpKey
	 *            Can be an InputStream or String
	 * @param publicPgpKey
	 *            Can be an InputStream or String
	 */
	public IPgpPrivateKeyCredential addPgpPrivateKeyCredential(String name, Object secretPgpKey, Object publicPgpKey, String password);

	/**
	 * Replaces the key material of an existing PGP private key credential in this store. pgpKey
	 * takes the same forms as in addPgpPrivateKeyCredential, an InputStream or a String. The
	 * password travels with the key data, as in IPgpPrivateKeyCredential.updateKey(Object,
	 * String). There is no overload that takes separate secret and public key data, unlike the add
	 * methods. It returns void, so the return value cannot show whether the update took effect.
	 */
	public void updatePgpPrivateKeyCredential(IPgpPrivateKeyCredential credential, Object pgpKey, String password);

	/**
	 * Creates a PGP public key
	 * 
	 * @param name
	 *            The name of the credential
	 * @param pgpKey
	 *            Can be an InputStream or String
	 */
	public IPgpPublicKeyCredential addPgpPublicKeyCredential(String name, Object pgpKey);

	/**
	 * Updates the public key and inserts the newPublic key into the keystore
	 * 
	 * @param pgppublicKeyCredential
	 *            The public key to update
	 * @param pgpKey
	 *            Can be an InputStream or String
	 */
	public void updatePgpPublicKeyCredential(IPgpPublicKeyCredential pgppublicKeyCredential, Object pgpKey);

	/**
	 * Creates a new EBICS credential
	 *
	 * @param name
	 *            the credential name
	 * @param keyType
	 *            the EBICS key type: e002, x002, a005, a006
	 * @param password
	 *            the password for the key credential
	 */
	public IEbicsPrivateKeyCredential addEbicsPrivateKeyCredential(String name, IEbicsPrivateKeyCredential.KeyType keyType, String password);

	/**
	 * Creates a new EBICS credential with a signed key provided
	 *
	 * @param name
	 *            the credential name
	 * @param keyType
	 *            the EBICS key type: e001, x001, a004, e002, x002, a005, a006
	 * @param keyData
	 *            the signed key as InputStream or file containing the signed key
	 * @param password
	 *            the password for the key credential
	 */
	public IEbicsPrivateKeyCredential addEbicsPrivateKeyCredential(String name, IEbicsPrivateKeyCredential.KeyType keyType, Object keyData, String password);

	/**
	 * Updates an existing EBICS private key and inserts the updated keyPair into the keystore
	 * 
	 * @param credential
	 *            the credential to be updated
	 * @param keyData
	 *            the signed key or KeyList as InputStream or file containing the signed key
	 * @param password
	 *            the password for the key credential
	 */
	public void updateEbicsPrivateKeyCredential(IEbicsPrivateKeyCredential credential, Object keyData, String password);

	/**
	 * Creates a new EBICS public key provided; the key type must be a public key
	 *
	 * @param name
	 *            the credential name
	 * @param keyType
	 *            the EBICS key type: x001, e001, x002, e002
	 * @param keyData
	 *            the signed key as InputStream or file containing the signed key
	 */
	public IEbicsPublicKeyCredential addEbicsPublicKeyCredential(String name, IEbicsPublicKeyCredential.KeyType keyType, Object keyData);

	/**
	 * Updates an existing EBICS public key and inserts the updated public Key into the keystore
	 * 
	 * @param credential
	 *            the credential to be updated
	 * @param keyData
	 *            the signed key or KeyList as InputStream or file containing the signed key
	 */
	public void updateEbicsPublicKeyCredential(IEbicsPublicKeyCredential credential, Object keyData);

	/**
	 * Adds a password credential of the given name to the key store using the specified <code>pPassword</code>.
	 * Password credentials are used to store passwords that can be retrieved using the <code>getByteArray</code>
	 * property of the returned object.
	 * 
	 * @param pName
	 *            - the name of the password item.
	 * @param pUser
	 *            - the name of the user associated with this password.
	 * @param pPassword
	 *            - the password stored by this credential.
	 * @return the <code>IPasswordCredential</code> stored by this method (<code>null</code> if error occurred).
	 */
	public IPasswordCredential addPasswordCredential(String pName, String pUser, String pPassword);

	/**
	 * Updates a password credential item already present in the key store using the parameters provided. This method
	 * will <code>update()</code> the <code>IPasswordCredential</code> specified by <code>pPasswordItem</code> in the
	 * key store with the given password. If any error occurs, <code>null</code> will be returned.
	 * 
	 * @param pPasswordItem
	 *            - the <code>IPasswordCredential</code> object to update.
	 * @param pUser
	 *            - the user to update this password item with.
	 * @param pPassword
	 *            - the password to update this password item with.
	 * @return an updated <code>IPasswordCredential</code> using the new user and password provided (<code>null</code>
	 *         if an error occurred).
	 */
	public IPasswordCredential updatePasswordCredential(IPasswordCredential pPasswordItem, String pUser, String pPassword);

	/**
	 * Adds a shared secret credential of the given name to the key store using the specified <code>pSecret</code>.
	 * These credentials are like passwords but will not exibit themselves when retrieved. Instead, they will be
	 * exported in an encrypted envelope.
	 * 
	 * @param pName
	 *            - the name of the password item.
	 * @param pSecret
	 *            - the secret to store.
	 * @return the <code>ISharedSecretCredential</code> stored by this method (<code>null</code> if error occurred).
	 */
	public ISharedSecretCredential addSharedSecretCredential(String pName, String pSecret);

	/**
	 * Updates a shared secret credential item already present in the key store using the parameters provided.
	 * 
	 * @param pSecretItem
	 *            - the <code>ISharedSecretCredential</code> object to update.
	 * @param pSecret
	 *            - the password to update this password item with.
	 * @return an updated <code>ISharedSecretCredential</code> using the new secret provided (<code>null</code> if an
	 *         error occurred).
	 */
	public ISharedSecretCredential updateSharedSecretCredential(ISharedSecretCredential pSecretItem, String pSecret);

	/**
	 * Imports a trusted certificate into the key store using the given name.
	 * 
	 * @param pName
	 *            - the name of the trusted certificate.
	 * @param pStream
	 *            - the <code>InputStream</code> containing the certificate to import.
	 * @return the imported <code>ICertificate</code> (<code>null</code> if error ocurred).
	 */
	public ICertificate addTrustedCertificate(String pName, InputStream pStream);

	/**
	 * Imports a trusted certificate into the key store. Its name will be taken from the certificate's subject DN
	 * common name (CN).
	 * 
	 * @param pStream
	 *            - the <code>InputStream</code> containing the certificate to import.
	 * @return the imported <code>ICertificate</code> (<code>null</code> if error ocurred).
	 */
	public ICertificate addTrustedCertificate(InputStream pStream);

	/**
	 * This method is used to retrieve a <code>ICredential</code> object present in this key store matching the given
	 * criteria. Note that this method is equivalent to calling <code>getCredentialByName</code> with
	 * <code>includeShadow</code> set to <code>true</code>.
	 * 
	 * @param pOwner
	 *            - the object this credential is stored for (null means global).
	 * @param pName
	 *            - the name of the credential to find.
	 * @return the matching <code>ICredential</code> (<code>null</code> if none could be found).
	 */
	public ICredential getCredentialByName(IStoreItem pOwner, String pName);

	/**
	 * This method is used to retrieve a <code>ICredential</code> object present in this key store matching the given
	 * criteria.
	 * 
	 * @param pOwner
	 *            - the object this credential is stored for (null means global).
	 * @param pName
	 *            - the name of the credential to find.
	 * @param pIncludeShadow
	 *            - indicates whether to include shadow items in the search.
	 * @return the matching <code>ICredential</code> (<code>null</code> if none could be found).
	 */
	public ICredential getCredentialByName(IStoreItem pOwner, String pName, boolean pIncludeShadow);

	/**
	 * This method returns all credentials (for all conversations) of the specified <code>BCCredentialType</code>.
	 * In other words, it ignores whether a credential is the current credential for the conversation or not. That
	 * is determined by the state information associated with each of these access points.
	 * 
	 * @param pType
	 *            - the type of credential requested.
	 * @return a <code>Map</code> containing all valid credentials using OID as the key.
	 */
	public Map getAllCredentialsByType(BCCredentialType pType);

	/**
	 * This method returns all credentials for the current conversation and all credentials of the specified
	 * <code>BCCredentialType</code>. In other words, it will return only the current credential for a specific
	 * partner in the conversation.
	 * 
	 * @param pType
	 *            - the type of credential requested.
	 * @return a <code>Map</code> containing all valid credentials using OID as the key.
	 */
	public Map getCredentialsByType(BCCredentialType pType);

	/**
	 * Returns all credentials associated with the specified <code>IStoreItem</code>. This is used primarily for
	 * partner user credentials. The owner can be null, indicating that only global credentials should be returned.
	 * Note that this method is equivalent to calling <code>getCredentialsByOwner</code> with
	 * <code>includeShadow</code> set to <code>false</code>.
	 * 
	 * @param pOwner
	 *            - the store item to get credentials for (can be null for global credentials only).
	 * @return a <code>Map</code> containing all valid credentials using OID as the key. Note that shadow credentials
	 *         will not be returned in this call.
	 */
	public Map getCredentialsByOwner(IStoreItem pOwner);

	/**
	 * Returns all credentials associated with the specified <code>IStoreItem</code>. This is used primarily for
	 * partner user credentials. The owner can be null, indicating that only global credentials should be returned.
	 * 
	 * @param pOwner
	 *            - the store item to get credentials for (can be null for global credentials only).
	 * @param pIncludeShadow
	 *            - indicates whether to include shadow credentials.
	 * @return a <code>Map</code> containing all valid credentials using OID as the key.
	 */
	public Map getCredentialsByOwner(IStoreItem pOwner, boolean pIncludeShadow);

	/**
	 * Set to <code>true</code> if we should accept any CA certificate presented, even those that are not verifiable.
	 * This will add the CA certificate to the runtime TCA list.
	 * 
	 * @param pAccept
	 *            - indicates whether the CA certificate for a bound conversation partner should always be accepted.
	 */
	public void setAcceptUntrustedCAAlways(boolean pAccept);

	/**
	 * Returns the various paths from the given certificate back to valid TCA certificates. This method is used
	 * during the acceptance of a TCA to display the various pathways by which the certificate can be validated.
	 * 
	 * @param pTrustedCerts
	 *            - the TCA's used to validate this certificate.
	 * @param pCert
	 *            - the certificate to validate through the given TCA's.
	 * @return a <code>LinkedList</code> of all possible paths back to valid certificates.
	 */
	public LinkedList getValidPaths(Cert pTrustedCerts[], Cert pCert);

	/**
	 * Returns the various paths from the given certificate back to valid certificates in the store.
	 * 
	 * @param pCert
	 *            - the certificate to validate through the given TCA's.
	 * @return a <code>LinkedList</code> of all possible paths back to valid certificates.
	 */
	public LinkedList getValidPaths(Cert pCert);

	/**
	 * This method will delete the specified <code>IKeyStoreItem</code> from this store and delete its persistent
	 * configuration resource.
	 * 
	 * @param pItem
	 *            - the item to delete.
	 */
	public void deleteItem(IKeyStoreItem pItem);

	/**
	 * This method will delete the <code>IKeyStoreItem</code>s referenced by the given parameters.
	 * 
	 * @param pOwner
	 *            - the owner of the credentials that should be deleted.
	 * @param pName
	 *            - the name of the credential to delete.
	 */
	public void deleteItemByName(IStoreItem pOwner, String pName);

	/**
	 * This method will delete the <code>IKeyStoreItem</code> specified and undelete its shadow item, if present and
	 * return it. This call will only work on credentials that are deleted. You cannot undelete items that are
	 * active.
	 * 
	 * @param pItem
	 *            - the item to delete and undelete shadows of.
	 */
	public void undeleteItem(IKeyStoreItem pItem);

	/**
	 * This method returns a list of <code>IKeyStoreItem</code>s of the given type contained in this store.
	 * 
	 * @param pType
	 *            - the type of item requested.
	 * @return a list of <code>IKeyStoreItem</code> of the given type. Can be an empty list, but never <code>null</code>
	 */
	public List getAllItemsForType(BCCredentialType pType);

	/**
	 * This method returns a <code>List</code> similar to <code>getAllItemsForType()</code> above, except that only one
	 * <code>IKeyStoreItem</code> of a given MAC is added to the <code>List</code>.
	 * 
	 * @param pType
	 *            - the type of item requested.
	 * @return a list of <code>IKeyStoreItem</code> of the given type. Can be an empty list, but never <code>null</code>
	 */
	public List getAllItemsForTypeWithMacSum(BCCredentialType pType);

	/**
	 * This method indicates whether this store will ignore or object to effective/expire dates.
	 * 
	 * @return <code>true</code> if effective/expire dates are to be ignored in this store (<code>false</code> if these
	 *         dates should be checked for validity).
	 */
	public boolean isIgnoreValidity();

	/**
	 * Call with <code>true</code> if we should ignore effective/expire dates, <code>false</code> if these dates should
	 * be used to determine validity of each certificate.
	 * 
	 * @param pIgnoreValidity
	 *            - the setting indicating whether to ignore validity for certificates that will be imported.
	 */
	public void setIgnoreValidity(boolean pIgnoreValidity);

	/**
	 * Assigns an item to this channel. If the item cannot be created, it is logged. Placeholder items will be created
	 * if a matching parameter is found in this channel but that item does not yet exist. The caller is responsible for
	 * persisting the <code>RscConfig</code> when this call is complete.
	 * 
	 * @param pChannel
	 *            - the channel this item is to be assigned to
	 * @param pItem
	 *            - the item being assigned to this resource
	 */
	public void assignChannel(IChannelInfo pChannel, IKeyStoreItem pItem);

	/**
	 * This method is called when this item's name or
	 * resource may have changed and therefore its membership in one or more channels will have to be reevaluated.
	 * If this keystore item is being removed from the channel this
	 * method will remove all ParameterItem associated with this item as well.
	 * 
	 * @param pItem
	 *            - the item to be removed from its channel
	 */
	public void unassignChannel(IKeyStoreItem pItem);

	/**
	 * Sets the <code>MasterSecret</code> for this <code>IKeyStore</code>. The <code>MasterSecret</code> is used to
	 * encrypt all <code>ICredential</code>s that will be exported. This method does not check to see if the character
	 * array is null or length zero. It is up to the caller to ensure that this is a valid <code>MasterSecret</code>.
	 * 
	 * @param pNewSecret
	 *            - the new <code>MasterSecret</code>.
	 * @throws AXSecurityException
	 *             if an error occurs. If a <code>MasterSecret</code> already exists, this method will throw this
	 *             exception.
	 */
	public void setMasterSecret(char pNewSecret[]) throws AXSecurityException;

	/**
	 * Resets the <code>MasterSecret</code> on the store.
	 * 
	 * @param pSecret
	 *            - the original <code>MasterSecret</code> (if present) followed by the new secret.
	 * @throws AXSecurityException
	 *             if the old secret is invalid.
	 */
	public void resetMasterSecret(char[] pSecret) throws AXSecurityException;

	/**
	 * Indicates whether a <code>MasterSecret</code> is currently set for this store.
	 * 
	 * @return <code>true</code> if a secret is set, <code>false</code> otherwise.
	 */
	public boolean isMasterSecret();

	/**
	 * This method returns all certificates presently stored as Global Security objects.
	 * 
	 * @param pExactOnly
	 *            - <code>true</code> if only exact matches are to be returned.
	 * @return an array containing zero or more credentials that are presently set as GlobalSecurity.
	 * @throws AXSecurityException
	 *             if an error occurs.
	 */
	public IPrivateKeyCredential[] getGSCredentials(boolean pExactOnly) throws AXSecurityException;

	/**
	 * Returns the byte of array of the current trusted certificates contained in this key store. This byte array
	 * represents the trusted certificates in JKS format.
	 * 
	 * @return a <code>byte[]</code> containing the trusted certificates in this key store in JKS format.
	 * @throws AXSecurityException
	 *             if an error occurs.
	 */
	public byte[] getTrustedJks() throws AXSecurityException;

	/**
	 * Creates a global security token.
	 * 
	 */

	public IToken createGsToken() throws AXSecurityException;

	/**
	 * Creates a global security token from the given parameters.
	 */

	public IToken createGsToken(IParam[] pParams) throws AXSecurityException;

	/**
	 * Creates a global security token from the given parameters.
	 */

	public IToken createGsToken(IParam[] pParams, boolean pPersist) throws AXSecurityException;

	/**
	 * Creates a global security token from the given token.
	 */

	public IToken createGsToken(IToken pToken, boolean pPersist) throws AXSecurityException;

	
	/**
	 * Factory method use to create a <code>Token</code> object of the given type. The <code>element</code> contains an item
	 * representing a Token. This can be the full item or just a reference (ngix:XIRef). See the IToken and TokenImpl
	 * for more information.
	 * 
	 * @param pTokenElement
	 *            - the Element containing the token configuration.
	 * @param descr
	 *            - the descriptor for resolving the reference
	 * @return the created token
	 */

	public IToken addToken(Element pTokenElement, IDesc descr);


	
	/**
	 * Validates the given global security token.
	 * 
	 * @param pToken
	 *            IToken
	 * @throws AXSecurityException
	 */
	public void validateGsToken(IToken pToken) throws AXSecurityException;

	/**
	 * Get all tokens configuration with this (virtual) name;
	 * 
	 * @param pName
	 *            name of the tokens.
	 * @return list of matching token config objects.
	 */
	public List<IToken> getAllGsTokensByName(String pName);

	/**
	 * Get all GS Token configs.
	 * 
	 * @return list of configured gs Token config objects.
	 */
	public List<IToken> getGsTokens();

	/**
	 * Delete tokens configuration with this (virtual) name;
	 * 
	 * @param pName
	 *            of tokens.
	 */
	public void deleteAllGsTokensByName(String pName) throws AXSecurityException;

	/**
	 * Delete a list of tokens
	 * 
	 * @param pTokenList
	 *            to be deleted.
	 */
	public void deleteGsTokens(List<IToken> pTokenList) throws AXSecurityException;

	/**
	 * Determine if the TCAs in the key store are fresh or not. Freshness is determined by checking the entries in the
	 * cached.date file
	 * 
	 * @return <code>true</code> if the timestamps in the cached.date file are older than the timestamps found on
	 *         the TCAS, <code>false</code> otherwise.
	 */
	public boolean isFreshTCAs();

	/**
	 * Determine if the TCAs in the key store are fresh or not. If a refresh is forced, then the modified times on the
	 * files are updated to now.
	 * 
	 * @param pForceUpdate
	 *            determines if the TCA's will have their modified times updated
	 * @return <code>true</code> if the timestamps in the cached.date file are older than the timestamps found on
	 *         the TCAS, <code>false</code> otherwise.
	 */
	public boolean isFreshTCAs(boolean pForceUpdate);
}
