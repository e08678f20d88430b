/*
 * Links a role to an enabled protocol, its parent item, and holds references to signing,
 * verifying, encrypting and decrypting settings. Each reference is stored through seti and read
 * through geti under a short ref name from the constants near the end of the class. The getters
 * cast the result back to its interface type. Export writes only a "RoleBinding" element carrying
 * the binding's name.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IRoleBinding;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public class OmRoleBinding extends OmStoreItem implements IRoleBinding {

	public static final String	MONIKER			= "RoleBinding";
	public static final String	SIGNEROID		= "signerOid";
	public static final String	ENCRYPTEROID	= "encrypterOid";
	public static final String	VERIFIEROID		= "verifierOid";
	public static final String	DECRYPTEROID	= "decrypterOid";
	public static final String	ROLEOID			= "roleOid";

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	/**
	 * Variant from OmStoreItem
	 */
	@Override
	protected String getMoniker() {
		return MONIKER;
	}

	/**
	 * Constructor
	 */
	public OmRoleBinding() {
		super(getGlobalMoniker());
	}

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param role
	 */
	public OmRoleBinding(OmStoreItem parent, OmRole role) {
		// The binding takes the role's name as its alias, then stores the role itself as a
		// reference, so the role must not be null.
		super(parent, getGlobalMoniker(), role.getName());
		setRole(role);
	}

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param alias
	 */
	public OmRoleBinding(OmStoreItem parent, String alias) {
		// This constructor sets no role reference, so getRole relies on a later setRole call.
		super(parent, getGlobalMoniker(), alias);
	}

	/**
	 * Get the enabled protocol
	 * 
	 * @return IEnabledProtocol
	 */
	@Override
	public IEnabledProtocol getProtocol() {
		return (IEnabledProtocol) getParent();
	}

	public void setRole(OmRole role) {
		this.seti(R_RO, role);
	}

	@Override
	public IRole getRole() {
		return (IRole) geti(R_RO);
	}

	@Override
	public ISigningInfo getSigner() {
		return (ISigningInfo) this.geti(R_SI);
	}

	@Override
	public ISigningInfo getVerifier() {
		return (ISigningInfo) this.geti(R_VI);
	}

	@Override
	public IEncryptionInfo getEncrypter() {
		return (IEncryptionInfo) this.geti(R_EI);
	}

	@Override
	public IEncryptionInfo getDecrypter() {
		return (IEncryptionInfo) this.geti(R_DI);
	}

	@Override
	public void setSigner(ISigningInfo signer) {
		this.seti(R_SI, signer);

	}

	@Override
	public void setVerifier(ISigningInfo verifier) {
		this.seti(R_VI, verifier);

	}

	@Override
	public void setDecrypter(IEncryptionInfo decrypter) {
		this.seti(R_DI, decrypter);

	}

	@Override
	public void setEncrypter(IEncryptionInfo encrypter) {
		this.seti(R_EI, encrypter);

	}

	/**
	 * Refs names
	 */
	private static final String	R_RO	= "role";
	/**
	 * Signer and verifier share the ISigningInfo type, and encrypter and decrypter share
	 * IEncryptionInfo. Only these distinct ref names keep the four settings apart.
	 */
	private static final String	R_SI	= "sier";
	private static final String	R_EI	= "ecer";
	private static final String	R_VI	= "veer";
	private static final String	R_DI	= "dcer";

	@Override
	public Element exp(Element element, XDesc descr) throws B2BException {
		// Only the name is exported here; the role and security references are not written.
		final Element rootElem = getExportRoot(element, "RoleBinding");
		rootElem.setAttribute("_id", this.getName());
		if (element != null) {
			element.appendChild(rootElem);
		}
		return rootElem;
	}
}
