package com.tibco.ax.fw.cfg.keys;

import com.maverick.ssh.components.SshPublicKey;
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
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Store of credentials, certificates and tokens. Items are addressed by oid, by owner and name, or
 * by credential type. Deleting only marks an item, and undeleteItem can reverse the mark.
 */
public interface IKeyStore extends IStore {
	// ----------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------

	/**
	 * Resolve a credential: update it with any references that can be
	 * resolved, if possible. The only kind of credential that this could have
	 * an affect on is a user password credential; but, otherwise, this method
	 * is a no-op that will always have no affect.
	 *
	 * @param c credential obj to be resolved
	 * @return the same object of the input, only that it may have been updated
	 */
	ICredential resolveCredential(ICredential c);

	IKeyStoreItem getItemByOid(String oid);

	Map getItems();

	// ----------------------------------------------------------------------
	// Works with a TrustedCerts object directly
	// ----------------------------------------------------------------------

	Cert[] getTrustedCAs();

	TrustedCerts getTrustedCerts();

	/**
	 * Gets the AX Java-compatible trusted certs.
	 *
	 * @throws RuntimeException
	 *             in the case of any error
	 */
	X509Certificate[] getTrustedCertificates();

	// ----------------------------------------------------------------------
	// Add credentials
	// ----------------------------------------------------------------------

	ICredential addCredential(final String name, final BCCredentialType type);

	/**
	 * Builds a credential from an XML element. The next overload also attaches it to a parent
	 * participant.
	 */
	ICredential addCredential(Element elem, IDesc point);

	ICredential addCredential(Element elem, IParticipant parent, IDesc point);

	/**
	 * Loads all the trusted CA certificates.
	 *
	 * @return loaded trusted CA certificate objects
	 */
	Map loadAllTCAs();

	/**
	 * Private keys can come from a URL, a File or an InputStream. Only the InputStream form is
	 * documented to accept null.
	 */
	IPrivateKeyCredential addPrivateKeyCredential(final String name, URL url, String passphrase);

	/**
	 *
	 * @param name
	 * @param file
	 * @param passphrase
	 * @return Returns the cred.
	 * 
	 */
	IPrivateKeyCredential addPrivateKeyCredential(final String name, File file, String passphrase);

	/**
	 *
	 * @param name
	 * @param in can be null
	 * @param passphrase
	 * @return Returns the cred.
	 * 
	 */
	IPrivateKeyCredential addPrivateKeyCredential(final String name, InputStream in, String passphrase);

	ISshPrivateKeyCredential addSshPrivateKeyCredential(String name, InputStream stream, String passphrase);

	/**
	 *
	 * @param name
	 * @return Returns the cred.
	 * 
	 */
	ICertificateCredential addCertificateCredential(final String name, URL url);

	/**
	 *
	 * @param name
	 * @return Returns the cred.
	 * 
	 */
	IPendingCertificate addPendingCertificate(final String name, int status, DN subj);

	/**
	 *
	 * @param name
	 * @return Returns the cred.
	 * 
	 */
	ICertificateCredential addCertificateCredential(final String name, File file);

	/**
	 *
	 * @param name
	 * @param stream
	 * @return Returns the cred.
	 * 
	 */
	ICertificateCredential addCertificateCredential(final String name, InputStream stream);

	/**
	 *
	 * @param name
	 * @param stream
	 * @return Returns the cred.
	 * 
	 */
	ISshPublicKeyCredential addSshPublicKeyCredential(String name, InputStream stream);

	/**
	 *
	 * @param p
	 * @param ftp
	 * @return Returns the cred.
	 * 
	 */
	ISshPublicKeyCredential addSshPublicKeyCredential(IParticipant p, ISshFtpTransport ftp);

	/**
	 * Same as the two-argument form, except that the caller supplies the key.
	 */
	ISshPublicKeyCredential addSshPublicKeyCredential(IParticipant p, ISshFtpTransport ftp, SshPublicKey key);

