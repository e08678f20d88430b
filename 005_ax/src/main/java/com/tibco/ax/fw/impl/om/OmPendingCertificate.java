/*
 * Holds a certificate signing request in progress and drives it toward a usable private key
 * credential. The CSR is cached in mCSR, serialized into the item's content on every store, and
 * read back lazily by getPendingCertificate or on load. generateCertRequest creates the request,
 * and addCaResponse and addCaCertificate feed it CA responses and certificates. Both first
 * snapshot the CSR so that a failure can restore it. Once the CSR reaches COMPLETE,
 * moveToHostCertificate turns it into a .p12 private key credential and locks this item for
 * delete. setms and clrms rotate the CSR's protecting password to a fresh random one.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.IPendingCertificate;
import com.tibco.ax.fw.crypto.CSR;
import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.DN;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class OmPendingCertificate extends OmKeyStoreItem implements IPendingCertificate
{
	public static final String CID = "RCRED"; //$NON-NLS-1$
	/**
	 * Cached request: null until it is generated, set, or deserialized from the content.
	 */
	protected CSR mCSR = null;
	/**
	 * Serialized snapshot taken by setupRollback; it is transient, so it never travels when this
	 * object itself is serialized.
	 */
	protected transient ByteArrayOutputStream backup;

	public OmPendingCertificate(OmStoreItem parent, String alias)
	{
		super(parent, alias, CID);
	}
	public OmPendingCertificate()
	{
		super(CID);
	}
	public CSR getPendingCertificate()
	{
		// Returns the cached request if present. Otherwise it decompresses the content through
		// CompressionUtil, deserializes the CSR, and also deserializes the DN from getDNBytes into
		// mDN.
		if (mCSR != null)
			return mCSR;
		byte[] content = getContent();
		InputStream bais;
		ObjectInputStream ois;
		if (content == null)
			return null;
		try
		{
			bais = CompressionUtil.getBytesAsStream(content);
			ois = new ObjectInputStream(bais);
			mCSR = (CSR) ois.readObject();
			ByteArrayInputStream dnReadStrm = new ByteArrayInputStream(getDNBytes());
			ObjectInputStream dnObjReadStrm = new ObjectInputStream(dnReadStrm);
			mDN = (DN) dnObjReadStrm.readObject();
			return mCSR;
		}
		catch (BCRuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new BCSecurityException("PendingCertificate: Error reading certificate", e);
		}
	}
	public void setCSR(CSR csr)
	{
		mCSR = csr;
	}
	@Override
	public void onCreate()
	{
		//called only on creation - not on load
		//or save for that matter
	}
	@Override
	public void onLoad()
	{
		super.onLoad();
		InputStream bis;
		ObjectInputStream ois;
		byte[] cont = getContent();
		// An item with no content loads without touching the cached request.
		if (cont == null)
			return;
		try
		{
			bis = new ByteArrayInputStream(cont);
			ois = new ObjectInputStream(bis);
			CSR csr = (CSR) ois.readObject();
			setCSR(csr);
		}
		catch (Exception e)
		{
			throw new BCSecurityException(e);
		}
	}
	public void generateCertRequest(int length)
	{
		Hashtable params;
		String password;

		params = new Hashtable(5);
		params.put("Key Size", String.valueOf(length)); //$NON-NLS-1$
		params.put("Cert Alg", "RSA"); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("DN", getDN()); //$NON-NLS-1$
		// If no password is stored, a new oid becomes the password, so the request is never
		// generated with an empty one.
		if (StringUtils.isEmpty(password = getPasswordAsString()))
		{
			password = MiscUtil.newOid();
			setPassword(password);
		}
		try
		{
			mCSR = new CSR();
			// The key size, the algorithm "RSA" and the DN go to generateCSR in the parameter
			// table; the chosen key length is then recorded and the item persisted.
			mCSR.generateCSR(getPasswordAsString().toCharArray(), params);
			setKeyLength(length);
			// store ignores its argument and serializes the current request, which is why null is
			// passed here.
			store(null);
		}
		catch (Exception e)
		{
			throw new BCSecurityException(e);
		}
	}
	public void moveToHostCertificate()
	{
		SOStore store;
		OmKSHelper ksHelper;
		ByteArrayOutputStream bos;

		store = SODataSource.dft().getConnection(m_ss);
		ksHelper = (OmKSHelper) store.getProperty("ksHelper");
		bos = new ByteArrayOutputStream();
		try
		{
			// Writes the request's output protected by the item's password in both password slots.
			// The bytes are then re-read through the store's ksHelper as a private key credential
			// under the same name.
			getPendingCertificate().outputFiles(getPasswordAsString().toCharArray(), bos, getPasswordAsString().toCharArray(), null);
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			OmPrivateKeyCredential pkc = (OmPrivateKeyCredential) ksHelper.addPrivateKeyCredential(getName(), bis, getPasswordAsString());
			String name = getName();
			// Example: "Host" becomes "Host.p12", while "host.P12" is kept as it is, because the
			// suffix check is case-insensitive.
			name = name.toLowerCase().endsWith(".p12") ? name : name + ".p12"; //$NON-NLS-1$ //$NON-NLS-2$
			pkc.setUrl(name);
			// The pending item is locked for delete once its key has been handed to the new
			// credential.
			getItemStore().lockForDelete(this);
		}
		catch (Exception e)
		{
			if (e instanceof BCSecurityException)
				throw (BCSecurityException) e;
			throw new BCSecurityException(e);
		}
	}
	public String[] getCompletedCAChain()
	{
		String[] retval;

		try
		{
			// Both chain lookups answer null when no request exists, and wrap any CSR failure as a
			// BCSecurityException.
			retval = mCSR == null ? null : mCSR.getCurrentChainNames();
		}
		catch (Exception e)
		{
			throw new BCSecurityException(e);
		}
		return retval;
	}
	public String getNextNeededCA()
	{
		String retval;

		try
		{
			retval = mCSR == null ? null : mCSR.findMissing();
		}
		catch (Exception e)
		{
			throw new BCSecurityException(e);
		}
		return retval;
	}
	public int getCSRState()
	{
		// -1 signals that no request is held; any other value comes from the CSR's own state.
		return mCSR == null ? -1 : mCSR.getState();
	}
	public void addCaResponse(byte[] response)
	{
		String password = getPasswordAsString();
		InputStream responseStream = CompressionUtil.getBytesAsStream(response);
		String neededCA = null;
		try
		{
			setupRollback();
			// Certificates in the response must pass a validity check against the current time
			// before the CSR sees them.
			OmKSHelper.checkValidity(CertUtils.streamToCerts(responseStream), new Date());
			responseStream = CompressionUtil.getBytesAsStream(response);//the first stream has been read by streamToCerts
			// The result names the CA still needed; a null or empty value means nothing is
			// missing, and the method returns early.
			neededCA = mCSR == null ? null : mCSR.addCAResponse(password.toCharArray(), responseStream);
		}
		catch (Exception e)
		{
			rollback();
			throw new BCSecurityException(e);
		}
		if (StringUtils.isEmpty(neededCA))
		{
			return;
		}
		try
		{
			setupRollback();
			// The needed CA is matched by exact subject DN string against the trusted-certificate
			// cache. The first match is added and the loop stops; with no match, the request is
			// stored unchanged.
			Cert[] trustedCerts = OmKSHelper.getTrustedCertsCache().getCertificateList();
			for (int i = 0; i < trustedCerts.length; i++)
			{
				if ( null != trustedCerts[i] &&  null != trustedCerts[i].getSubjectDN()) 
				{
					String certDN = trustedCerts[i].getSubjectDN().getName();
					if (!StringUtils.isEmpty(certDN))
					{
						if (neededCA.equals(certDN))
						{
							//we have found the certificate. Now parse and add. 
							mCSR.addCertificate(CompressionUtil.getBytesAsStream(trustedCerts[i].getEncoded()));
							break;	
						}
					}
				}
			}
			store(null);
			// Reaching COMPLETE converts the request into a host private key credential straight
			// away.
			if (getPendingCertificate().getState() == CSR.COMPLETE)
				moveToHostCertificate();
		}
		catch (Exception e)
		{
			// On failure, the snapshot from the second setupRollback is restored and stored, then
			// the error is rethrown as a BCSecurityException.
			rollback();
			if (e instanceof BCSecurityException)
				throw (BCSecurityException) e;
			throw new BCSecurityException(e);
		}
	}
	public void addCaCertificate(byte[] cert)
	{
		try
		{
			setupRollback();
			// With no cached request, the certificate is neither validity-checked nor added.
			if (mCSR != null)
			{
				OmKSHelper.checkValidity(CertUtils.streamToCerts(CompressionUtil.getBytesAsStream(cert)), new Date());
				mCSR.addCertificate(CompressionUtil.getBytesAsStream(cert));
				store(null);
			}
			if (getPendingCertificate().getState() == CSR.COMPLETE)
				moveToHostCertificate();
		}
		catch (Exception e)
		{
			rollback();
			if (e instanceof BCSecurityException)
				throw (BCSecurityException) e;
			throw new BCSecurityException(e);
		}
	}
	@Override
	public void store(byte[] content)
	{
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos;
		byte[] cont;

		try
		{
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			// Serializes getPendingCertificate() rather than the content argument, so callers pass
			// null.
			oos.writeObject(getPendingCertificate());
			oos.close();
			cont = baos.toByteArray();
			super.store(cont);
		}
		catch (Exception e)
		{
			// Any serialization or storage error is rethrown as an unchecked BCRuntimeException.
			throw new BCRuntimeException(e);
		}
	}
	private void setupRollback() throws IOException
	{
		ObjectOutputStream oos;

		// Each call replaces the previous snapshot, so rollback restores the state from the most
		// recent setupRollback.
		backup = new ByteArrayOutputStream();
		oos = new ObjectOutputStream(backup);
		oos.writeObject(getPendingCertificate());
		oos.flush();
		oos.close();
	}
	private void rollback()
	{
		ObjectInputStream oos;
		CSR backup;

		try
		{
			// There is nothing to restore if no snapshot was taken; errors during restore are
			// swallowed, so the caller's original exception is the one thrown.
			if (this.backup == null)
				return;
			oos = new ObjectInputStream(new ByteArrayInputStream(this.backup.toByteArray()));
			backup = (CSR) oos.readObject();
			setCSR(backup);
			store(null);
			backup = null;
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void setms(byte[] key) throws AXSecurityException
	{
		//create a random password on the fly
		char[] chars = getRndChars(20);
		String password = new String(chars);
		// The old and new passwords go to the CSR's updatems, and the CSR is stored before the
		// item's password changes; the new password is then saved through MiscUtil.doSecret under
		// the key.
		mCSR.updatems(getPasswordAsString(), password);
		store(null);
		setPasswordAsIs(MiscUtil.doSecret(password, key));
	}
	@Override
	protected void clrms() throws AXSecurityException
	{
		//create a random password on the fly
		char[] chars = getRndChars(20);
		String password = new String(chars);
		// Same rotation as setms, except that the new password is kept as encoded clear text
		// instead of being secured with a key.
		mCSR.updatems(getPasswordAsString(), password);
		store(null);
		setPasswordAsIs(MiscUtil.encodeClearText(password));
	}
}
