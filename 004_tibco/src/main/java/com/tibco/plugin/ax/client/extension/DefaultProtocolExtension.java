package com.tibco.plugin.ax.client.extension;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.util.B2BRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A concrete class implementing the {@link ProtocolExtension} interface. The
 * class is responsible for hooking up other protocol grammar extensions.
 */
public class DefaultProtocolExtension implements ProtocolExtension {

	/**
	 * protocol grammar of protocol
	 */
	protected IProtocolGrammar mProtocolGrammar;

	/**
	 * Config Mgr reference
	 */
	protected IRepository mConfigManager;

	/**
	 * Instance to extract attributes from a typical protocol grammar
	 */
	protected ProtocolInfoExtension mProtocolInfoExtension;

	/**
	 * Instance to extract operation attributes from a typical protocol grammar
	 */
	protected OperationInfoExtension mOperationInfoExtension;

	/**
	 * Instance to extract private process. It is only needed for private
	 * processes.
	 */
	protected PrivateProcessInfo mPrivateProcessInfo;

	/******************************
	 * Inherit Public Methods
	 ******************************/

	/**
	 * Sets the protocol grammar.
	 * 
	 * @param pg protocol grammar defined in repository
	 */
	public void setProtocolGrammar(IProtocolGrammar pg) {
		mProtocolGrammar = pg;
	}

	/**
	 * Gets the protocol grammar.
	 * 
	 * @return IProtocolGrammar protocol grammar defined in repository
	 */
	public IProtocolGrammar getProtocolGrammar() {
		return mProtocolGrammar;
	}

	/**
	 * Gets the Config Manager.
	 * 
	 * @return IRepository
	 */
	public IRepository getConfigManager() {
		return mConfigManager;
	}
	
	/**
	 * Sets the Config Manager. The classes that implement this interface can
	 * uniquivocally cast cm.
	 * 
	 * @param cm
	 *            the config manager
	 */
	public void setConfigManager(IRepository cm) {
		// cm is already typed IRepository, so this test fails only for null. A null repository is
		// therefore rejected.
		if (!(cm instanceof IRepository)) {
			throw new B2BRuntimeException(
					"ConfigManager must be of type BCConfig");
		}
		mConfigManager = cm;
	}

	/**
	 * Returns the resend subject. The default implementation returns an
	 * empty string.
	 * 
	 * @param aeName protocol name
	 * @param processMessageIDs message ids
	 * @return subject
	 */
	public String getResendSubject(String aeName,
			Hashtable processMessageIDs) {
		// Returns an empty string, not null, whatever the arguments.
		return "";
	}

	/**
	 * Built on first call and then reused. It captures the grammar and repository set at that
	 * moment, so both setters must run before the first call.
	 */
	public ProtocolInfoExtension getProtocolInfoExtension() {
		if (mProtocolInfoExtension != null) {
			return mProtocolInfoExtension;
		}
		mProtocolInfoExtension = new DefaultProtocolInfoExtension(
				mConfigManager, mProtocolGrammar);
		return mProtocolInfoExtension;
	}

	/**
	 * Same lazy caching as above. Later grammar changes are not seen by the cached instance.
	 */
	public OperationInfoExtension getOperationInfoExtension() {
		if (mOperationInfoExtension != null) {
			return mOperationInfoExtension;
		}
		mOperationInfoExtension = new DefaultOperationInfoExtension(
				mConfigManager, mProtocolGrammar);
		return mOperationInfoExtension;
	}

	/**
	 * Same lazy caching. The constructor dereferences the grammar, so it must be set first.
	 */
	public PrivateProcessInfo getPrivateProcessInfo() {
		if (mPrivateProcessInfo != null) {
			return mPrivateProcessInfo;
		}
		mPrivateProcessInfo = new DefaultPrivateProcessInfo(
				mConfigManager, mProtocolGrammar);
		return mPrivateProcessInfo;
	}

	/**
	 * Returns the bytes of a schema for AE application fields, taken from the
	 * protocol grammar or else from a class path resource.
	 * 
	 * @return schema bytes, or null if none is found
	 */
	public byte[] getAeSchemaBytes() {
		byte[] schema = null;

		// Bytes from the grammar take precedence over any class path resource.
		schema = getProtocolGrammar().getAeSchemaBytes();
		if (schema != null) {
			return schema;
		}

		try {
			String resource = getAeSchemaResourcePath();
			// With no resource path for this protocol the result stays null.
			if (resource == null || resource.length() <= 0) {
				return schema;
			}
			InputStream is = getClass().getClassLoader().getResourceAsStream(
					resource);
			if (is == null) {
				return schema;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
			byte[] bytes = new byte[4096];
			int cnt = 0;
			try {
				// Reads at most 4000 bytes per call into the 4096-byte buffer until the stream is
				// exhausted.
				while ((cnt = is.read(bytes, 0, 4000)) > 0) {
					baos.write(bytes, 0, cnt);
				}
				// schema is assigned only after the full copy. Any error during reading therefore
				// leaves it null rather than partial.
				schema = baos.toByteArray();
			} finally {
				is.close();
			}
		} catch (Throwable e) {
		}
		return schema;
	}

	protected String getAeSchemaResourcePath() {
		// at the moment, only support for only builtin protocols
		String protName = getProtocolGrammar().getName();
		// Only the EZComm protocol name maps to a bundled resource. Every other name yields null.
		if ("EZComm".equals(protName)) {
			return "com/tibco/ax/fw/runtime/temporary/resources/EZComm-aeschema.xsd";
		} else {
			return null;
		}
	}
}