	/**
	 * @param name
	 * @param keySize
	 * @param userName
	 * @param userEmail
	 * @param expiry   can be null
	 * @param passphrase
	 * 
	 */
	void createPgpKeyPair(final String name, int keySize, String userName, String userEmail, Calendar expiry,
	                      String passphrase, int algo);

	/**
	 * PGP keys are typed Object, so this interface needs no PGP library classes at compile time.
	 * The overload below also carries the matching public key.
	 */
	IPgpPrivateKeyCredential addPgpPrivateKeyCredential(final String name, Object pgpSecretKey, String passphrase);

	IPgpPrivateKeyCredential addPgpPrivateKeyCredential(final String name, Object pgpSecretKey, Object pgpPublicKey,
	                                                    String passphrase);

	void updatePgpPrivateKeyCredential(IPgpPrivateKeyCredential cred, Object pgpSecretKey, String passphrase);

	IPgpPublicKeyCredential addPgpPublicKeyCredential(final String name, Object pgpPublicKey);

	void updatePgpPublicKeyCredential(IPgpPublicKeyCredential cred, Object pgpPublicKey);

	/**
	 * This overload takes no key object, unlike the one below, which receives privateKey.
	 */
	IEbicsPrivateKeyCredential addEbicsPrivateKeyCredential(String name, IEbicsPrivateKeyCredential.KeyType keyType,
	                                                        String passphrase);

	IEbicsPrivateKeyCredential addEbicsPrivateKeyCredential(final String name, IEbicsPrivateKeyCredential.KeyType keyType,
	                                                        Object privateKey, String passphrase);

	void updateEbicsPrivateKeyCredential(IEbicsPrivateKeyCredential cred, Object privateKey, String passphrase);

	IEbicsPublicKeyCredential addEbicsPublicKeyCredential(final String name, IEbicsPublicKeyCredential.KeyType keyType,
	                                                      Object publicKey);

	void updateEbicsPublicKeyCredential(IEbicsPublicKeyCredential cred, Object publicKey);

	IPasswordCredential addPasswordCredential(String name, String userid, String password);

	IPasswordCredential updatePasswordCredential(final IPasswordCredential c, String userid, String password);

	ISharedSecretCredential addSharedSecretCredential(final String name, String secret);

	ISharedSecretCredential updateSharedSecretCredential(final ISharedSecretCredential c, String secret);

	// ----------------------------------------------------------------------
	// Add certificates
	// ----------------------------------------------------------------------

	ICertificate addTrustedCertificate(String name, InputStream cert);

	/**
	 * Variant of addTrustedCertificate(String, InputStream) without a name.
	 */
	ICertificate addTrustedCertificate(InputStream cert);

	/**
	 * Gets a credential owned by the specified object, by it's given name.
	 *
	 * @param owner
	 *            The owner
	 * @param name
	 *            The name
	 * @return A credential object
	 */
	ICredential getCredentialByName(IStoreItem owner, String name);

	/**
	 * A wholly optional trace param added to suppress trace of failures (or
	 * what's typically designed as a flag added upon such legitimate failures).
	 *
	 * @param obj
	 * @param id
	 * @param trace
	 *            false for no trace
	 * @return A credential object
	 */
	ICredential getCredentialByName(IStoreItem obj, String id, boolean trace);

	/**
	 * Gets all credentials of a given type.
	 *
	 * @param type
	 *            A type of credential.
	 * @return A map of credential objects
	 */
	Map getAllCredentialsByType(BCCredentialType type);

	Map getCredentialsByType(BCCredentialType type);

	/**
	 * Gets all the credentials owned by a given object.
	 *
	 * @param parent
	 *            The owning object
	 * @return A map of credential objects.
	 */
	Map getCredentialsByOwner(IStoreItem parent);

