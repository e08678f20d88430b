package com.tibco.ax.fw.impl.om;

import com.maverick.ssh.LicenseManager;
import com.maverick.ssh.SshKeyUtils;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.tibco.ax.fw.cfg.common.BCCertExistsException;
import com.tibco.ax.fw.cfg.common.BCIllegalMethodException;
import com.tibco.ax.fw.cfg.common.BCKeyItemExpiredException;
import com.tibco.ax.fw.cfg.common.BCNameUsedException;
import com.tibco.ax.fw.cfg.common.BCObjectLockException;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.BCCertFileType;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.BCTrustedCert;
import com.tibco.ax.fw.cfg.keys.ICertificate;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IEbicsPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.IEbicsPublicKeyCredential;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.keys.IPasswordCredential;
import com.tibco.ax.fw.cfg.keys.IPendingCertificate;
import com.tibco.ax.fw.cfg.keys.IPgpPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.IPgpPublicKeyCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISharedSecretCredential;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPublicKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.crypto.BCUntrustedCertChainException;
import com.tibco.ax.fw.crypto.BCUntrustedSSHCredentialException;
import com.tibco.ax.fw.crypto.CSRSigner;
import com.tibco.ax.fw.crypto.Utils;
import com.tibco.ax.fw.crypto.token.IParam;
import com.tibco.ax.fw.crypto.token.IToken;
import com.tibco.ax.fw.crypto.token.ParamFactory;
import com.tibco.ax.fw.crypto.token.ParamName;
import com.tibco.ax.fw.crypto.token.impl.CertParam;
import com.tibco.ax.fw.crypto.token.impl.Param;
import com.tibco.ax.fw.crypto.token.impl.TokenImpl;
import com.tibco.ax.fw.ebics.IBcEbicsKeyFactory;
import com.tibco.ax.fw.ebics.IEbicsGenericPrivateKey;
import com.tibco.ax.fw.ebics.IEbicsGenericPublicKey;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.RecCred;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCKnownSecurityException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.BCTamperedException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.EbicsSecurityException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.DN;
import com.tibco.security.Identity;
import com.tibco.security.IdentityFactory;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.ocsp.OCSPProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.ParsingException;

