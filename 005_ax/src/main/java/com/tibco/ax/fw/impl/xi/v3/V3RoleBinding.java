/*
 * Handles one RoleBinding element: the constructor adds a binding for the given role to the
 * current enabled protocol and keeps it in mRB, each start element inside may set that binding's
 * description, and the RoleBinding close tag returns parsing to the parent handler.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IRoleBinding;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class V3RoleBinding extends V3HandlerBase {
	protected IRoleBinding mRB;

	public V3RoleBinding(IRole r, XmlHandlerBase backToHandler) {
		super(backToHandler);
		mRB = getProtocol().addRoleBinding(r);
	}

	protected void startXmle(String ln, Map atts) {
		get(atts, "credentialName");
		getName(atts);
		ISigningInfo si = null;
		IEncryptionInfo ei = null;
		IEncryptionInfo di = null;

		getHost();
		getProfile();

		// This runs for every start element inside the binding, so the description comes from the
		// latest element whose attributes carry one.
		String desc = get(atts, "description");
		if (desc != null)
			mRB.setDescription(desc);

		if ("SigningInfo".equals(ln) || "EncryptionInfo".equals(ln)) {
		}

		if (ei != null)
			mRB.setEncrypter(ei);
		if (di != null)
			mRB.setDecrypter(di);
		if (si != null)
			mRB.setVerifier(si);
	}
	protected void endXmle(String ln) {
		// Closing tags of nested elements are ignored, so only the binding's own end tag hands
		// control back.
		if ("RoleBinding".equals(ln))
			resetDocumentHandler();
	}
}