	/**
	 * Same as {@link #getCredentialsByOwner(IStoreItem)} but includes an
	 * includeDeletedItems flag.
	 *
	 * @param parent
	 * @param includeDeleted flag for items marked for removal
	 * @return see {@link #getCredentialsByOwner(IStoreItem)}
	 */
	Map getCredentialsByOwner(IStoreItem parent, boolean includeDeleted);

	/**
	 * Sets whether to auto-accept untrusted CA certificates.
	 *
	 * @param b
	 *            True to auto accept.
	 */
	void setAcceptUntrustedCAAlways(boolean b);

	LinkedList getValidPaths(Cert leaf);

	/**
	 * This overload checks against the certificates passed in rather than the store's own trusted
	 * set.
	 */
	LinkedList getValidPaths(Cert[] trustedCertsToUse, Cert leaf);

	/**
	 * Marks an item for deletion.
	 *
	 * @param item
	 *            The item to mark.
	 */
	void deleteItem(IKeyStoreItem item);

	/**
	 * Name-based counterpart of deleteItem that locates the item under parent.
	 */
	void deleteItemByName(IStoreItem parent, String entity);

	/**
	 * Undeletes an item.
	 *
	 * @param item
	 *            A reference to the item to undelete.
	 */
	void undeleteItem(IKeyStoreItem item);

	/**
	 * Gets all items for a given credential type.
	 *
	 * @param c
	 *            the credential type.
	 * @return A list of items.
	 */
	List getAllItemsForType(BCCredentialType c);

	List getAllItemsForTypeWithMacSum(BCCredentialType c);

	/**
	 * Accessor: whether to always ignore certificate validity checks
	 */
	boolean isIgnoreValidity();

	/**
	 * to always ignore certificate validity checks
	 *
	 * @param ignoreValidity
	 */
	void setIgnoreValidity(boolean ignoreValidity);

	/**
	 * Assigns a channel to a key store item.
	 *
	 * @param c
	 *            The channel object reference.
	 * @param itm
	 *            The item to assign.
	 */
	void assignChannel(IChannelInfo c, IKeyStoreItem itm);

	/**
	 * Unassigns a channel to a key store item if possible.
	 *
	 * @param itm
	 *            The item to unassign.
	 */
	void unassignChannel(IKeyStoreItem itm);

	/**
	 * The secret is a char array, which the caller can overwrite after the call, unlike an
	 * immutable String.
	 */
	void setMasterSecret(char[] secret) throws AXSecurityException;

	void resetMasterSecret(char[] secret) throws AXSecurityException;

	boolean isMasterSecret();

	IPrivateKeyCredential[] getGSCredentials(boolean checkCapability) throws AXSecurityException;

	/**
	 * Return the trusted certificates, as a jks binary.
	 *
	 * @throws AXSecurityException
	 */
	byte[] getTrustedJks() throws AXSecurityException;

	IToken createGsToken() throws AXSecurityException;

	IToken createGsToken(IParam[] props) throws AXSecurityException;

	IToken createGsToken(IParam[] props, boolean resolveFilteredProps) throws AXSecurityException;

	IToken createGsToken(IToken tk, boolean resolveFilteredProps) throws AXSecurityException;

	/**
	 * Token counterpart of addCredential(Element, IDesc).
	 */
	IToken addToken(Element elem, IDesc point);

	void validateGsToken(IToken tk) throws AXSecurityException;

	/**
	 * Returns a generic List of tokens, unlike the raw Map and List returns elsewhere in this
	 * interface.
	 */
	List<IToken> getAllGsTokensByName(String name);

	List<IToken> getGsTokens();

	void deleteAllGsTokensByName(String name) throws AXSecurityException;

	/**
	 * Deletes exactly the tokens passed, whereas deleteAllGsTokensByName selects them by name.
	 */
	void deleteGsTokens(List<IToken> l4Delete) throws AXSecurityException;

	boolean isFreshTCAs();

	/**
	 * Same as {@link #isFreshTCAs()}, with a gs flag.
	 *
	 * @param gs
	 */
	boolean isFreshTCAs(boolean gs);
}