public class OmKSHelper extends OmHelper implements IKeyStore
	{
		public final static String CID = "ksHelper";
		/**
		 * Node types that createDDTPCredentials appends to "DMZ-" to name the two DMZ private key
		 * credentials, giving "DMZ-DDTP" and "DMZ-INTR".
		 */
		private static final String NODE_DDTP = "DDTP";
		private static final String NODE_INTR = "INTR";

		/**
		 * Raw trusted certificate cache.
		 */
		public static TrustedCerts getTrustedCertsCache() {
			// Returns the static pool itself, shared by all instances; it is null before realize
			// and after unrealize.
			return sTCs;
		}
		
		@Override
		public void setAcceptUntrustedCAAlways(boolean acceptCAAlways) {
			// When true, unknown CA certificates met during imports are added to the trusted list
			// and SSH public keys are accepted; when false, those imports throw an untrusted-chain
			// or untrusted-SSH exception instead.
			mAcceptCAAlways = acceptCAAlways;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public LinkedList getValidPaths(Cert leafcert) {
			// Fails fast when realize has not run or unrealize cleared the pool; any failure while
			// building or checking paths becomes a null result rather than an empty list.
			if ( sTCs == null )	throw new B2BRuntimeException("No valid trusted certificate pool is specified for building paths.");
			try {
				return getValidPaths(sTCs.getCertificateList(), leafcert);
			}
			catch (Exception e) {
				return null;
			}
		}
		
		/**
		 * Depth-first search that turns every issuer alternative into its own path. The first
		 * candidate issuer extends thispath in place, while each further candidate gets a clone of
		 * the path prefix as it stood before any issuer was added; that clone is registered in
		 * paths and extended recursively. Example: a leaf L with two stored certs A and B that
		 * both carry L's issuer DN yields [L, A, ...] and [L, B, ...]. Recursion ends at a
		 * self-signed cert or when no stored cert has the issuer DN. A null thispath starts the
		 * first path.
		 */
		@SuppressWarnings( "unchecked" )
		private void buildPathSet(Cert c, LinkedList paths, LinkedList thispath, HashMap storemap) {
			if (thispath == null) {
				thispath = new LinkedList();
				thispath.add(c);
				paths.add(thispath);
			}
			
			LinkedList nl = getNextLevelCerts(c, storemap);
			if (nl != null) {
				ListIterator li = nl.listIterator(0);
			    // Snapshot taken before the first child mutates thispath, so sibling paths do not
			    // inherit the first branch's issuers.
			    LinkedList copy = (LinkedList) thispath.clone();
				LinkedList temp = null;

			    while (li.hasNext()) {
					Cert cnext = null;

			    	if (li.nextIndex() == 0) {
						cnext = (Cert) li.next();
						thispath.add(cnext);
						buildPathSet(cnext, paths, thispath, storemap);
					} else {
						cnext = (Cert) li.next();
						temp = (LinkedList) copy.clone();
						temp.add(cnext);
						paths.add(temp);
						buildPathSet(cnext, paths, temp, storemap);
					}
				}
			}
		}
		
		/**
		 * Validates each candidate path with its first element as the leaf and the rest as the
		 * only CAs. Failed paths are emptied in place rather than removed, so callers can receive
		 * empty lists inside the result.
		 */
		@SuppressWarnings( "unchecked" )
		private LinkedList validate(LinkedList candidates) {			
			ListIterator li = candidates.listIterator(0);
			
			while (li.hasNext()) {
				LinkedList apath = (LinkedList) li.next();
				Object[] o = apath.toArray();
				Cert leaf = (Cert) o[0];
				Cert cas[] = new Cert[ o.length - 1 ];

				for ( int x = 1; x < o.length; x++ )
					cas[x - 1] = (Cert) o[x];

				if ( !validate(cas, leaf) ) {
					apath.clear();
				}
			}

			return candidates;
		}

		/**
		 * Builds a one-off trust pool from just the path's CAs and asks CertChainVerifier to
		 * complete the chain for the leaf; a non-empty completed chain means success. Any
		 * exception, including one caused by a null result, yields false.
		 */
		private boolean validate(Cert[] calist, Cert leaf) {
			try {
				TrustedCerts tc = TrustedCertsFactory.createTrustedCerts(calist);
				Cert[] validcerts = CertChainVerifier.validateAndCompleteChain(null, new Cert[] { leaf }, tc, null, false, null);

				if (validcerts.length != 0)
					return true;
				else
					return false;
			}
			catch (Exception e) {
				return false;
			}
		}


		@SuppressWarnings("unchecked")
		private LinkedList getNextLevelCerts(Cert c, HashMap storemap) {
			// Stored certs are keyed by subject DN name, so looking up the issuer DN name gives
			// all candidate issuers; a self-signed cert has no next level and returns null.
			if (!c.getIssuerDN().getName().equals(c.getSubjectDN().getName()))	return (LinkedList) storemap.get(c.getIssuerDN().getName());
			else return null;
		}
		
		
		/**
		 * Groups the supplied trusted certs by subject DN name, so several certs with the same
		 * subject, such as a renewed CA, become alternative issuers; it then builds and validates
		 * every path from the leaf. A null array or null leaf yields an empty list.
		 */
		@SuppressWarnings( "unchecked" )
		@Override
		public LinkedList getValidPaths(Cert[] tcs, Cert leafcert) {
			LinkedList paths = new LinkedList();	
			if (tcs != null && leafcert != null) {
				HashMap storemap = new HashMap();
				String subject = null;
				LinkedList ll = null;
				
				for (int x = 0; x < tcs.length; x++) {
					subject = tcs[x].getSubjectDN().getName();
					
					if ( (ll = (LinkedList) storemap.get(subject)) == null ) {
						ll = new LinkedList();
						storemap.put(subject, ll);
					}
					
					ll.add(tcs[x]);
				}
				
				buildPathSet(leafcert, paths, null, storemap);
				return validate(paths);
			}
			else return paths;	
		}
		
		@SuppressWarnings( "unchecked" )
		@Override
		public TrustedCerts getTrustedCerts() {
			return sTCs;
		}

		@SuppressWarnings( "unchecked" )
		@Override
		public Cert[] getTrustedCAs() {
			// Null when the pool was never created or was cleared by unrealize.
			return ( sTCs == null ) ? null : sTCs.getCertificateList();
		}

		@SuppressWarnings( "unchecked" )
		@Override
		public X509Certificate[] getTrustedCertificates() {
			try {
				Cert[] cs = sTCs.getCertificateList();
				// An empty or null certificate list gives an empty array instead of calling the
				// converter.
				return MiscUtil.isEmptyArray(cs) ? new X509Certificate[]{} : CertUtils.convertCertificateList(cs);
			}
			catch (AXSecurityException e) {
				throw new BCSecurityException(e);
			}
		}

		/**
		 * Merges stored trusted CAs with preinstalled ones; putAll lets a preinstalled entry
		 * replace a trusted one under the same key. Entries whose integrity check fails are
		 * dropped and traced.
		 */
		@SuppressWarnings( "unchecked" )
		@Override
		public Map loadAllTCAs() {
			Map m1 = loadTCAs();
			Map m2 = loadPreinstalledTCAs();
			
			m1.putAll(m2);
			return filterSafeCredentials(m1, mTrace);
		}
		
		/**
		 * Returns a new map holding only the entries whose isValid check passes, and logs each
		 * rejected id as tampered. Every value must be an OmKeyStoreItem, or the cast fails.
		 */
		@SuppressWarnings("unchecked")
		protected static Map filterSafeCredentials(Map m, BCTrace trace) {
			Map ok = new HashMap();
			String id = null;
			OmKeyStoreItem cred = null;
			
			Iterator it = m.keySet().iterator();
			
			while ( it.hasNext() ) {
				id = (String) it.next();
				cred = (OmKeyStoreItem) m.get(id);
				
				if ( cred.isValid() )	ok.put(id, cred);
				else								maybeTraceTamper(id, trace);
			}

			return ok;
		}

		/**
		 * List form of the same filter; it returns a Vector of the valid items in their original
		 * order.
		 */
		@SuppressWarnings( "unchecked" )
		protected List filterSafeCredentials(List l, BCTrace trace) {
			OmKeyStoreItem item = null;
			
			Vector ok = new Vector();
			
			Iterator it = l.iterator();
			
			while ( it.hasNext() ) {
				item = (OmKeyStoreItem) it.next();
				
				if ( item.isValid() )	ok.add(item);
				else									maybeTraceTamper(item.getName(), trace);
			}

			return ok;
		}

		/**
		 * Falls back to the default tracer when none is given.
		 */
		private static void maybeTraceTamper(String id, BCTrace trace) {
			trace = ( trace != null ) ? trace : TracerFactory.getTracer();
			// Logged only when the error level is enabled; the item is skipped either way.
			if ( trace.isError() )	trace.error("Credential '" + id + "' has been tampered with, its content cannot be trusted. The object was ignored.");
		}

		/**
		 * Rolls back a failed import: a persistent item has its pending edits undone, while an
		 * item that was never persisted is deleted from the store. A null item is ignored.
		 */
		private void cleanup(IKeyStoreItem item) {
			if ( item != null ) {
				if ( item.isPersistent() ) item.undo();
				else sos().delete((MDynaObj) item);
			}
		}
		
		public OmKSHelper(SOStore store) {
			super(store);
		}

		/**
		 * Locks the item for edit, or for read-only edit when the user lacks write permission.
		 */
		@Override
		public IContextItem lockForEdit(IContextItem item) {
			// Without a user authorization context, the full edit lock is always taken.
			IUserAuthContext uac = getRepository().getUAC();

			// Credentials require write permission on Participants; without it a read-only edit
			// lock is returned instead of an error.
			if (item instanceof ICredential && uac != null && !uac.canWrite("Participants")) {
				return super.lockForReadOnlyEdit(item);
			}
			// Other key store items are editable with write permission on either Participants or
			// System Settings; only when both are missing does the lock degrade to read-only.
			if (item instanceof IKeyStoreItem && uac != null && !uac.canWrite("Participants") && !uac.canWrite("System Settings")) {
				return super.lockForReadOnlyEdit(item);
			}

			return super.lockForEdit(item);
		}
		
		/**
		 * Applies the same permission rules as lockForEdit, but because deletion has no read-only
		 * form it throws BCObjectLockException when they are not met.
		 */
		@Override
		public void lockForDelete(IContextItem item) {
			IUserAuthContext uac = getRepository().getUAC();
			boolean error = false;

			if ( item instanceof ICredential && uac != null && !uac.canWrite("Participants") )	error = true;
			if ( item instanceof IKeyStoreItem && uac != null && !uac.canWrite("Participants") && !uac.canWrite("System Settings") )	
				error = true;
			if ( error )	throw new BCObjectLockException("Cannot delete: read permission only");
			
			super.lockForDelete(item);
		}
		
		/**
		 * Creates an Identity Object from raw bytes from a PKCS12 file.
		 * 
		 * @param keyBytes
		 *            byte array representing the identity.
		 * @param fileType
		 *            type of the certificate file, normaly PKCS12
		 * @param pwd
		 *            password protecting the identity.
		 * @throws BCSecurityException
		 *             if the binary is invalid.
		 */
		@SuppressWarnings( "unchecked" )
		public Identity createIdentityFromBytes(byte[] keyBytes, BCCertFileType fileType, char[] pwd) {
			// Only ENTRUST selects the Entrust parser; every other file type, including NETSCAPE
			// as passed by checkIdentity, is read as PKCS12.
			String type = ((BCCertFileType.ENTRUST == fileType) ? "Entrust" : "PKCS12");

			Identity ident = null;
			Cert[] encryptionChain = null;
			Cert[] signingChain = null;
			
			try {
				ident = IdentityFactory.createIdentity(CompressionUtil.getBytesAsStream(keyBytes), type, pwd);
				// A missing signing or encryption chain is tolerated on its own; the identity is
				// rejected only when neither can be read.
				try {	encryptionChain = ident.getEncryptionCertChain();	}
				catch (AXSecurityException e) {	}
				try {	signingChain = ident.getSigningCertChain();	}
				catch (AXSecurityException e) {	}
	
				if ((signingChain == null) && (encryptionChain == null)) {
					throw new BCKnownSecurityException("Neither a signing nor an encryption certificate was found in the key credential.");
				}
	
				return ident;
			}
			catch ( BCRuntimeException e ) {
				throw e;
			}
			catch (Exception e) {
				String msg = (e instanceof BCKnownSecurityException) ? e.getMessage() : null;
				mTrace.error(e);
				throw new BCSecurityException("Key credential type and/or other details as specified are not valid" + ((msg == null) ? "." : ": " + msg));
			}
		}

		/**
		 * Check whether the passed byte array represents a PKCS7 certificate
		 * 
		 * @param certBytes
		 *            byte array representing certificate as a byte array. (May be PKCS7)
		 */
		public boolean isContentPKCS7(byte[] certBytes) {
			// splitCertFromBytes writes the original bytes into this stream only on its PKCS7
			// path, so a non-empty stream means the input was a PKCS7 bundle. Input that is
			// neither PKCS7 nor a valid certificate, or an expired certificate, makes the call
			// throw rather than return false.
			ByteArrayOutputStream pkcs7 = new ByteArrayOutputStream();
			try {
				splitCertFromBytes(certBytes, null, pkcs7);
				return pkcs7.size() > 0;
			}
			finally {
				MiscUtil.safeClose( pkcs7 );
			}
		}

		/**
		 * Creates an Cert Object using DER-encoded cert bytes.
		 * 
		 * @param certBytes
		 *            byte array representing the certificate as a byte array.
		 * @throws BCSecurityException
		 *             if the binary is invalid.
		 */
		@SuppressWarnings( "unchecked" )
		public Cert createCertFromBytes(byte[] certBytes) {
			return splitCertFromBytes(certBytes, null, null);
		}

		/**
		 * Creates an Cert Object using DER-encoded cert bytes.
		 * 
		 * @param certBytes
		 *            byte array representing the certificate as a byte array.
		 * @param ignoreExpired
		 *            whether the validity period is not checked
		 * @throws BCSecurityException
		 *             if the binary is invalid.
		 */
		@SuppressWarnings( "unchecked" )
		public Cert createCertFromBytes(byte[] certBytes, boolean ignoreExpired) {
			return splitCertFromBytes(certBytes, null, null, ignoreExpired);
		}

		/**
		 * Splits a PKCS7 into leaf cert and the other certificates.
		 * 
		 * @param certBytes
		 *            byte array representing certificate as a byte array. (May be PKCS7)
		 * @param leafBytes
		 *            stream receiving the leaf certificate
		 * @param pkcs7
		 *            stream receiving the original PKCS7 content, if any
		 */
		public Cert splitCertFromBytes(byte[] certBytes, ByteArrayOutputStream leafBytes, ByteArrayOutputStream pkcs7) {
			// Delegates with ignoreExpired false, so the leaf's validity is checked unless
			// ignoreValidity is set on this helper.
			return splitCertFromBytes(certBytes, leafBytes, pkcs7, false);
		}

		/**
		 * Splits a PKCS7 into leaf cert and the other certificates.
		 * 
		 * @param certBytes
		 *            byte array representing certificate as a byte array. (May be PKCS7)
		 * @param leafBytes
		 *            stream receiving the leaf certificate
		 * @param pkcs7
		 *            stream receiving the original PKCS7 content, if any
		 */
		@SuppressWarnings( "unchecked" )
		public Cert splitCertFromBytes(byte[] certBytes, ByteArrayOutputStream leafBytes, ByteArrayOutputStream pkcs7, boolean ignoreExpired) {
			TrustedCerts tc;
			Cert cert = null;
			Cert[] chain = null;;

			try {
				PKCS7 gtcert = null;

				// Only AXSecurityException and ParsingException are swallowed below. A
				// BCKnownSecurityException raised inside, for example for a bundle without
				// certificates, escapes to the outer handler and becomes a BCSecurityException
				// carrying its message.
				try {
					// content that is not PKCS7 fails here and is handled as a single certificate
					gtcert = new PKCS7(certBytes);
					tc = TrustedCertsFactory.createTrustedCerts(new ByteArrayInputStream(certBytes), "PKCS7");
					chain = tc.getCertificateList();

					if (chain == null) throw new BCKnownSecurityException("No certificates were found in the PKCS#7 input stream.");
					
					// sorting the list so that the leaf cert is the first one
					if (chain.length > 1) {
						// Bundles with more than one cert are sorted leaf first and their chain is
						// verified, with expiry tolerated when ignoreValidity is set; a
						// single-cert bundle skips chain verification.
						chain = CertUtils.sortCerts(chain);
						verifyCertChain(null, chain, null, ignoreValidity);
					}

					if (pkcs7 != null) pkcs7.write(certBytes);

					// From here on the leaf's DER encoding replaces the bundle, so the common code
					// below parses, validates and emits only the leaf.
					certBytes = chain[0].getEncoded();
				}
				catch (AXSecurityException e) {	}
				catch (ParsingException e) { }

				cert = CertFactory.createCert(CompressionUtil.getBytesAsStream(certBytes));
				
				// unless forced, examine validity
				if ( !ignoreValidity && !ignoreExpired ) checkValidity(new Cert[] { cert }, new Date());
				if (leafBytes != null) leafBytes.write(certBytes);
				return cert;
			}
			catch (CertificateExpiredException e) {
				throw new BCKnownSecurityException(e.getMessage());
			}
			catch (Exception e) {
				String msg = (e instanceof BCKnownSecurityException) ? e.getMessage() : null;
				mTrace.error(e);
				throw new BCSecurityException("Certificate: Error during constructing the certificate" + ((msg == null) ? "." : ": " + msg));
			}
		}

		/**
		 * Queries key store items under the server anchor with clazz "C" and the
		 * trusted-certificate group. The returned map comes straight from the store, without
		 * integrity filtering.
		 */
		public Map loadTCAs() { 
			MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmKeyStoreItem.getGlobalMoniker());
			MProperty ownerOidProp = ud.getPropertyByName("ownerOid");
			MProperty clazzProp = ud.getPropertyByName("clazz");
			MProperty groupProp = ud.getPropertyByName("group");
			
			QSelect qry = sos().createQuery();
			QSelector sel = qry.and();
			sel.add(ownerOidProp, getAnchor().getOidAsString());
			sel.add(clazzProp, "C");
			sel.add(groupProp, BCTrustedCert.TRUSTEDCERT.toString());
			
			return sos().findObjectsBy(ud, qry);
		}
		
		/**
		 * Same query as loadTCAs, but for the preinstalled CA group.
		 */
		public Map loadPreinstalledTCAs() { 
				MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmKeyStoreItem.getGlobalMoniker());
			MProperty ownerOidProp = ud.getPropertyByName("ownerOid");
			MProperty clazzProp = ud.getPropertyByName("clazz");
			MProperty groupProp = ud.getPropertyByName("group");
			
			QSelect qry = sos().createQuery();
			QSelector sel = qry.and();
			sel.add(ownerOidProp, getAnchor().getOidAsString());
			sel.add(clazzProp, "C");
			sel.add(groupProp, BCTrustedCert.PREINSTCACERT.toString());
			
			return sos().findObjectsBy(ud, qry);
		}


		/**
		 * Checks every certificate against the given instant and gathers all failures into one
		 * message before throwing, so a single CertificateExpiredException can report several
		 * problems, including not-yet-valid ones. Example: with an expired first cert and a
		 * not-yet-valid second cert, the message lists both, each with its issuer and hex serial.
		 * A null instant disables the check, and a cert whose X509 form cannot be read is skipped.
		 */
		public static void checkValidity(Cert[] certs, Date until) throws CertificateExpiredException {
			if (until == null) return;

			StringBuffer msg = StringUtil.sb(256);
			X509Certificate exam = null;
			
			for ( int i = 0; i < certs.length; i++ ) {
				try {
					exam = certs[i].getCertificate();
					exam.checkValidity(until);
				}
				catch (CertificateExpiredException e) {
					msg.append("Certificate with issuer '" + exam.getIssuerDN().getName() + "' and serial # '"
										+ exam.getSerialNumber().toString(16) + "' is no longer valid beyond " + exam.getNotAfter() + ". ");
				}
				catch (CertificateNotYetValidException e) {
					msg.append("Certificate with issuer '" + exam.getIssuerDN().getName() + "' and serial # '"
										+ exam.getSerialNumber().toString(16) + "' is not valid before " + exam.getNotBefore() + ". ");
				}
				catch (AXSecurityException e) {}
			}

			if (msg.length() != 0) throw new CertificateExpiredException("Error during processing certificate(s): " + msg.toString());
		}

		
		/**
		 * Qualifies a base credential and its shadow replacement, which must have the same flavor.
		 * Both leaves must be valid now and both chains must verify; when a switchover date is
		 * given, both leaves must also be valid at that instant. Certificate credentials test
		 * their chain through getTrustedCAs, while private key credentials check leaf and chain of
		 * both the encryption and the verification chain. A null shadow passes, other flavors are
		 * not examined, and failures become CertificateExpiredException naming base or shadow.
		 */
		public static void qualifyShadow(ICredential base, ICredential shadow, Date switchover) throws CertificateExpiredException {
			if (shadow == null) return;
			if (base.getFlavor() != shadow.getFlavor()) throw new BCSecurityException("Qualifying shadows must be of same type.");
			
			// Index constants let one loop handle both credentials and label each message with
			// base or shadow.
			final int BASE = 0;
			final int SHADOW = 1;
			
			ICredential[] creds = new ICredential[2];
			creds[BASE] = (ICredential) base;
			creds[SHADOW] = (ICredential) shadow;
			
			if ( base.getFlavor() == BCCredentialType.CERTIFICATE ) {
				OmCertificateCredential _cred;
				
				for ( int i = BASE; i <= SHADOW; i++ ) {
					_cred = (OmCertificateCredential) creds[i];
					qualifyLeaf(_cred.getCert(), ((i == BASE) ? "base" : "shadow"));
					
					try {
						// Called only to fail when the chain cannot be resolved; the result is
						// discarded.
						_cred.getTrustedCAs();
					}
					catch ( Exception e ) {
						throw new CertificateExpiredException( "The certificate chain of the " + ((i == BASE) ? "base" : "shadow") + " credential is not valid: " + e.getMessage() );
					}
				}

				// switch over given?
				if ( switchover == null )	return;
				
				for ( int idx = BASE; idx <= SHADOW; idx++ ) {
					_cred = (OmCertificateCredential) creds[idx];
					qualifySwitch(_cred.getCert(), ((idx == BASE) ? "base" : "shadow"), switchover);
				}
			}
			else if (base.getFlavor() == BCCredentialType.PRIVATEKEY) {
				OmPrivateKeyCredential _key;
				Cert[] _certsE = null;
				Cert[] _certsV = null;
				
				for (int i = BASE; i <= SHADOW; i++) {
					_key = (OmPrivateKeyCredential) creds[i];

					// A chain that cannot be read or converted counts as an invalid credential;
					// index 0 is taken as the leaf.
					try {	_certsE = CertUtils.convertCertificateList(_key.getEncryptionCertChain());	}
					catch (Exception e) {	throw new CertificateExpiredException("The certificate chain of the " + ((i == BASE) ? "base" : "shadow") + " credential cannot be read: " + e.getMessage());	}

					qualifyLeaf(_certsE[0], ((i == BASE) ? "base" : "shadow"));
					qualifyChain(_certsE, ((i == BASE) ? "base" : "shadow"));

					try {	_certsV = CertUtils.convertCertificateList(_key.getVerificationCertChain());	}
					catch (Exception e) {	throw new CertificateExpiredException("The certificate chain of the " + ((i == BASE) ? "base" : "shadow") + " credential cannot be read: " + e.getMessage());	}

					qualifyLeaf(_certsV[0], ((i == BASE) ? "base" : "shadow"));
					qualifyChain(_certsV, ((i == BASE) ? "base" : "shadow"));
				}

				// switch over given?
				if ( switchover == null )	return;

				// examine the switchover (whether encryption or verification we apply the same here)
				for ( int i = BASE; i <= SHADOW; i++ ) {
					_key = (OmPrivateKeyCredential) creds[i];

					try {	_certsE = CertUtils.convertCertificateList(_key.getEncryptionCertChain());	}
					catch (Exception e) {	}

					qualifySwitch(_certsE[0], ((i == BASE) ? "base" : "shadow"), switchover);

					try {	_certsV = CertUtils.convertCertificateList(_key.getVerificationCertChain());	}
					catch (Exception e) {	}

					qualifySwitch(_certsV[0], ((i == BASE) ? "base" : "shadow"), switchover);
				}
			}
		}


		// ** **** **** **** **** **
		// qualify the leaf certificate of a related credential against the current date
		// ** **** **** **** **** **
		private static void qualifyLeaf(Cert _cert, String pos) throws CertificateExpiredException {
			try {
				// Rewraps the checkValidity failure so the message names which credential's leaf
				// failed.
				checkValidity(new Cert[] { _cert }, new Date());
			}
			catch ( CertificateExpiredException e ) {
				throw new CertificateExpiredException( "The leaf certificate of the " + pos + " credential is not valid: " + e.getMessage() );
			}
		}



		// ** **** **** **** **** **
		// qualify the certificate chain of a related credential
		// ** **** **** **** **** **
		private static void qualifyChain(Cert[] _certs, String pos) throws CertificateExpiredException {
			try {
				// Any verification failure, including a single cert that is not self-signed, is
				// reported as CertificateExpiredException naming base or shadow.
				verifyCertChain(null, _certs, null, false);
			}
			catch ( Exception e ) {
				throw new CertificateExpiredException( "The signing certificate chain of the " + pos + " credential is not valid: " + e.getMessage() );
			}
		}



		// ** **** **** **** **** **
		// qualify a related credential (leaf) at the switch over date
		// ** **** **** **** **** **
		private static void qualifySwitch(Cert _cert, String pos, Date switchover) throws CertificateExpiredException {
			try {
				// Same as qualifyLeaf, but checked at the switchover instant instead of now.
				checkValidity(new Cert[] { _cert }, switchover);
			}
			catch ( CertificateExpiredException e ) {
				throw new CertificateExpiredException( "The leaf certificate of the " + pos + " credential is not valid at the specified switch over date (" + switchover.toString() + "): " + e.getMessage() );
			}
		}



		@Override
		public Map getItems() {
			return null;
		}


		@SuppressWarnings( "unchecked" )
		@Override
		public ICredential addCredential(String alias, BCCredentialType type) {
			// A custom anchor, when set, receives the new credential instead of the server anchor.
			OmStoreItem anc = ( mCustomAnchor == null ) ? getAnchor() : mCustomAnchor;
			
			ICredential c = null;
			// Only these four types are constructed; the credential is returned locked for edit
			// but without content.
			if (BCCredentialType.PRIVATEKEY == type)
				c = new OmPrivateKeyCredential(anc, alias);
			else if (BCCredentialType.CERTIFICATE == type)
				c = new OmCertificateCredential(anc, alias);
			else if (BCCredentialType.PASSWORD == type)
				c = new OmPasswordCredential(anc, alias);
			else if (BCCredentialType.SHAREDSECRET == type)
				c = new OmSharedSecretCredential(anc, alias);

			return (ICredential) lockForEdit(c);
		}

		@SuppressWarnings( "unchecked" )
		@Override
		public ICredential addCredential(Element credElem, IDesc descr) {
			// Imports without a participant, so the existing-name check is skipped and failures
			// are logged against <system>.
			return addCredential( credElem, null, descr );
		}
		
		@SuppressWarnings( "unchecked" )
		@Override
		public ICredential addCredential(Element credElem, IParticipant party, IDesc descr) {
			// The _id attribute is the credential name. When the participant already holds a
			// credential with that name, that credential is returned unchanged, so repeated
			// imports do not duplicate it.
			String id = credElem.getAttribute("_id");
			ICredential cred = (party == null) ? null : party.getCredentialByName(id);
			String partyName = (party != null) ? party.getName() : "<system>";
			
			if ( cred != null )	return cred;

			// Credentials with keys carry compressed Base64 content. Missing content or any import
			// exception logs a warning and returns null, so the surrounding import can go on.
			if ( "PrivateKeyCredential".equals( credElem.getNodeName() ) ) {
        		// Passwords and secrets in the element are stored encoded and go through
        		// MiscUtil.decodeSecret before use.
        		String p = credElem.getAttribute("password");
        		byte[] content = CompressionUtil.fromCompressedBase64(credElem.getAttribute("content"));
        		if ( content == null ) {
        			credImportFailure( partyName, id, "Private key", "no content" );
        			return null;
        		}
        		try { 
        			cred = addPrivateKeyCredential(id, new ByteArrayInputStream( (byte[]) content ), MiscUtil.decodeSecret(p));
        		}
        		catch ( Exception e ) {	
        			credImportFailure( partyName, id, "Private key", e.getMessage() );
        			return null;
        		}
			}
			else if ( "SshPrivateKeyCredential".equals( credElem.getNodeName() ) ) {
        		String p = credElem.getAttribute("password");
        		byte[] content = CompressionUtil.fromCompressedBase64(credElem.getAttribute("content"));
        		if ( content == null ) {
        			credImportFailure( partyName, id, "Ssh private key", "no content" );
        			return null;
        		}
        		try { 
        			cred = addSshPrivateKeyCredential(id, new ByteArrayInputStream( (byte[]) content ), MiscUtil.decodeSecret(p));
        		}
        		catch ( Exception e ) {	
        			credImportFailure( partyName, id, "Ssh private key", e.getMessage() );
        			return null;
        		}
			}
			else if ( "SshPublicKeyCredential".equals( credElem.getNodeName() ) ) {
				byte[] content = CompressionUtil.fromCompressedBase64(credElem.getAttribute("content"));
        		if ( content == null ) {
        			credImportFailure( partyName, id, "Ssh public key", "no content" );
        			return null;
        		}
        		try { 
        			cred = addSshPublicKeyCredential(id, new ByteArrayInputStream( (byte[]) content ));
        		}
        		catch ( Exception e ) {	
        			credImportFailure( partyName, id, "Ssh public key", e.getMessage() );
        			return null;
        		}
			}
			else if ( "PgpPrivateKeyCredential".equals( credElem.getNodeName() ) ) {
        		String p = credElem.getAttribute("password");
        		byte[] content = CompressionUtil.fromCompressedBase64(credElem.getAttribute("content"));
        		if ( content == null ) {
        			credImportFailure( partyName, id, "Pgp private key", "no content" );
        			return null;
        		}
        		try { 
        			cred = addPgpPrivateKeyCredential(id, new ByteArrayInputStream( (byte[]) content ), MiscUtil.decodeSecret(p));
        		}
        		catch ( Exception e ) {	
        			credImportFailure( partyName, id, "Pgp private key", e.getMessage() );
        			return null;
        		}
			}
			else if ( "PgpPublicKeyCredential".equals( credElem.getNodeName() ) ) {
				byte[] content = CompressionUtil.fromCompressedBase64(credElem.getAttribute("content"));
        		if ( content == null ) {
        			credImportFailure( partyName, id, "Pgp public key", "no content" );
        			return null;
        		}
        		try { 
        			cred = addPgpPublicKeyCredential(id, new ByteArrayInputStream( (byte[]) content ));
        		}
        		catch ( Exception e ) {	
        			credImportFailure( partyName, id, "Pgp public key", e.getMessage() );
        			return null;
        		}
			}
			else if ( "CertificateCredential".equals( credElem.getNodeName() ) ) {
				byte[] content = CompressionUtil.fromCompressedBase64(credElem.getAttribute("content"));
        		if ( content == null ) {
        			credImportFailure( partyName, id, "Certificate", "no content" );
        			return null;
        		}
        		try { 
        			cred = addCertificateCredential(id, new ByteArrayInputStream( (byte[]) content ));
        		}
        		catch ( Exception e ) {	
        			credImportFailure( partyName, id, "Certificate", e.getMessage() );
        			return null;
        		}
			}
			else if ( "PasswordCredential".equals( credElem.getNodeName() ) ) {
				// Password and shared secret credentials have no content check and no failure
				// handling here.
				String username = credElem.getAttribute("username");
        		String p = credElem.getAttribute("password");
        		cred = addPasswordCredential(id, username, MiscUtil.decodeSecret(p));
			}
			else if ( "SharedSecretCredential".equals( credElem.getNodeName() ) ) {
        		String s = credElem.getAttribute("secret");
        		cred = addSharedSecretCredential(id, MiscUtil.decodeSecret(s));
			}
			
			cred.setUrl( credElem.getAttribute("url") );
			
			// record any shadow information
			String shn = credElem.getAttribute("shadowId");
			// Shadow data is recorded only when both the id and the time attribute are non-blank;
			// shadowTime must parse as a long, or the import fails with NumberFormatException.
			String sht = credElem.getAttribute("shadowTime");
			
			if ( StringUtils.isNotBlank(shn) && StringUtils.isNotBlank(sht) )	descr.addReceivedCred( cred, new RecCred( shn, Long.parseLong( sht ) ) );
			
			// be sure we attach it to desired owner
			if ( party != null ) party.attachCredential( cred );
			
			return cred;
		}

		
		/**
		 * Only logs a warning; the caller decides to return null.
		 */
		private void credImportFailure( String party, String id, String type, String reason ) {
			mTrace.warn( type + " credential '" + id + "' import for '" + party + "' was unsuccessful, the import process continues" + ((reason == null) ? "..." : ": " + reason) );
		}




		/**
		 * Not supported.
		 */
		@Override
		public IPrivateKeyCredential addPrivateKeyCredential(String alias, URL url, String password) {
			throw new BCIllegalMethodException("not implemented yet");
		}

		/**
		 * Not supported.
		 */
		@Override
		public ICertificateCredential addCertificateCredential(String alias, URL url) {
			throw new BCIllegalMethodException("not implemented yet");
		}

		@Override
		public ICertificate addTrustedCertificate(InputStream ds) {
			// A null alias lets createTrustedCACertificate generate a TCA name.
			return addTrustedCertificate(null, ds);
		}


		@Override
		public IPrivateKeyCredential addPrivateKeyCredential(String alias, File url, String pwd) {
			// Reads the whole file, imports it, then records the file's absolute path as the
			// credential URL.
			IPrivateKeyCredential pkc = addPKC(alias, CompressionUtil.bytesFromFile(url), pwd, null);
			pkc.setUrl(url.getAbsolutePath());
			return pkc;
		}

		@Override
		public IPrivateKeyCredential addPrivateKeyCredential(String alias, InputStream ds, String pwd) {
			// Stream read failures become BCObjectModelException.
			try { return addPKC(alias, CompressionUtil.getBytesFromStream( ds ), pwd, null); }
			catch( IOException e ) { throw new BCObjectModelException( e ); }
		}

		@Override
		public ISshPrivateKeyCredential addSshPrivateKeyCredential(String alias, InputStream is, String password) {
			// The stream is parsed with the given password; all failures are wrapped in
			// BCRuntimeException.
			try {	return addSshPrivateKey( alias, is, password, null );	}
			catch ( Exception e ) {	throw new BCRuntimeException( e );	}
		}

		@Override
		public ICertificateCredential addCertificateCredential(String alias, File url) {
			ICertificateCredential cc = addCC(alias, CompressionUtil.bytesFromFile(url), null);
			cc.setUrl(url.getAbsolutePath());
			return cc;
		}

		@Override
		public ICertificateCredential addCertificateCredential(String alias, InputStream ds) {
			try { return addCC(alias, CompressionUtil.getBytesFromStream( ds ), null);	}
			catch( IOException e ) { throw new BCObjectModelException( e ); }
		}


		@Override
		public ISshPublicKeyCredential addSshPublicKeyCredential(String alias, InputStream ds) {
			try {
				return addSshPublicKey( alias, ds, null );
			}
			catch ( BCUntrustedSSHCredentialException uex ) {
				throw uex;
			}
			catch ( Exception e ) {
				throw new BCRuntimeException( e );
			}
		}

		@Override
		public ISshPublicKeyCredential addSshPublicKeyCredential(IParticipant peer, ISshFtpTransport trp) {
			return addSshPublicKeyCredential(peer, trp, null);
		}

		/**
		 * Fetches the peer's host key, or uses the given one, and stores it as a credential. It
		 * then gives the credential a name unique within the participant, attaches it there and
		 * sets it as the transport's remote server identity.
		 */
		@Override
		public ISshPublicKeyCredential addSshPublicKeyCredential(IParticipant peer, ISshFtpTransport trp, SshPublicKey pub) {
			ISshPublicKeyCredential cred = null;

			try {
				if ((peer == null) || (trp == null)) {
					throw new BCRuntimeException("Participant and Transport must be specified for fetching peer credential.");
				}

				cred = addSshPublicKey(peer, trp, pub);

				// we must assure that the name is unique
				String proposed = cred.getName();

				// Bumps a trailing number until the name is free. Example: "host-rsa" has no
				// trailing digits, so split returns the whole name and "-2" is appended;
				// "host-rsa-2" then splits into "host-rsa-" and becomes "host-rsa-3". A name made
				// only of digits splits into an empty array and also gets "-2".
				while (peer.getCredentialByName(proposed) != null) {
					String[] parts = proposed.split("\\d+$");

					if (parts.length != 0 && parts[0].length() != proposed.length()) {
						long pos = new Long(proposed.substring(parts[0].length()));
						proposed = parts[0] + (pos + 1);
					}
					else {
						proposed += "-2";
					}
				}

				cred.rename(proposed);
				peer.attachCredential(cred);

				// now make sure its got attached as remote server identity
				trp.setRemoteServerIdentity(cred);
			}
			catch ( BCUntrustedSSHCredentialException uex ) {
				throw uex;
			}
			catch (Exception e) {
				// BCRuntimeException subclasses keep their type; only other exceptions are
				// wrapped.
				if ( e instanceof BCRuntimeException )	throw (BCRuntimeException) e;
				throw new BCRuntimeException(e);
			}

			return cred;
		}

		@Override
		public void createPgpKeyPair(String alias, int keyType, String userRealName, String email, Calendar expirationDate, String password, int keyLength) {
			// Generates a key pair with the given owner details, then stores the secret key
			// together with its public key under the alias, protected by the given password.
			OmPgpKeyCreator creator = new OmPgpKeyCreator(alias, keyType, userRealName, email, expirationDate, password, keyLength);

			try {
				creator.createKey();
			}
			catch (Exception e) {
				throw new BCSecurityException("Failed to create PGP key pair: " + e.getMessage());
			}

			byte[] keyBytes = creator.getSecretKey();

			ByteArrayInputStream secreteIS = new ByteArrayInputStream(keyBytes);

			keyBytes = creator.getPublicKey();
			ByteArrayInputStream publicIS = new ByteArrayInputStream(keyBytes);
			this.addPgpPrivateKeyCredential(alias, secreteIS, publicIS, password);
		}

		@Override
		public IPgpPrivateKeyCredential addPgpPrivateKeyCredential(String alias, Object privateSource, String passphrase) {
			return this.addPgpPrivateKeyCredential(alias, privateSource, null, passphrase);
		}

		/**
		 * Both sources are converted to ASCII-armored bytes by OmPgpKeyUtils; the public source is
		 * optional, and a conversion failure of either one aborts with BCSecurityException.
		 */
		@Override
		public IPgpPrivateKeyCredential addPgpPrivateKeyCredential(String alias, Object privateSource, Object publicSource, String passphrase) {

			String priv_url = null;

			if (privateSource instanceof File) {
				priv_url = ((File) privateSource).getAbsolutePath();
			}

			byte[] privateArmoredBytes = null;
			try {
				privateArmoredBytes = OmPgpKeyUtils.getArmoredKeyContent(privateSource);
			}
			catch (Exception e) {
				throw new BCSecurityException("Failed to convert PGP key content to ASCII Armored format: ", e);
			}

			byte[] publicArmoredBytes = null;

			if (publicSource != null) {
				String pub_url = null;

				if (publicSource instanceof File) {
					pub_url = ((File) publicSource).getAbsolutePath();
				}

				try {
					publicArmoredBytes = OmPgpKeyUtils.getArmoredKeyContent(publicSource);
				}
				catch (Exception e) {
					throw new BCSecurityException("Failed to convert PGP key content to ASCII Armored format: ", e);
				}
			}

			return this.addPgpPrivateKey(alias, privateArmoredBytes, passphrase, publicArmoredBytes, null);
		}

		/**
		 * Replaces the secret key of an existing credential; the passphrase must match the one
		 * already stored. The URL is updated only for File sources.
		 */
		@Override
		public void updatePgpPrivateKeyCredential(IPgpPrivateKeyCredential cred, Object source, String passphrase) {

			String url = null;

			if (source instanceof File) {
				url = ((File) source).getAbsolutePath();
			}

			byte[] armoredBytes = null;
			try {
				armoredBytes = OmPgpKeyUtils.getArmoredKeyContent(source);
			}
			catch (Exception e) {
				throw new BCSecurityException("Failed to convert PGP key content to ASCII Armored format: ", e);
			}

			this.addPgpPrivateKey(null, armoredBytes, passphrase, cred);

			if (StringUtils.isNotEmpty(url)) {
				cred.setUrl(url);
			}
		}

		private IPgpPrivateKeyCredential addPgpPrivateKey(String alias, byte[] privateContent, String passphrase, IPgpPrivateKeyCredential orig) {
			return this.addPgpPrivateKey(alias, privateContent, passphrase, null, orig);
		}

		/**
		 * Checks the private content with the passphrase before storing. For an existing
		 * credential the passphrase must equal the stored one; a new credential takes the
		 * passphrase as its password. The stored content is a Java-serialized ArrayList with the
		 * armored private key at index 0 and, when given, the public key at index 1, so readers
		 * must deserialize that same layout.
		 */
		@SuppressWarnings("unchecked")
		private IPgpPrivateKeyCredential addPgpPrivateKey(String alias, byte[] privateContent, String passphrase, byte[] publicContent, IPgpPrivateKeyCredential orig) {

			OmStoreItem anc = (mCustomAnchor == null) ? getAnchor() : mCustomAnchor;

			OmPgpPrivateKeyCredential priv = null;

			if (orig != null) {
				priv = (OmPgpPrivateKeyCredential) lockForEdit(orig);
				String origPassword = priv.getPasswordAsString();
				// The stored password is the reference; a mismatch fails before any content is
				// validated or replaced.
				if (!passphrase.equals(origPassword)) {
					throw new BCSecurityException("Failed to add PGP secret key, wrong password is provided.");
				}
				OmPgpKeyUtils.parsePgpPrivateKeyContent(privateContent, passphrase, true);
				priv.rename(orig.getName());
			}
			else {
				// Validation comes before the credential is created, so bad content leaves nothing
				// locked.
				OmPgpKeyUtils.parsePgpPrivateKeyContent(privateContent, passphrase, true);
				priv = (OmPgpPrivateKeyCredential) lockForEdit(new OmPgpPrivateKeyCredential(anc, alias));
				priv.setPassword(passphrase);
			}

			ArrayList list = new ArrayList();

			list.add(0, privateContent);

			if (publicContent != null) {
				list.add(1, publicContent);
			}

			ObjectOutputStream out = null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] content = null;

			try {
				out = new ObjectOutputStream(bos);
				out.writeObject(list);
				out.close();
				// Get the bytes of the serialized object
				content = bos.toByteArray();
			}
			catch (IOException e) {}
			finally {
				try {
					bos.close();
				}
				catch (IOException e) {}
			}
			priv.store(content);
			return priv;
		}

		/**
		 * Converts the source to armored bytes and stores them as a new public key credential
		 * under the alias.
		 */
		@Override
		public IPgpPublicKeyCredential addPgpPublicKeyCredential(String alias, Object source) {

			String url = null;

			if (source instanceof File) {
				url = ((File) source).getAbsolutePath();
			}

			byte[] armoredBytes = null;
			try {
				armoredBytes = OmPgpKeyUtils.getArmoredKeyContent(source);
			}
			catch (Exception e) {
				throw new BCSecurityException("Failed to convert PGP key content to ASCII Armored format: ", e);
			}

			return this.addPgpPublicKey(alias, armoredBytes, null);
		}

		@Override
		public void updatePgpPublicKeyCredential(IPgpPublicKeyCredential cred, Object source) {

			String url = null;

			if (source instanceof File) {
				url = ((File) source).getAbsolutePath();
			}

			byte[] armoredBytes = null;
			try {
				armoredBytes = OmPgpKeyUtils.getArmoredKeyContent(source);
			}
			catch (Exception e) {
				throw new BCSecurityException("Failed to convert PGP key content to ASCII Armored format: ", e);
			}

			this.addPgpPublicKey(null, armoredBytes, cred);

			if (StringUtils.isNotEmpty(url)) {
				cred.setUrl(url);
			}
		}

		/**
		 * Rejects content that OmPgpKeyUtils cannot parse as a public key before any credential is
		 * created or locked. An existing credential is locked and overwritten; otherwise a new one
		 * is created under the anchor.
		 */
		@SuppressWarnings("unchecked")
		private IPgpPublicKeyCredential addPgpPublicKey(String alias, byte[] content, IPgpPublicKeyCredential orig) {
			try {
				OmPgpKeyUtils.parsePgpPublicKeyContent(content);
			}
			catch (BCSecurityException be) {
				throw new BCSecurityException("The format of the PGP public key is unrecognized. ", be);
			}

			OmStoreItem anc = (mCustomAnchor == null) ? getAnchor() : mCustomAnchor;

			OmPgpPublicKeyCredential pkc = null;

			if (orig != null) {
				pkc = (OmPgpPublicKeyCredential) lockForEdit(orig);
				pkc.rename(orig.getName());
			}
			else {
				pkc = (OmPgpPublicKeyCredential) lockForEdit(new OmPgpPublicKeyCredential(anc, alias));
			}
			pkc.store(content);
			return pkc;
		}

		@Override
		public IEbicsPrivateKeyCredential addEbicsPrivateKeyCredential(String alias, IEbicsPrivateKeyCredential.KeyType type, String passphrase) {
			return null;
		}

		/**
		 * Reads the private key from the source, creates the credential with the key's user ID and
		 * the passphrase, and stores the key serialized by the EBICS key factory. Sources other
		 * than String, FileInputStream or ByteArrayInputStream yield no key and a null result.
		 * createEbicsKeyFactory must have set the factory first.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public IEbicsPrivateKeyCredential addEbicsPrivateKeyCredential(String alias, IEbicsPrivateKeyCredential.KeyType type, Object source, String passphrase)
						throws EbicsSecurityException {
			OmStoreItem anc = (mCustomAnchor == null) ? getAnchor() : mCustomAnchor;
			OmEbicsPrivateKeyCredential pkc = null;
			IEbicsGenericPrivateKey genKey = null;
			genKey = getEbicsGenericKey(source, genKey);

			if (genKey != null) {
				String userID = genKey.getUserID();
				pkc = (OmEbicsPrivateKeyCredential) lockForEdit(new OmEbicsPrivateKeyCredential(anc, type, alias, userID, passphrase));
				pkc.store(mEbicsKeyFactory.serializeEbicsPrivateKey(genKey));

				// the credential password is set separately from the key itself
				pkc.setPassword(new String(passphrase));
			}
			return pkc;
		}

		/**
		 * Overwrites the stored key and password of an existing credential in place; when the
		 * source yields no key, nothing changes.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void updateEbicsPrivateKeyCredential(IEbicsPrivateKeyCredential cred, Object source, String passphrase)
						throws EbicsSecurityException {
			String url = null;
			if (source instanceof File) {
				url = ((File) source).getAbsolutePath();
			}

			OmStoreItem anc = (mCustomAnchor == null) ? getAnchor() : mCustomAnchor;
			OmEbicsPrivateKeyCredential pkc = null;
			IEbicsGenericPrivateKey genKey = null;
			genKey = getEbicsGenericKey(source, genKey);

			if (genKey != null) {
				genKey.getUserID();
				pkc = (OmEbicsPrivateKeyCredential) lockForEdit(cred);
				pkc.store(mEbicsKeyFactory.serializeEbicsPrivateKey(genKey));

				// the credential password is set separately from the key itself
				pkc.setPassword(new String(passphrase));
				pkc.rename(cred.getName());
			}
		}

		/**
		 * Reads an EBICS private key from a string, file stream or byte stream source.
		 */
		private IEbicsGenericPrivateKey getEbicsGenericKey(Object source, IEbicsGenericPrivateKey genKey) {
			// The incoming genKey is only a default; it is returned unchanged when the source is
			// not one of the three handled types.
			if (source instanceof String) {
				genKey = mEbicsKeyFactory.getEbicsPrivateKey((String) source);
			}
			else if (source instanceof FileInputStream) {
				genKey = mEbicsKeyFactory.getEbicsPrivateKey((FileInputStream) source);
			}
			else if (source instanceof ByteArrayInputStream) {
				genKey = mEbicsKeyFactory.getEbicsPrivateKey((ByteArrayInputStream) source);
			}
			return genKey;
		}

		/**
		 * When no key type is given, it is derived from the key's own type string, trimmed and
		 * upper-cased. That string must match a KeyType constant name, or Enum.valueOf throws
		 * IllegalArgumentException.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public IEbicsPublicKeyCredential addEbicsPublicKeyCredential(String alias, IEbicsPublicKeyCredential.KeyType type, Object source) {
			OmStoreItem anc = (mCustomAnchor == null) ? getAnchor() : mCustomAnchor;
			OmEbicsPublicKeyCredential pkc = null;
			IEbicsGenericPublicKey genKey = null;
			genKey = getEbicsPublicKey(source, genKey);

			if (genKey != null) {
				String userID = genKey.getUserID();
				if (type == null) {
					type = Enum.valueOf(IEbicsPublicKeyCredential.KeyType.class, genKey.getKeyType().trim().toUpperCase());
				}
				pkc = (OmEbicsPublicKeyCredential) lockForEdit(new OmEbicsPublicKeyCredential(anc, type, alias, userID));
				pkc.store(mEbicsKeyFactory.serializeEbicsPublicKey(genKey));
			}
			return pkc;
		}

		/**
		 * Replaces the stored public key of an existing credential; unsupported source types leave
		 * it untouched.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void updateEbicsPublicKeyCredential(IEbicsPublicKeyCredential cred, Object source) {

			OmStoreItem anc = (mCustomAnchor == null) ? getAnchor() : mCustomAnchor;
			OmEbicsPublicKeyCredential pkc = null;
			IEbicsGenericPublicKey genKey = null;
			genKey = getEbicsPublicKey(source, genKey);

			if (genKey != null) {
				genKey.getUserID();
				pkc = (OmEbicsPublicKeyCredential) lockForEdit(cred);
				pkc.store(mEbicsKeyFactory.serializeEbicsPublicKey(genKey));
				pkc.rename(cred.getName());
			}
		}

		/**
		 * Reads an EBICS public key from a string, file stream or byte stream source.
		 */
		private IEbicsGenericPublicKey getEbicsPublicKey(Object source, IEbicsGenericPublicKey genKey) {
			if (source instanceof String) {
				genKey = mEbicsKeyFactory.getEbicsPublicKey((String) source);
			}
			else if (source instanceof FileInputStream) {
				genKey = mEbicsKeyFactory.getEbicsPublicKey((FileInputStream) source);
			}
			else if (source instanceof ByteArrayInputStream) {
				genKey = mEbicsKeyFactory.getEbicsPublicKey((ByteArrayInputStream) source);
			}
			return genKey;
		}

		/**
		 * Creates a pending certificate under the anchor. The alias is trimmed and must be unused
		 * under that owner; the item is then bound to the system store, given its DN, and a
		 * certificate request is generated with the given key length.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public IPendingCertificate addPendingCertificate(String alias, int keylength, DN dn) {
			if (alias != null)
				alias = alias.trim();
			OmStoreItem anc = (mCustomAnchor == null) ? getAnchor() : mCustomAnchor;
			checkForDuplicate(anc, alias);
			OmPendingCertificate pc = (OmPendingCertificate) lockForEdit(new OmPendingCertificate(anc, alias));
			pc.bind(sos().ss());
			pc.setDN(dn);
			pc.generateCertRequest(keylength);
			return pc;
		}

		/**
		 * Looks for any key store item with the same owner and name; a hit raises
		 * BCNameUsedException carrying the alias.
		 */
		private void checkForDuplicate(OmStoreItem anc, String alias) {
			MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmKeyStoreItem.getGlobalMoniker());
			MProperty ownerOidProp = ud.getPropertyByName("ownerOid");
			MProperty nidProp = ud.getPropertyByName("nid");

			QSelect q = sos().createQuery();
			QSelector and = q.and();
			and.add(ownerOidProp, anc.getOidAsString());
			and.add(nidProp, alias);
			if (sos().exists(ud, q))
				throw new BCNameUsedException(alias);
		}

		/**
		 * Creates a fresh credential under the anchor and fills it through the update path, so
		 * both share the locking and binding steps.
		 */
		@SuppressWarnings( "unchecked" )
		@Override
		public IPasswordCredential addPasswordCredential(String alias, String username, String password) {
			OmStoreItem anc = ( mCustomAnchor == null ) ? getAnchor() : mCustomAnchor;
			return updatePasswordCredential(new OmPasswordCredential(anc, alias), username, password);
		}

		@Override
		public IPasswordCredential updatePasswordCredential(IPasswordCredential cred, String username, String password) {
			// A null credential yields null instead of an exception.
			if (cred == null)
				return null;
			OmPasswordCredential pc = (OmPasswordCredential) lockForEdit(cred);
			pc.bind(sos().ss());
			pc.setUsername(username);
			pc.setPassword(password);
			return pc;
		}

		@SuppressWarnings("unchecked")
		@Override
		public ISharedSecretCredential addSharedSecretCredential(String alias, String secret) {
			OmStoreItem anc = (mCustomAnchor == null) ? getAnchor() : mCustomAnchor;
			return updateSharedSecretCredential(new OmSharedSecretCredential(anc, alias), secret);
		}

		@Override
		public ISharedSecretCredential updateSharedSecretCredential(ISharedSecretCredential cred, String secret) {
			OmSharedSecretCredential sc = (OmSharedSecretCredential) lockForEdit(cred);
			sc.bind(sos().ss());
			sc.setSecret(secret);
			return sc;
		}

		@Override
		public ICertificate addTrustedCertificate(String alias, InputStream ds) {
			// The whole stream is read into memory before the trust entry is created.
			try { return createTrustedCACertificate(alias, CompressionUtil.getBytesFromStream( ds ) ); }
			catch( IOException e ) { throw new BCObjectModelException( e ); }
		}



		/**
		 * Lists credentials of one type across all owners and drops entries that fail the
		 * integrity check. The result is a new map, so the unmodifiable wrapper only guards the
		 * filter's input.
		 */
		@SuppressWarnings( "unchecked" )
		@Override
		public Map getCredentialsByType(BCCredentialType type) {
			MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmCredential.getGlobalMoniker());
			MProperty clazzProp = ud.getPropertyByName("clazz");

			QSelect qry = sos().createQuery();
			QSelector sel = qry.and();
			sel.add(clazzProp, type.toString());
			
			Map m = UnmodifiableMap.decorate(sos().findObjectsBy(ud, qry));
			return filterSafeCredentials(m, mTrace);
		}

		/**
		 * Same as getCredentialsByType, but backed by findAllObjectsBy.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Map getAllCredentialsByType(BCCredentialType type) {
			MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmCredential.getGlobalMoniker());
			MProperty clazzProp = ud.getPropertyByName("clazz");

			QSelect qry = sos().createQuery();
			QSelector sel = qry.and();
			sel.add(clazzProp, type.toString());

			Map m = UnmodifiableMap.decorate(sos().findAllObjectsBy(ud, qry));
			return filterSafeCredentials(m, mTrace);
		}

		@Override
		public ICredential getCredentialByName(IStoreItem owner, String alias) {
			return getCredentialByName(owner, alias, false);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Map getCredentialsByOwner(IStoreItem owner) {
			return getCredentialsByOwner(owner, false);
		}

		/**
		 * Lists key store items owned by the given owner, or by the server anchor when owner is
		 * null. With noTrusted, plain trusted CA entries are dropped while certificate credentials
		 * stay. Unlike the by-type lookups, the result is not integrity-filtered.
		 */
		@SuppressWarnings( "unchecked" )
		@Override
		public Map getCredentialsByOwner(IStoreItem owner, boolean noTrusted) {
			OmServerInfo anc = getAnchor();

			MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmKeyStoreItem.getGlobalMoniker());
			MProperty ownerOidProp = ud.getPropertyByName("ownerOid");

			QSelect qry = sos().createQuery();
			QSelector sel = qry.and();
			sel.add(ownerOidProp, ((owner == null) ? anc.getOid() : owner.getOidAsString()));

			Map m = sos().findObjectsBy(ud, qry);

			if (noTrusted) {
				Map m2 = new HashMap();
				String key = null;
				Object o = null;

				Iterator it = m.keySet().iterator();

				while (it.hasNext()) {
					key = (String) it.next();
					o = m.get(key);

					if (o instanceof OmCertificate && !(o instanceof OmCertificateCredential)) {
						continue;
					}

					m2.put(key, o);
				}

				m = m2;
			}

			return m;
		}

		/**
		 * Finds the item by owner and name, then, unless strict is set, swaps in its shadow once
		 * the shadow time has passed. Example: with shdwtime T in milliseconds, a call at now > T
		 * loads the item with oid shdwid, marks it as having become the shadow and returns it; if
		 * that lookup fails or finds nothing, the base is returned. The chosen item must pass the
		 * integrity check, or BCTamperedException is thrown.
		 */
		@Override
		public ICredential getCredentialByName(IStoreItem owner, String alias, boolean strict) {
			OmServerInfo anc = getAnchor();
			MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmKeyStoreItem.getGlobalMoniker());
			MProperty ownerOidProp = ud.getPropertyByName("ownerOid");
			MProperty nidProp = ud.getPropertyByName("nid");

			QSelect qry = sos().createQuery();
			QSelector sel = qry.and();
			sel.add(ownerOidProp, ((owner == null) ? anc.getOid() : owner.getOidAsString()));
			sel.add(nidProp, alias);
			
			OmKeyStoreItem c = (OmKeyStoreItem) sos().findObjectBy(ud, qry);

			if (c != null && c.hasShadow() && !strict) {
				String shoid = c.getValueAsString("shdwid");
				Date now = new Date();

				if (StringUtils.isNotEmpty(shoid)) {
					long shtime = c.getValueAsLong("shdwtime");
					if (now.getTime() > shtime) {
						OmKeyStoreItem shcred = null;
						try {
							shcred = (OmKeyStoreItem) sos().findObjectByOid(shoid);
						}
						catch (Exception e) {	}
						if (shcred != null) {
							shcred.becameShadow(true);
							c = shcred;
						}
					}
				}
			}

			return (ICredential) filterItem(c);
		}
		
		/**
		 * Null passes through; an item failing isValid raises BCTamperedException instead of being
		 * skipped as in the list filters.
		 */
		private IKeyStoreItem filterItem(IKeyStoreItem ksi) {
			if ( ksi == null || ksi.isValid() ) return ksi;
			throw new BCTamperedException("Credential '" + ksi.getName() + "' has been tampered with.");
		}
		

		/**
		 * Static form of the shadow switch, used by resolveCredential. Once the current time
		 * passes shdwtime, the item's shadow is looked up, linked back to the base through
		 * setShadowOf and returned instead. Items without a shadow, or whose shadow lookup returns
		 * null, are returned as given, and no integrity check is made here.
		 */
		public static IKeyStoreItem resolveKeyStoreItem(IKeyStoreItem item) {
			if ( item == null || !item.hasShadow() ) return (IKeyStoreItem) item;

			// now we know we have a shadow, see if we need the shadow
			if (new Date().getTime() > ((OmKeyStoreItem) item).getValueAsLong("shdwtime")) {
				IKeyStoreItem s = (IKeyStoreItem) item.lookupShadow();
				if (s != null) {
					s.setShadowOf(item);
					item = s;
				}
			}

			return (IKeyStoreItem) item;
		}	
		
		@Override
		public ICredential resolveCredential(ICredential item) {
			return (ICredential) resolveKeyStoreItem(item);
		}


		
		/**
		 * Re-imports the private key into the existing credential from a File, InputStream or byte
		 * array; only a File source updates the URL.
		 */
		public void updatePrivateKeyCredential( OmPrivateKeyCredential cred, Object source, String pwd ) {
			CredParams cp = getSource( source );
			byte[] content = cp.content;
			String url = cp.url;
			addPKC(null, content, pwd, cred);

			if ( StringUtils.isNotEmpty( url ) ) cred.setUrl(url);
		}



		/**
		 * Re-imports certificate content into the existing credential through the same checks as a
		 * new import; only a File source updates the URL.
		 */
		public void updateCertificateCredential( OmCertificateCredential cred, Object source ) {
			CredParams cp = getSource( source );
			byte[] content = cp.content;
			String url = cp.url;
			cred = addCC(null, content, cred);

			if ( StringUtils.isNotEmpty( url ) ) cred.setUrl(url);
		}



		/**
		 * Detects a PKCS7 bundle by requiring both parsers to accept it, validates either the
		 * bundle or the single certificate through checkCertBytes, and stores only the returned
		 * leaf DER in a new or existing credential. On a validation failure, an existing
		 * credential has its edits undone; the untrusted-chain exception passes without this
		 * cleanup. Known errors keep their message; others are logged with their root cause and
		 * replaced by a generic explanation.
		 */
		private OmCertificateCredential addCC(String alias, byte[] certContent, ICertificateCredential cred) {
			boolean pkcs7file = true;
			byte[] ret = null;
			TrustedCerts p7 = null;

			// first we check whether we are handling PKCS7
			try {
				new PKCS7(certContent);
				p7 = TrustedCertsFactory.createTrustedCerts(CompressionUtil.getBytesAsStream(certContent), "PKCS7");
			}
			catch (Exception e) {
				pkcs7file = false;
			}

			if ( pkcs7file ) {
				try {
					ret = checkCertBytes(p7, mAcceptCAAlways);
				}
				catch (BCUntrustedCertChainException uce) {
					throw uce;
				}
				catch (Exception e) {
					cleanup(cred);
					
					if (e instanceof BCUntrustedCertChainException) throw (BCUntrustedCertChainException) e;
					else if (e instanceof BCKnownSecurityException) throw new BCSecurityException("Error in examining the PKCS7 envelope: "	+ e.getMessage());
					else {
						Throwable t = e.getCause();
						if (t != null) mTrace.error(t);
						else mTrace.error(e);
						throw new BCSecurityException("Error in examining the PKCS7 envelope. The likely cause is that the credential contains a broken/incomplete chain, "
										+ "is either not in the required format or not a valid PKCS7 envelope.");
					}
				}
			}
			else {
				try {
					ret = checkCertBytes(certContent, mAcceptCAAlways);
				}
				catch (BCUntrustedCertChainException ute) {
					throw ute;
				}
				catch (Exception e) {
					cleanup(cred);
					
					if (e instanceof BCKnownSecurityException)
						throw new BCSecurityException("Error during examining a certificate: " + e.getMessage());
					else {
						Throwable t = e.getCause();

						if (t != null) mTrace.error(t);
						else mTrace.error(e);

						throw new BCSecurityException("Error during examining a certificate. The likely cause is that the credential is either not in the required format, "
											+ "it is not a certificate or the data is corrupt.");
					}
				}
			}
			
			OmStoreItem anc = (mCustomAnchor == null) ? getAnchor() : mCustomAnchor;			
			OmCertificateCredential cc;
			if ( cred != null ) cc = (OmCertificateCredential) lockForEdit(cred);
			else                 cc = (OmCertificateCredential) lockForEdit(new OmCertificateCredential(anc, alias));
			// the custom anchor applies to this one credential only
			setCustomAnchor( null );
			cc.store(ret);
			return cc;
		}



		/**
		 * Parses the key with the given password, then re-encodes it into a key file. A new
		 * credential gets a random string from MiscUtil.newOid as its password and the file is
		 * protected with it, while an update re-protects the file with the supplied password.
		 * Algorithm and both key halves are also stored as separate properties, with an empty
		 * comment and subject. Any failure rolls back the credential and becomes
		 * BCRuntimeException with the cause's message.
		 */
		@SuppressWarnings( "unchecked" )
		private OmSshPrivateKeyCredential addSshPrivateKey(String alias, InputStream is, String pwd, ISshPrivateKeyCredential cred) {
			OmSshPrivateKeyCredential priv = null;
			try {
				SshKeyPair keyPair = SshKeyUtils.getPrivateKey(is, pwd);
				OmStoreItem anc = (mCustomAnchor == null) ? getAnchor() : mCustomAnchor;

				if (cred != null) {
					priv = (OmSshPrivateKeyCredential) lockForEdit(cred);
					priv.rename(cred.getName());
				}
				else {
					priv = (OmSshPrivateKeyCredential) lockForEdit(new OmSshPrivateKeyCredential(anc, alias));
					priv.setPassword(MiscUtil.newOid());
				}

				priv.setAlgorithm(keyPair.getPublicKey().getAlgorithm());
				priv.setComment("");
				priv.setPrivateKey(keyPair.getPrivateKey());
				priv.setPublicKey(keyPair.getPublicKey());
				priv.setSubject("");
				priv.store(SshPrivateKeyFileFactory.create(keyPair, (cred != null) ? pwd : priv.getPasswordAsString(), "", 0).getFormattedKey());
				return priv;
			}
			catch (Exception e) {
				cleanup( priv );
				throw new BCRuntimeException("Loading SSH Private Key failed: " + e.getMessage());
			}
		}



		/**
		 * Stream form that passes no comment to the general overload.
		 */
		@SuppressWarnings( "unchecked" )
		private OmSshPublicKeyCredential addSshPublicKey(String alias, InputStream pubkey, ISshPublicKeyCredential cred) {
			return addSshPublicKey(alias, null, pubkey, cred);
		}



		/**
		 * Uses the given key, or the one the transport received from the peer, and takes the
		 * transport's lower-cased subject for this peer as the alias. The general overload then
		 * appends a hyphen and the lower-cased algorithm to it.
		 */
		@SuppressWarnings( "unchecked" )
		private OmSshPublicKeyCredential addSshPublicKey(IParticipant peer, ISshFtpTransport trp, SshPublicKey pub) {
			SshPublicKey pubi = (pub == null) ? ((OmSshFtpTransport)trp).getPeerPublicKey() : pub;
			String subject = trp.getSubject(peer).toLowerCase();
			String comment = trp.getComment(peer).toLowerCase();
			return addSshPublicKey(subject, comment, pubi, null);
		}



		/**
		 * Accepts either a stream holding a public key or an SshPublicKey object; only the object
		 * form appends the lower-cased algorithm to the alias. When mAcceptCAAlways is false, the
		 * key is refused before any credential exists, via BCUntrustedSSHCredentialException
		 * carrying the key. The stored content is the key in OpenSSH text form, encoded as UTF-8.
		 */
		@SuppressWarnings( "unchecked" )
		private OmSshPublicKeyCredential addSshPublicKey(String alias, String comment, Object pubkey, ISshPublicKeyCredential cred) {
			OmSshPublicKeyCredential pkc = null;
			try {
				SshPublicKey pk = null;

				if (pubkey instanceof InputStream)	pk = SshKeyUtils.getPublicKey((InputStream) pubkey);
				else if (pubkey instanceof SshPublicKey) {
					alias += ("-" + ((SshPublicKey) pubkey).getAlgorithm().toLowerCase());
					pk = (SshPublicKey) pubkey;
				}
				else throw new BCRuntimeException("Unsupported public key instance.");

				if ( !mAcceptCAAlways )	throw new BCUntrustedSSHCredentialException(pk);

				OmStoreItem anc = (mCustomAnchor == null) ? getAnchor() : mCustomAnchor;
				if (cred != null) {
					pkc = (OmSshPublicKeyCredential) lockForEdit(cred);
					pkc.rename(cred.getName());
				}
				else {
					pkc = (OmSshPublicKeyCredential) lockForEdit(new OmSshPublicKeyCredential(anc, alias));
				}

				pkc.setComment("");
				pkc.setSubject("");
				pkc.setAlgorithm(pk.getAlgorithm());
				pkc.setPublicKey(pk);
				pkc.store(SshKeyUtils.getOpenSSHFormattedKey(pk).getBytes("UTF-8"));
				return pkc;
			}
			catch (BCUntrustedSSHCredentialException uex) {
				cleanup( pkc );
				throw uex;
			}
			catch (Exception e) {
				cleanup( pkc );
				throw new BCRuntimeException(e);
			}
		}



		/**
		 * Re-imports an SSH private key into the existing credential and re-protects it with pwd;
		 * the URL changes only for File sources.
		 */
		public void updateSshPrivateKeyCredential(ISshPrivateKeyCredential cred, Object source, String pwd) {
			CredParams cp = getSource( source );
			byte[] content = cp.content;
			String url = cp.url;
			addSshPrivateKey(null, new ByteArrayInputStream( content ), pwd, cred);

			if ( StringUtils.isNotEmpty( url ) ) cred.setUrl(url);
		}



		/**
		 * Re-imports an SSH public key into the existing credential, subject to the same
		 * acceptance rule as a new import; the URL changes only for File sources.
		 */
		public void updateSshPublicKeyCredential(ISshPublicKeyCredential cred, Object source) {
			CredParams cp = getSource( source );
			byte[] content = cp.content;
			String url = cp.url;
			cred = addSshPublicKey(null, new ByteArrayInputStream( content ), cred);

			if ( StringUtils.isNotEmpty( url ) ) cred.setUrl(url);
		}



		/**
		 * Validates a PKCS7 certificate chain and returns the encoded leaf certificate.
		 */
		private byte[] checkCertBytes( TrustedCerts p7, boolean acceptNewCerts) {
			Cert[] chain = p7.getCertificateList();

			if (chain == null) {
				throw new BCKnownSecurityException("No certificates were found in PKCS#7 input stream.");
			}

			try {
				// if it is only a self signed root CA, then make sure that the
				// result is not overly redundant
				if ((chain.length == 1) && chain[0].getSubjectDN().equals(chain[0].getIssuerDN())) {
					// A lone self-signed root must be valid now and verify against its own key;
					// unless new certs are accepted, it must already be a trusted CA. It is then
					// passed to setTrustedCACertificate, which returns early if it is already
					// present, and its DER is returned.
					prescreen(chain);

					try {
						chain[0].getCertificate().verify(chain[0].getCertificate().getPublicKey());
					}
					catch (Exception e) {
						throw new BCSecurityException(e);
					}

					if (( !acceptNewCerts ) && !caExists(chain[0].getCertificate())) { 
						throw new BCUntrustedCertChainException(new X509Certificate[]{ chain[0].getCertificate() });
					}

					byte[] content = chain[0].getEncoded();
					setTrustedCACertificate(content);
					return content;
				}

				// Sorting puts the leaf first and the topmost certificate last; the bundle need
				// not reach a root.
				chain = CertUtils.sortIncompleteCertChain(chain);

				// chain is incomplete then ?
				if (!chain[chain.length - 1].getSubjectDN().equals(chain[chain.length - 1].getIssuerDN())) {
					TrustedCerts trustedCAs = sTCs;
					Cert[] chaintop = null;

					try {
						// Completes the chain from the global pool, starting at the current top.
						// The splice keeps chain[0..n-2] and writes chaintop from position n-1
						// onward, so chaintop[0] takes the old top's place. Example: chain [leaf,
						// int] with chaintop [int, root] gives total_len 2 + 2 - 1 = 3 and
						// newChain [leaf, int, root].
						chaintop = CertUtils.completeChain(chain[chain.length - 1], trustedCAs, false);
					}
					catch (Exception e) {
						throw new BCKnownSecurityException(e.getMessage(), e);
					}

					int total_len = chaintop.length + chain.length - 1;
					Cert[] newChain = new Cert[total_len];
					for (int i = 0; i < chain.length - 1; i++) {
						newChain[i] = chain[i];
					}
					for (int i = chain.length - 1, j = 0; i < total_len; i++)	newChain[i] = chaintop[j++];
					chain = newChain;
				}

				// verify the validity
				prescreen(chain);

				try {
					// Chain signatures are verified, tolerating expiry only when ignoreValidity is
					// set; verifier errors become known errors, so addCC keeps their message.
					verifyCertChain(null, chain, null, ignoreValidity);
				}
				catch (AXSecurityException e) {
					throw new BCKnownSecurityException(e.getMessage(), e);
				}

				// now handle the trusted and non-trusted CA certificates
				Vector untrustedCerts = new Vector();
				Cert c = null;
				byte[] DER = null;
				byte[] certByte = null;
				int len = chain.length;
				// Snapshot of the stored trusted CA entries, taken before the loop; each CA of the
				// chain from index 1 on is compared byte for byte with their content.
				Object[] caArray = mTrustedCAs.values().toArray();

				// check each CA certificate against the trusted CA list
				for (int i = 1; i < len; i++) {
					c = chain[i];
					DER = c.getEncoded();
					// Breaking out of block K means the CA is already trusted, and nothing else
					// happens for it.
					K:
					{
						// search through trusted ca list
						for (int ix = 0; ix < caArray.length; ix++) {
							certByte = ((OmCertificate) caArray[ix]).getContent();
							if (Arrays.equals(certByte, DER)) break K; 
						}

						// not found in the trusted CA list
						if ( acceptNewCerts ) {
							// then trust it now
							setTrustedCACertificate(DER);
							continue;
						}
						else {
							buildUntrusted(untrustedCerts, c);
						}
					} 
				}

				// fail on any certificates that are still untrusted
				untrustedCerts(untrustedCerts);
				return chain[0].getEncoded();
			}
			catch (CertificateExpiredException ce) {
				throw new BCKnownSecurityException(ce.getMessage());
			}
			catch (AXSecurityException e) {
				throw new BCSecurityException(e);
			}
		}



		/**
		 * Shared gate for the current-time validity check; it is skipped entirely when
		 * ignoreValidity is set.
		 */
		private void prescreen(Cert[] certs) throws CertificateExpiredException {
			// validity test out of question?
			if ( !ignoreValidity ) checkValidity(certs, new Date());
		}



		/**
		 * Validates a single DER certificate. A self-signed one must verify against its own key
		 * and, unless new certs are accepted, already be a trusted CA; it is then passed to
		 * setTrustedCACertificate and returned. Otherwise its issuer must be in the global pool by
		 * DN name, and CertChainVerifier must complete a chain from that pool. On success the
		 * input bytes are returned unchanged.
		 */
		private byte[] checkCertBytes( byte[] certContent, boolean acceptNewCerts) {
			Cert leafCert = null;
			try {
				// createCertFromBytes also unwraps a PKCS7 bundle to its leaf and checks current
				// validity unless ignoreValidity is set.
				leafCert = createCertFromBytes(certContent);
				
				prescreen( new Cert[]{ leafCert } );

				if ( leafCert.getIssuerDN().equals( leafCert.getSubjectDN() ) ) {	// self-signed leaf certificate?	
					leafCert.getCertificate().verify(leafCert.getCertificate().getPublicKey());

					if ((!acceptNewCerts) && !caExists(leafCert.getCertificate())){
						throw new BCUntrustedCertChainException(new X509Certificate[]{leafCert.getCertificate()});
					}

					setTrustedCACertificate(certContent);
					return certContent;
				}
				else {		// non-self-signed leaf certificate? i.e. regular non-root CA leaf certificate
					String issuerDN = leafCert.getIssuerDN().getName();
					Cert caCert = sTCs.getUserCertificate(issuerDN);
					
					if ( caCert == null ) {
						throw new BCKnownSecurityException( "Untrusted certificate is found with signer '" + issuerDN + "' and serial# '"
									+ leafCert.getCertificate().getSerialNumber().toString(16) + "'." );
					}

					// meanwhile also validate whether the chain holds
					Cert[] compl = null;
					
					try {
						compl = CertChainVerifier.validateAndCompleteChain(null, new Cert[]{leafCert}, sTCs, null, false, null);
					}
					catch ( AXSecurityException e) {
						throw new BCKnownSecurityException(e.getMessage(), e);
					}

					if (compl == null) {
						throw new BCKnownSecurityException( "The certificate cannot be accepted because some of its issuers are not in the trusted CA list. "
									   + "The first existing signer's DN is '" + issuerDN + "'." );
					}

					return certContent;
				}
			}
			catch ( CertificateExpiredException ce ) {
				throw new BCKeyItemExpiredException( ce );
			}
			catch ( BCSecurityException e ) {
				throw e;				
			}
			catch (Exception e) {
				String error = "Certificate is not in a format expected by Example Gateway. Could not create X509Certificate from the supplied content.";
				mTrace.error(e);				
				throw new BCSecurityException( error );
			}
		}



		/**
		 * Turns a credential source into bytes plus an optional URL. A File gives its content and
		 * absolute path; an InputStream or byte array gives content only. A URL source produces no
		 * content and so fails the emptiness check, as does any null or empty content, and other
		 * types are rejected outright.
		 */
		@SuppressWarnings( "unchecked" )
		private CredParams getSource( Object source ) {
			byte[] content = null;
			String url = null;

			if (source instanceof File) {
				content = CompressionUtil.bytesFromFile((File) source);
				url = ((File) source).getAbsolutePath();
			}
			else if (source instanceof InputStream) {
				try { content = CompressionUtil.getBytesFromStream((InputStream) source); }
				catch( IOException e ) { throw new BCObjectModelException( e ); }
			}
			else if (source instanceof URL) {
				// URL sources are not supported, no content is extracted
			}
			else if ( source instanceof byte[] ) {
				content = (byte[]) source;
			}
			else throw new BCRuntimeException("Credential source must be either file, stream or url.");

			if ((content == null) || (content.length == 0))	throw new BCRuntimeException("Credential source cannot be extracted.");

			CredParams ccontent = new CredParams();
			ccontent.content = content;
			ccontent.url = url;
			return ccontent;
		}

		

		/**
		 * Validates the PKCS12 bytes and their chains first, so nothing is locked or stored for
		 * bad input; on failure an existing credential is rolled back. checkIdentity may already
		 * have added newly accepted CA certificates to the trusted list by then. An update clears
		 * the cached identity before the raw bytes are stored with flavor NETSCAPE and the
		 * password.
		 */
		@SuppressWarnings( "unchecked" )
		private IPrivateKeyCredential addPKC(String alias, byte[] keyBytes, String password, IPrivateKeyCredential cred) {
			try {
				checkIdentity(keyBytes, password);
			}
			catch (BCRuntimeException e) {
				cleanup(cred);
				throw e;
			}

			OmStoreItem anc = (mCustomAnchor == null) ? getAnchor() : mCustomAnchor;
			OmPrivateKeyCredential pkc;
			if ( cred != null ) {
				pkc = (OmPrivateKeyCredential) lockForEdit(cred);
				// reset the identity bytes of the existing credential
				pkc.resetIdentity();
			}
			else                 pkc = (OmPrivateKeyCredential) lockForEdit(new OmPrivateKeyCredential(anc, alias));
			pkc.setCertFlavor(BCCertFileType.NETSCAPE);
			pkc.setPassword(new String(password));
			pkc.store(keyBytes);
			return pkc;
		}

		

		/**
		 * Rejects a null password and opens the identity as PKCS12. It then runs both the signing
		 * and the encryption chain through verification and CA processing with one shared
		 * untrusted list, so a single BCUntrustedCertChainException can list unknown CAs from both
		 * chains. A chain that cannot be read is skipped.
		 */
		@SuppressWarnings( "unchecked" )
		private void checkIdentity(byte[] keyBytes, String password) {
			if (password == null) throw new BCSecurityException("Identity password not provided");

			Identity ident = createIdentityFromBytes(keyBytes, BCCertFileType.NETSCAPE, password.toCharArray());
			Cert[] ec = null;
			Cert[] sc = null;
			Vector untrusted = new Vector();

			try {	sc = ident.getSigningCertChain();	}
			catch (Exception e) {	}

			try {	ec = ident.getEncryptionCertChain();	}
			catch (Exception e) {	}

			try {
				verifyAndProcessCertChain(sc, untrusted, mAcceptCAAlways);
				verifyAndProcessCertChain(ec, untrusted, mAcceptCAAlways);
			}
			catch (BCRuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				mTrace.error(e);
				throw new BCSecurityException("Key data is not valid: " + e.getMessage());
			}

			// add untrusted certificates to a given list of untrusted certs
			untrustedCerts(untrusted);
		}



		/**
		 * Checks a chain's validity now, verifies its signatures, then handles its CA certs; a
		 * null chain is a no-op. Runtime exceptions are logged and rethrown; expiry and other
		 * failures become BCSecurityException.
		 */
		@SuppressWarnings( "unchecked" )
		private void verifyAndProcessCertChain(Cert[] chain, Vector untrustedCerts, boolean acceptNewCerts) {
			try {
				if (chain != null) {
					prescreen(chain);
					verifyCertChain(null, chain, null, ignoreValidity);
					processCACerts(chain, untrustedCerts, acceptNewCerts);
				}
			}
			catch (BCRuntimeException e) {
				mTrace.error(e);
				throw e;
			}
			catch ( CertificateExpiredException cee ) {
				throw new BCSecurityException("Invalid certificate(s) in key bag: " + cee.getMessage());
			}
			catch (Exception e) {
				mTrace.error(e);
				throw new BCSecurityException("Certificate is not valid: " + e.getMessage());
			}
		}

		

		/**
		 * For each CA certificate after the leaf, compares its DER with every stored trusted CA.
		 * An unknown one is either trusted at once or added to the untrusted list, depending on
		 * acceptNewCerts.
		 */
		@SuppressWarnings( "unchecked" )
		private void processCACerts(Cert[] chain, Vector untrustedCerts, boolean acceptNewCerts) {
			for (int i = 1; i < chain.length; i++) {
				Cert c = chain[i];
				byte[] DER = new byte[0];

				try {	DER = c.getEncoded();	}
				catch (AXSecurityException e) {
					throw new BCSecurityException(e);
				}

				A:
				{
					// search through trusted ca list
					for (Iterator it = mTrustedCAs.values().iterator(); it.hasNext();) {
						byte[] certByte = ((OmCertificate) it.next()).getContent();
						
						if (Arrays.equals(certByte, DER)) break A;
					}

					if ( acceptNewCerts ) {
						setTrustedCACertificate(DER);
					}
					else {
						buildUntrusted(untrustedCerts, c);
					}
				} 
			}
		}



		/**
		 * Adds c to the list unless a certificate with the same encoding is already there; if the
		 * encodings cannot be compared, c is added anyway.
		 */
		@SuppressWarnings( "unchecked" )
		private void buildUntrusted(Vector utc, Cert c) {
			Cert tc = null;
			try {
				for (Enumeration en = utc.elements(); en.hasMoreElements();) {
					tc = (Cert) en.nextElement();
					byte[] b1 = tc.getCertificate().getEncoded();
					byte[] b2 = c.getCertificate().getEncoded();
					
					if (Arrays.equals(b1, b2)) return;
				}
			}
			catch (Exception e) {	}

			utc.add(c);
		}

		/**
		 * Assigns a key store item to a given channel
		 * 
		 */
		@Override
		public void assignChannel(IChannelInfo owner, IKeyStoreItem cred) {
			if ((cred == null) || (owner == null)) throw new BCSecurityException("Owner and credential must be specified");

			OmKeyStoreItem item = (OmKeyStoreItem) cred;
			// The credential must belong directly to the server anchor (compared by identity), so
			// an item already assigned to a channel cannot be moved to another channel this way.
			if ( this.getAnchor() != item.getParent() ) throw new BCSecurityException("Credential must be owned by ServerInfo before assigning.");
			OmChannelInfo newp = (OmChannelInfo)owner;
			item.setParent( newp );
		}

		/**
		 * Unassigns a key store item from a given channel
		 * 
		 */
		@Override
		public void unassignChannel(IKeyStoreItem cred) {
			if ( cred == null ) throw new BCSecurityException( "Credential must be specified" );
			OmKeyStoreItem item = (OmKeyStoreItem) cred;
			// Returns the item to the server anchor, whatever its current parent.
			item.setParent(this.getAnchor());
		}





		/**
		 * Adds a CA certificate, or the leaf and the CAs of a PKCS7 bundle, to the trusted store.
		 * The leaf is compared with every stored trusted CA using Cert.equals, with stored content
		 * parsed ignoring expiry; when it is already present, the method returns without touching
		 * the bundle's other certificates. Otherwise the leaf is stored under a generated TCA
		 * name, and each further bundle cert not yet present is added the same way.
		 */
		public void setTrustedCACertificate(byte[] content) {		
			boolean pkcs7file = true;
			byte[] leafCertContent = null;
			TrustedCerts p7 = null;

			// first we check whether we are handling PKCS7
			try {
				new PKCS7(content);
				p7 = TrustedCertsFactory.createTrustedCerts(CompressionUtil.getBytesAsStream(content), "PKCS7");
			}
			catch (Exception e) {
				pkcs7file = false;
			}

			Cert leafCert = null;
			Cert[] chain = null;

			if (pkcs7file) {
				try {
					chain = p7.getCertificateList();

					if (chain == null) throw new BCKnownSecurityException("No certificates were found in PKCS#7 input stream.");

					// sorting the list so that the leaf cert is the first one
					if (chain.length > 1) {
						chain = CertUtils.sortCerts(chain);
					}

					leafCert = chain[0];
					leafCertContent = leafCert.getEncoded();
				}
				catch (AXSecurityException e) {
					mTrace.error(e);
					throw new BCSecurityException("Error importing CA certificate.");
				}
			}
			else {
				try {
					leafCert = createCertFromBytes(content);
					leafCertContent = content;
				}
				catch (Exception e) {
					mTrace.error(e);
					throw new BCSecurityException("Error importing CA certificate.");
				}
			}

			byte[] certBytes = null;
			Cert c = null;
			// search for duplicates
			for (Iterator iter = mTrustedCAs.values().iterator(); iter.hasNext();) {
				certBytes = ((OmCertificate) iter.next()).getContent();

				// Entries without content are skipped rather than parsed.
				if (certBytes == null) continue;

				c = createCertFromBytes(certBytes, true);

				if ( c.equals( leafCert ) ) return;
			}

			// no such a leaf cert
			createTrustedCACertificate(null, leafCertContent);

			if (pkcs7file && null != chain && chain.length > 1) {
				Cert nextCA = null;
				int caIndex;
				for (caIndex = 1; caIndex < chain.length; ++caIndex) {
					nextCA = chain[caIndex];

					Iterator iterCA = mTrustedCAs.values().iterator();
					boolean caFound = false;
					byte[] certByte = null;
					Cert ca = null;
					while (iterCA.hasNext()) {
						certByte = ((OmCertificate) iterCA.next()).getContent();
						if (null != certByte) {
							ca = createCertFromBytes(certByte, true);
							if (ca.equals(nextCA)) {
								caFound = true;
								break;
							}
						}
					}
					if (!caFound) {
						createTrustedCACertificate(nextCA);
					}
				}
			}
		}



		/**
		 * Removes the certificate credential from internal storage.
		 * 
		 */
		@Override
		public synchronized void deleteItem(IKeyStoreItem item) {
			// Plain trusted CA entries are also removed from the global pool and the alias map
			// before deletion; failures there are ignored, so the deletion still proceeds.
			if ((item instanceof OmCertificate) && !(item instanceof OmCertificateCredential)) {
				try {
					OmCertificate ca = (OmCertificate) item;
					sTCs.removeCertificate(ca.getCert());
					mTrustedCAs.remove(ca.getName());
				} catch (Exception e) {}
			}
			
			// The deletion itself goes through lockForDelete, so the permission rules still apply.
			lockForDelete(item);
		}

		

		@Override
		public void deleteItemByName( IStoreItem owner, String alias ) {
			// The name is resolved with shadow switching and the tamper check, so the item deleted
			// may be the active shadow rather than the base.
			lockForDelete( getCredentialByName( owner, alias ) );
		}
		

		@Override
		public void undeleteItem(IKeyStoreItem item) {
			super.unlock(item);
		}
		
		/**
		 * Stores the cert's DER under a generated name.
		 */
		private OmCertificate createTrustedCACertificate(Cert c) {
			try { return createTrustedCACertificate(null, c.getEncoded()); }
			catch ( AXSecurityException e ) { throw new BCSecurityException(e); }
		}


		/**
		 * Creates a new trusted CA certificate entry.
		 * 
		 * @throws BCSecurityException
		 *             if content is null or cannot be read
		 */
		@SuppressWarnings( "unchecked" )
		public OmCertificate createTrustedCACertificate(String alias, byte[] content) {
			if (content == null) throw new BCSecurityException("Certificate does not have valid content.");

			// Without an alias, the name is TCA followed by the next store sequence number; for
			// example, sequence 17 gives TCA17.
			String caCertName = StringUtils.isEmpty( alias ) ? "TCA" + getNextTrustCANumber() : alias;
			OmServerInfo anc = getAnchor();
			OmCertificate certificate = (OmCertificate) lockForEdit(new OmCertificate(anc, BCTrustedCert.TRUSTEDCERT, caCertName));
			Exception ee = null;

			try {
				certificate.store(content);

				// The duplicate check runs before the entry is added to mTrustedCAs, so the new
				// entry cannot match itself; matching is by exact DER bytes.
				if (caExists(certificate.getCertificate())) {
					throw new BCCertExistsException("Certificate already exists in trusted store:\r\n" + "Serial# "
										+ certificate.getCertificate().getSerialNumber().toString(16) + "\r\n" + "Issuer: "
										+ certificate.getCertificate().getIssuerDN().getName());
				}

				addToGlobalTrustedCerts(caCertName, certificate);
				return certificate;
			}
			catch (BCRuntimeException e) {
				ee = e;
				throw e;
			}
			catch (Exception e) {
				ee = e;
				throw new BCSecurityException(e);
			}
			finally {
				// On any failure, the new entry's edit lock is released.
				if ((ee != null) && (certificate != null)) unlock(certificate);
			}
		}



		/**
		 * Checks if the certificate already exists.
		 * 
		 * @param cert
		 *            Java X509Certificate to check.
		 * @return true if certificate are already imported.
		 * 
		 */
		private boolean caExists(X509Certificate cert) {
			// Compares the DER of every stored trusted CA with cert; any exception ends the search
			// and reports the result so far.
			boolean exists = false;

			try {
				byte[] c1 = null;
				byte[] c2 = null;

				for (Iterator it = mTrustedCAs.values().iterator(); it.hasNext();) {
					c1 = ((OmCertificate) it.next()).getCertificate().getEncoded();
					c2 = cert.getEncoded();
					
					if ((exists = Arrays.equals(c1, c2))) break;
				}
			}
			catch (Exception e) { }

			return exists;
		}



		/**
		 * Replaces any entry under the same alias: its cert leaves the global pool before the new
		 * one is added, which keeps sTCs and mTrustedCAs in step.
		 */
		private synchronized void addToGlobalTrustedCerts(String alias, OmCertificate certificate) {
			try {
				Cert ca = CertFactory.createCert(certificate.getCertificate());
				OmCertificate c = (OmCertificate) mTrustedCAs.remove(alias);
				Cert c_ = (c == null) ? null : c.getCert();

				if (c_ != null) {
					sTCs.removeCertificate(c_);
				}

				sTCs.addCertificate(ca);
				mTrustedCAs.put(alias, certificate);
			}
			catch (AXSecurityException e) {
				throw new BCSecurityException(e);
			}
		}



		private long getNextTrustCANumber() {
			MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmKeyStoreItem.getGlobalMoniker());
			// Uses the store's sequence for the key store item type, so generated names follow
			// that sequence rather than the number of CAs.
			return sos().getNextSeqno(ud);
		}




		/**
		 * Re-checks the collected certificates against the current trusted list just before
		 * failing, so certs trusted in the meantime are dropped. The rest are thrown together in
		 * one BCUntrustedCertChainException.
		 */
		@SuppressWarnings( "unchecked" )
		private void untrustedCerts(Vector uc) {
			if (uc.size() != 0) {
				Vector realUntrusted = new Vector();

				try {
					Enumeration e = uc.elements();
					X509Certificate c = null;
					while (e.hasMoreElements()) {
						c = ((Cert) e.nextElement()).getCertificate();
						if (!caExists(c)) realUntrusted.add(c);
					}
				}
				catch (AXSecurityException e) {
					throw new BCSecurityException(e);
				}

				if (realUntrusted.size() != 0) {
					X509Certificate[] certs = (X509Certificate[]) realUntrusted.toArray(new X509Certificate[0]);
					throw new BCUntrustedCertChainException(certs);
				}
			}
		}

		@SuppressWarnings( "unchecked" )
		@Override
		public IKeyStoreItem getItemByOid(String oid) {
			// An unknown oid yields null; a tampered item throws.
			IKeyStoreItem k = (IKeyStoreItem) sos().findObjectByOid(oid);
			return filterItem(k);
		}

		/**
		 * Lists credentials of the given type, or of every type when type is null, with tampered
		 * ones filtered out.
		 */
		@Override
		public List getAllItemsForType(BCCredentialType type) {

			MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmCredential.getGlobalMoniker());
			MProperty clazzProp = ud.getPropertyByName("clazz");

			QSelect qry = sos().createQuery();
			if ( type != null ) {
				QSelector sel = qry.and();
				sel.add(clazzProp, type.toString());
			}

			return filterSafeCredentials(sos().listStoreObjects(ud, qry), mTrace);
		}



		/**
		 * Returns a list whose first element is the Base64 SHA-1 digest over the UTF-8 MACs of all
		 * listed credentials, in list order, followed by the credentials themselves. Any failure
		 * returns an empty list instead of throwing; with no credentials, the result holds only
		 * the digest of empty input.
		 */
		@Override
		public List getAllItemsForTypeWithMacSum(BCCredentialType type) {
			List ret = new LinkedList();
			List<ICredential> l = getAllItemsForType(type);
			String id;
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("SHA-1");
				// digest the MACs of all credentials
				for (Iterator<ICredential> it = l.iterator(); it.hasNext();) {
					md.update(it.next().getMac().getBytes("UTF-8"));
				}
				
				// digest, encode and return
				id = Base64.encode(md.digest());
				ret.add(id);
				ret.addAll(l);
			} catch (Exception e) {
				// on failure an empty list is returned
			}
			return ret;
		}


		/**
		 * Carrier returned by getSource: the bytes read and, for File sources only, the absolute
		 * path.
		 */
		public class CredParams {
			public byte[] content;
			public String url;
		}


	/**
	 * Startup hook: reads the master-secret flag from the server properties, hands it to the store
	 * items, asks for the secret on the console when the flag is set, and finally loads the
	 * trusted CAs. Without a repository nothing is initialised. The static pool must already exist
	 * through realize before the CAs are appended to it.
	 */
	public void onCreate() {
		IRepository repo = getRepository();
		if ( repo == null ) return;
		// master must be set before setupStoreItems and readms use it.
		master = repo.getSystemStore().getServerInfo().getBcProperties().isMasterSecret();
		setupStoreItems();
		if ( master ) readms();
		prepareTCAs();
	}
	
	
	
	/**
	 * Locks every credential of every type and gives it the key derived from the password by
	 * Utils.getk; the key is derived again for each item.
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	public void setMasterSecret( char[] masterpwd ) throws AXSecurityException {
		Iterator<OmKeyStoreItem> creds = getAllItemsForType(null).iterator();
		OmKeyStoreItem item;
		
		while ( creds.hasNext() ) {
			item = (OmKeyStoreItem) lockForEdit( creds.next() );
			item.setms( getk( masterpwd ) );
		}
	}
	
	
	
	/**
	 * Locks every credential of every type and clears its master-secret protection.
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	public void resetMasterSecret( char[] masterpwd ) throws AXSecurityException {
		Iterator<OmKeyStoreItem> creds = getAllItemsForType(null).iterator();
		OmKeyStoreItem item;
		
		while ( creds.hasNext() ) {
			item = (OmKeyStoreItem) lockForEdit( creds.next() );
			item.clrms();
		}
	}
	
	
	
	/**
	 * Returns the DDTP credential at index 0 and the INTR credential at index 1; with gen set,
	 * both are regenerated first.
	 */
	@Override
	public IPrivateKeyCredential[] getGSCredentials( boolean gen ) throws AXSecurityException {
		IPrivateKeyCredential[] keys = new IPrivateKeyCredential[2];
		keys[0] = createDDTPCredentials(NODE_DDTP, gen);
		keys[1] = createDDTPCredentials(NODE_INTR, gen);

		return keys;
	}
	
	
	
	/**
	 * Builds an in-memory key store of the platform default type that holds the DDTP verification
	 * chain as certificate entries named 1, 2, 3 and so on in chain order, and returns its
	 * serialized bytes. Fails when no DDTP credential exists yet.
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	public byte[] getTrustedJks() throws AXSecurityException {
		KeyStore ks = null;

		try {
			int pos = 1;
			IPrivateKeyCredential key = createDDTPCredentials(NODE_DDTP, false);
			if ( key == null ) throw new AXSecurityException("No seeding keys available");
			X509Certificate[] certs = key.getVerificationCertChain();

			ks = KeyStore.getInstance( KeyStore.getDefaultType() );
			// Loading with a null stream initialises an empty key store.
			ks.load(null);

			for ( X509Certificate c : certs ) ks.setCertificateEntry(""+(pos++), c);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ks.store(bos, "".toCharArray());
			return bos.toByteArray();
		}
		catch ( AXSecurityException se ) {
			throw se;
		}
		catch ( Exception e ) {
			throw new AXSecurityException( e );
		}
	}
	
	
	
	/**
	 * Together with the next two overloads, defaults to an empty parameter list, secure mode,
	 * adaptation and no cloning.
	 */
	@Override
	public IToken createGsToken() throws AXSecurityException {
		return createGsToken( new Param[0] );
	}
	
	
	
	@Override
	public IToken createGsToken( IParam[] params ) throws AXSecurityException {
		return createGsToken( params, true );
	}
	
	
	
	@Override
	public IToken createGsToken( IParam[] params, boolean secure ) throws AXSecurityException {
		return createGsToken( params, secure, true, false );
	}
	
	
	
	/**
	 * Builds a token from parameters and stores it as an uploaded file under the DMZ info. Open
	 * parameters are always kept, while closed ones are copied only when not adapting; adapting
	 * instead attaches freshly exported DMZ credentials in secure mode, plus the outgoing security
	 * vendor. A cloned token's description is marked as imported. The uploaded file's oid is added
	 * as a parameter, and deleteGsTokens later uses it to find the file.
	 */
	@SuppressWarnings("unchecked")
	private IToken createGsToken( IParam[] params, boolean secure, boolean adapt, boolean cloned ) throws AXSecurityException {
		try {
			boolean gotName = false;
			List<IParam> prmList = new Vector<IParam>();
			IParam descParam = null;

			for ( IParam p : params ) {
				// A cloned token's description is held back so it can be rewritten below.
				if ( p.getParamName().isOpen() ) {
					if ( p.getParamName() == ParamName.TOKEN_NAME ) gotName = true;

					if (( p.getParamName() == ParamName.TOKEN_DESC ) && cloned ) descParam = p;
					else																				                     prmList.add( p );
				}
				if ( !adapt && !p.getParamName().isOpen() ) prmList.add( p );
			}

			/*
			 * if cloned, append "(imported)" to the desc, but only when
			 * the input token did not already bear that annotation
			 */
			String imported = "(imported)";
			// Example: the description "Partner A" becomes "Partner A (imported)", a blank
			// description becomes just "(imported)", and a description already containing the
			// marker gets no second one.
			if ( descParam != null ) {
				String desc = (String) descParam.getValue();
				imported = ((desc != null) && (desc.indexOf(imported) >= 0)) ? "" : imported;
				IParam p = ParamFactory.createParam
										(	descParam.getParamName(), 
											 ((desc != null) && !"".equals( desc.trim() ) ? desc + " " : "") + imported
										);
				prmList.add( p );
			}
			else if ( cloned )	prmList.add( ParamFactory.createParam( ParamName.TOKEN_DESC, imported ) );

			// A name parameter with a null value is added when none was supplied.
			if ( !gotName ) prmList.add( ParamFactory.createParam( ParamName.TOKEN_NAME, null ) );

			try {
				// if we are on SecureToken mode, we must try to attach the credentials
				if ( secure && adapt ) {
					IPrivateKeyCredential[] keys = getGSCredentials(false);
					((OmPrivateKeyCredential)keys[0]).resetIdentity();
					// The DDTP key is exported as PKCS12 with all path certificates, protected by
					// the fixed token password that validateGsToken also uses to open it.
					Param key = new Param( ParamName.HOSTKEY, keys[0].export( BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH, _tpwd ) );
					((OmPrivateKeyCredential)keys[1]).resetIdentity();
					// The INTR verification chain travels as a list of DER encodings under
					// PEERCRT.
					X509Certificate[] certs = keys[1].getVerificationCertChain();
					List<byte[]> encCerts = new Vector<byte[]>();

					for ( X509Certificate c : certs ) encCerts.add( c.getEncoded() );

					Param trstd = new CertParam( ParamName.PEERCRT, (Serializable) encCerts );
					prmList.add( key );
					prmList.add( trstd );
				}
			}
			catch ( Exception e ) {
				// Credential failures abort only in secure mode.
				if ( secure ) throw new AXSecurityException( "Failure accessing credentials: " + e.getMessage(), e );
			}

			// when adapting, always pass the outgoing security vendor
			if ( adapt ) {
				String securityVendor = getAnchor().getItemStore().getRepository().getSystemStore().getServerInfo().getBcProperties().getOutgoingSocketsVendor();
				prmList.add( ParamFactory.createParam( ParamName.SV, securityVendor ) );
			}

			// finally create a logic storage object 
			IUploadedFileCatalog cat = (IUploadedFileCatalog) getAnchor().getItemStore().getRepository().getCommonStore().getUploadedFileCatalog();
			// A new uploaded file in the common store provides the storage slot and the oid
			// recorded in the token.
			OmUploadedFile uf = (OmUploadedFile) cat.addUploadedFile();
			uf = (OmUploadedFile) getAnchor().getItemStore().getRepository().getCommonStore().lockForEdit(uf);
			prmList.add( ParamFactory.createParam( ParamName.OID, uf.getOid() ) );

			// create the token
			TokenImpl tkn = new TokenImpl( prmList );

			// pack and store the token
			uf.setContent( CompressionUtil.gzip( tkn.getBlob() ) );
			uf.setReference(false);
			uf.setDisplayName( tkn.getName() );
			uf.setUrl( tkn.getName() );
			// The fixed description and the DMZ parent are the markers getGsTokens filters on.
			uf.setDescription(_gstokendesc);
			uf.setParent((OmDmzInfo) getAnchor().getDmzInfo());
			return tkn;
		}
		catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}
	
	
	
	/**
	 * Copies all parameters of an existing token and rebuilds it as a clone that keeps the token's
	 * secured flag; with adapt, the closed parameters are replaced by local credentials.
	 */
	@Override
	public IToken createGsToken(IToken token, boolean adapt) throws AXSecurityException {
		List<IParam> ps = new Vector<IParam>();
		Iterator<IParam> it = token.getParams().values().iterator();

		while ( it.hasNext() ) ps.add( it.next() );
		return createGsToken( ps.toArray( new IParam[]{} ), token.isSecured(), adapt, true );
	}
	
	
	
	/**
	 * Imports a token from the Base64 data attribute of an element and rebuilds it locally with
	 * adaptation; failures are traced through the import descriptor and yield null.
	 */
	@Override
	public IToken addToken(Element tknElem, IDesc descr) {
		IToken t = null;
		
		try {
			byte[] content = com.tibco.util.Base64.decode( tknElem.getAttribute("data") );
			t = new TokenImpl( content );
			return createGsToken(t, true);
		}
		catch ( Exception e ) {
			descr.getTrace().trace(BCTraceLevel.ERROR, "Failed to import token " + ( ( t != null ) ? t.getName() : ""), e);
			return null;
		}
	}
	
	
	
	/**
	 * Unsecured tokens always pass. For secured ones, the first INTR certificate carried in
	 * PEERCRT and the first certificate of the PKCS12 host key are compared with the first
	 * verification certificates of the local INTR and DDTP credentials. A mismatch, or a
	 * certificate present on only one side, throws.
	 */
	@Override
	public void validateGsToken(IToken token) throws AXSecurityException {
		try {
			if ( token == null )			throw new AXSecurityException("No token to validate");
			if ( !token.isSecured() ) return;

			X509Certificate[] tokenIntCerts = (X509Certificate[]) token.getParam( ParamName.PEERCRT ).getValue();
			
			byte[] pkcs12 = (byte[]) token.getParam( ParamName.HOSTKEY ).getValue();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load( new ByteArrayInputStream( pkcs12 ), _tpwd.toCharArray() );
			// Only the first alias of the PKCS12 is examined.
			String alias = ks.aliases().nextElement();
			X509Certificate[] tokenDdtpCerts = new X509Certificate[]{ (X509Certificate)ks.getCertificate( alias ) };

			IPrivateKeyCredential[] keys = getGSCredentials(false);
			X509Certificate[] storeDdtpCerts = keys[0].getVerificationCertChain();
			X509Certificate[] storeIntCerts = keys[1].getVerificationCertChain();

			X509Certificate[][] vcs = new X509Certificate[2][2];
			vcs[0] = new X509Certificate[]{ tokenIntCerts[0], storeIntCerts[0] };
			vcs[1] = new X509Certificate[]{ tokenDdtpCerts[0], storeDdtpCerts[0] };

			for ( X509Certificate[] certs : vcs ) {
				// Two nulls count as a match; one null, or two different certificates, do not.
				if (( certs[0] != null ) && ( certs[1] != null ) && !certs[0].equals( certs[1] ) ) throw new AXSecurityException("Unmatching credentials in token");
					
				if ((( certs[0] == null ) && ( certs[1] != null )) || (( certs[0] != null ) && ( certs[1] == null ))) throw new AXSecurityException("Unmatching credentials in token");
			}
		}
		catch ( AXSecurityException e ) { throw e; }
		catch ( Exception e )           { throw new AXSecurityException( e ); }
	}



	@Override
	public List<IToken> getAllGsTokensByName( String name ) {
		return getGsTokens( name );
	}
	
	
	
	@Override
	public List<IToken> getGsTokens() {
		return getGsTokens( null );
	}
	
	
	
	@Override
	public void deleteAllGsTokensByName(String name) throws AXSecurityException {
		deleteGsTokens( getAllGsTokensByName( name ) );
	}
	
	
	
	/**
	 * Scans uploaded files owned by the DMZ info, keeps those carrying the token description
	 * marker, unzips and parses each, and filters by name when one is given. A file that cannot be
	 * read is skipped, and a failure reaching the catalog returns whatever was collected, so no
	 * error propagates.
	 */
	@SuppressWarnings( "unchecked" )
	private List<IToken> getGsTokens( String name ) {
		List<IToken> list = new Vector<IToken>();

		try {
			OmUploadedFileCatalog cat = (OmUploadedFileCatalog) getAnchor().getItemStore().getRepository().getCommonStore().getUploadedFileCatalog();
			Map files = cat.getUploadedFilesByOwner( getAnchor().getDmzInfo().getOidAsString() );
			OmUploadedFile f;
			
			Iterator<OmUploadedFile> it = files.values().iterator();
			IToken t;
			byte[] blob;

			while ( it.hasNext() ) {
				try {
					f = it.next();

					if ( !_gstokendesc.equals( f.getDescription() ) ) continue;
					blob = CompressionUtil.gunzip( f.getContent() );
					t = new TokenImpl( blob );

					if ( ( name != null ) && !t.getName().equals( name ) ) continue;

					list.add( t );
				}
				catch ( Exception e ) { }
			}

			return list;
		}
		catch ( Exception e ) {
			return list;
		}
	}



	/**
	 * Removes each token's uploaded file, found through the oid stored in its OID parameter. A
	 * null list is rejected, and any failure is rewrapped as AXSecurityException.
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	public void deleteGsTokens( List<IToken> tokens ) throws AXSecurityException {
		if ( tokens == null ) throw new AXSecurityException( "No tokens specified" );

		try {
			OmUploadedFileCatalog cat = (OmUploadedFileCatalog) getAnchor().getItemStore().getRepository().getCommonStore().getUploadedFileCatalog();

			for ( IToken tkn : tokens ) cat.removeUploadedFile( cat.getUploadedFileByOid( (String) tkn.getParam( ParamName.OID ).getValue() ) );
		}
		catch ( Exception e ) {
			throw new AXSecurityException( e );
		}
	}


	
	/**
	 * Returns or regenerates the DMZ private key credential named "DMZ-" plus the node type, for
	 * example "DMZ-DDTP". Without gen, the current credential, possibly null, is returned. With
	 * gen, the server info is locked and CSRSigner creates a new PKCS12 with a random password,
	 * which is imported. An existing credential is then updated with the new bytes; otherwise the
	 * new credential is attached to the DMZ info. The lock is released in finally.
	 */
	@SuppressWarnings( "unchecked" )
	private IPrivateKeyCredential createDDTPCredentials(String nodeType, boolean gen) throws AXSecurityException {
		try {
			ISystemStore ss = null;
			IServerInfo locked = null;
			try {
				IPrivateKeyCredential key = null;
				ss = getRepository().getSystemStore(); 
				IServerInfo si = (IServerInfo) ss.getServerInfo();
				IDmzInfo dmz = (IDmzInfo) si.getDmzInfo();
				String credName = "DMZ-" + nodeType;
				key = (IPrivateKeyCredential) getCredentialByName(dmz, credName);
				
				if ( !gen ) return key;

				// lock the DMZ info for updates
				si = (IServerInfo) ss.lockForEdit(si);
				locked = si;
				dmz = (IDmzInfo) si.getDmzInfo();
	
				// generate a random 20-character alphanumeric password
				StringBuffer sb = new StringBuffer();
				// Each of the 20 characters first picks a class with nextInt(3), then an offset
				// within it: 48 + 0..9 gives '0'-'9', 65 + 0..25 gives 'A'-'Z', and 97 + 0..25
				// gives 'a'-'z'.
				for (int i = 0; i < 20; i++) switch (seeder.nextInt(3)) {
					case 0: sb.append((char) (seeder.nextInt(10) + 48)); break;
					case 1: sb.append((char) (seeder.nextInt(26) + 65)); break;
					case 2: sb.append((char) (seeder.nextInt(26) + 97)); break;
				}
	
				String pw = sb.toString();
	
				// The certificate name comes from the bc.gs.cert.fqdn system property, overridden
				// by a non-empty server property of the same name; without either, CSRSigner gets
				// only the credential name.
				String fqdn = System.getProperty( "bc.gs.cert.fqdn" );
				Object fqdnSS = ss.getServerInfo().getBcProperties().getPropertyValue( "bc.gs.cert.fqdn" );
				if (StringUtils.isNotEmpty((String)fqdnSS)) fqdn = fqdnSS.toString();
				CSRSigner signer = StringUtils.isNotEmpty( fqdn ) ? new CSRSigner( credName, fqdn ) : new CSRSigner( credName ); 
				byte[] keybytes = signer.createP12( null, pw.toCharArray() );
				// Accepting untrusted CAs is switched on because the freshly signed chain is not
				// yet trusted.
				setAcceptUntrustedCAAlways( true );		// the generated chain must be accepted
				IPrivateKeyCredential pkc = addPrivateKeyCredential( credName, new ByteArrayInputStream( keybytes ), pw );

				if ( key != null ) {
					// The temporary import is rolled back through cleanup, and the existing
					// credential takes the new key and password.
					cleanup( pkc );
					key.updateKey( keybytes, pw );
				}
				else {
					dmz.addKey(pkc);
				}

				return pkc;
			}
			catch ( AXSecurityException axe ) {
				throw axe;
			}
			catch ( Exception e ) {
				throw new AXSecurityException( e );
			}
			finally {
				if ( locked != null ) ss.unlock( locked );	// release the lock taken above
			}
		}
		catch ( Throwable e ) {
			throw e;
		}
	}
	
	
	
	/**
	 * Derives the key bytes from the master password through Utils.getk.
	 */
	private byte[] getk( char[] k ) {
		return Utils.getk( k );
	}
	

	@Override
	public boolean isMasterSecret() {
		return master;
	}

	
	
	/**
	 * Defaults to true, so unknown CA certificates and SSH host keys are accepted and stored
	 * unless a caller turns it off.
	 */
	protected boolean mAcceptCAAlways = true;
	/**
	 * Whether the server properties require a master secret; set in onCreate.
	 */
	protected transient volatile boolean master = false;
	/**
	 * Master secret bytes entered on the console at startup; assigned only after the hint check
	 * succeeds and exposed through ms().
	 */
	private transient volatile byte[] ms;
	/**
	 * Set after each CA load and cleared on request through isFreshTCAs(true), so it works as a
	 * one-shot change signal.
	 */
	private volatile boolean freshTCAs = false;
	/**
	 * Fixed password that protects, and later opens, the exported host key in tokens.
	 */
	private final String _tpwd = "_tokenpwd";
	/**
	 * Description that marks uploaded files as stored tokens.
	 */
	private final String _gstokendesc = "GSToken Object";
	static {
		LicenseManager.addLicense("<MAVERICK_LICENSE_PLACEHOLDER>");
	}
	/**
	 * Shared SecureRandom source for generated passwords.
	 */
	private static final Random seeder = new SecureRandom();

	// the trusted CAs
	protected static TrustedCerts sTCs;
	/**
	 * Stored trusted CA entries keyed by alias; shared by all instances and kept alongside sTCs,
	 * and DER-level trust checks read its values.
	 */
	private static Map mTrustedCAs;


	/**
	 * Loads all trusted CA entries, installs them as mTrustedCAs, feeds their certificates into
	 * the global pool, then sets freshTCAs. A security failure is rethrown with the first non-null
	 * message found within five levels of causes below the exception itself; other failures leave
	 * an empty map. Example: a BCSecurityException whose cause has a null message and whose
	 * cause's cause says "bad MAC" is reported with "bad MAC".
	 */
	private synchronized void prepareTCAs() {
		Map m = null;
		BCTrace tracer = TracerFactory.dft();
		if ( (tracer != null) ) tracer.info("Keystore: preparing to load TCAs ...");
		try { m = loadAllTCAs(); }
		catch (Exception e) {
			Throwable cause = e.getCause();
			
			if (e instanceof BCSecurityException || cause instanceof BCSecurityException) {
				String msg = null;
				int i = 5;
				for (; cause != null && i > 0; cause = cause.getCause(), i--) {
					msg = cause.getMessage();
					
					if (msg != null) {
						break;
					}
				}
				
				msg = (msg == null) ? "unknown error" : msg;
				throw new BCSecurityException("Security violation during initializing trusted credentials: " + msg);
			}

			m = new HashMap();
		}
		finally { mTrustedCAs = m; } 

		List v = new ArrayList();
		for ( Iterator it = mTrustedCAs.values().iterator(); it.hasNext(); ) {
			v.add(((OmCertificate)it.next()).getCertificate());
		}
		if ( !v.isEmpty() ) append2TCs( v );
		if ( (tracer != null) ) tracer.info("Keystore: loaded TCAs.");
		freshTCAs = true;
	}
	

	/**
	 * Reloads the trusted CAs into a new pool after another server changed the keystore.
	 */
	public synchronized void resyncTCAs() {
		// A fresh empty pool replaces the old one before the stored CAs are appended, so CAs
		// deleted elsewhere do not linger.
		realize();
		prepareTCAs();
	}

	@Override
	public synchronized boolean isFreshTCAs() {
		return isFreshTCAs(false);
	}


	/**
	 * Returns the flag and, when clear is set, resets it, so the next caller sees false until the
	 * next load.
	 */
	@Override
	public synchronized boolean isFreshTCAs(boolean clear) {
		boolean ret = freshTCAs;
		if ( clear ) freshTCAs = false;
		return ret;
	}

	/**
	 * Converts the X509 list and initialises the global pool with it; conversion failures are only
	 * printed.
	 */
	protected static synchronized void append2TCs( List x509s ) {
		try {
			if ( !MiscUtil.isEmptyList( x509s ) ) {
				X509Certificate[] c = (X509Certificate[]) x509s.toArray( new X509Certificate[x509s.size()] );
				sTCs.init( CertUtils.convertCertificateList( c ) );
			}
		} catch (AXSecurityException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Accepts a single self-signed certificate as a complete chain;
	 * longer chains are verified by CertChainVerifier.
	 */
	private static void verifyCertChain( PrintStream ps, Cert[] chain, OCSPProvider ocsp, boolean outOfValidityOK ) throws AXSecurityException {
		// A single-element chain skips the verifier: it must be self-signed, valid now unless
		// out-of-validity is allowed, and verify against its own key, with optional OCSP. A
		// failure keeps its original message or falls back to a generic one.
		if( (chain != null) && chain.length == 1 ) {
			if ( !chain[0].getIssuerDN().equals( chain[0].getSubjectDN() ) )
					throw new AXSecurityException("CA or intermediate certificate with DN=" + chain[0].getIssuerDN() + " not found"); 
			try {
				if ( !outOfValidityOK ) chain[0].getCertificate().checkValidity();
				chain[0].getCertificate().verify( chain[0].getCertificate().getPublicKey() );
				if( ocsp != null ) ocsp.doOCSPValidation(null, chain);
			}
			catch( Exception e ) { 
				String msg = e.getMessage();
				msg = (msg == null) ? "Error in single element, self-signed chain" : msg;
				throw new AXSecurityException( msg, e );
			}
		}
		else {
			// Longer chains, and a null chain, go to CertChainVerifier.
			CertChainVerifier.verify( ps, chain, ocsp, outOfValidityOK );
		}
	}
	
	/**
	 * Optional owner for newly created credentials, used in place of the server anchor; addCC
	 * resets it to null after use.
	 */
	private OmStoreItem mCustomAnchor = null;
	
	
	
	public void setCustomAnchor( OmStoreItem item ) { mCustomAnchor = item;	}
	public OmStoreItem getCustomAnchor() { return mCustomAnchor; }




	/**
	 * Creates a new empty global trusted pool, replacing any previous one; must run before
	 * onCreate appends the stored CAs.
	 */
	public static synchronized void realize() {
		TracerFactory.dft().info("Enabling Keystore services...");
		try { sTCs = TrustedCertsFactory.createTrustedCerts();	}
		catch ( AXSecurityException e ) { throw new BCSecurityException(e); }
		TracerFactory.dft().info("Keystore inited.");
	}
	
	
	
	/**
	 * Drops the global pool; afterwards getValidPaths throws and getTrustedCAs returns null.
	 */
	public static synchronized void unrealize() {
		TracerFactory.dft().info("Disabling Keystore services...");
		sTCs = null;
	}


	
	/**
	 * Prompts on standard output and blocks on one line from standard input. The line's UTF-8
	 * bytes undo the stored master-secret hint, and the result must show "##" at offsets 0, 12 and
	 * 24. A mismatching result, or any earlier error, aborts startup with BCSecurityException.
	 */
	private void readms() {
		System.out.println("\r\nProvide the Master Secret to unlock the protected data: ");
		InputStreamReader isr = new InputStreamReader(System.in);
		BufferedReader line = new BufferedReader(isr);
		String uh = null;
		byte[] msin = null;
		try {
			msin = line.readLine().getBytes("UTF-8");
			String h = getRepository().getSystemStore().getServerInfo().getBcProperties().getMasterSecretHint();
			uh = MiscUtil.undoSecret( h, msin );
		}
		catch ( Exception e ) { }

		String msg = "Invalid Master Secret, aborting startup.";
		try {
			// A result too short for these substrings throws and is mapped to the same abort
			// message.
			if ( ( uh == null ) || !uh.substring( 0, 2 ).equals("##") || !uh.substring( 12, 14 ).equals("##") || !uh.substring( 24, 26 ).equals("##") ) throw new BCSecurityException( msg );
		}
		catch ( Exception e ) {
			throw new BCSecurityException( msg );
		}

		ms = msin;	// everything cleared, assign
	}
	
	
	
	/**
	 * Hands the master flag and this helper to the static setup of OmStoreItem.
	 */
	private void setupStoreItems() {
		OmStoreItem.setMaster( master, this );
	}
	
	
	public byte[] ms() {
		return ms;
	}
	
	
	@Override
	public boolean isIgnoreValidity() {
		return ignoreValidity;
	}



	@Override
	public void setIgnoreValidity(boolean ignoreValidity) {
		this.ignoreValidity = ignoreValidity;
	}

	/**
	 * Creates the EBICS key factory once from the class name and loader, defaulting to this
	 * class's loader; later calls return the first instance, whatever class they name.
	 */
	public static IBcEbicsKeyFactory createEbicsKeyFactory(String clazz, ClassLoader ld) {
		if (ld == null) ld = OmKSHelper.class.getClassLoader();

		if (mEbicsKeyFactory == null) {
			mEbicsKeyFactory = (IBcEbicsKeyFactory) MiscUtil.createInstance(clazz, ld);
		}

		return mEbicsKeyFactory;
	}

	private static IBcEbicsKeyFactory mEbicsKeyFactory;

	/**
	 * Instance tracer for import errors and warnings.
	 */
	private BCTrace mTrace = TracerFactory.getTracer();
	
	/**
	 * Whether certificate validity checks are skipped. If not set (the default)
	 * all certificates have to be valid.
	 */
	private boolean ignoreValidity = false;

}
