/*
 * Parses one certificate entry belonging to a given group. For the trusted group it decodes the
 * bytes element from Base64 and adds the result to the repository keystore as a trusted CA
 * certificate under the entry id. Import failures are written to the migration report instead of
 * being thrown, and MIWriteToReport.isInternal adds console traces. Closing elements other than
 * bytes end the object through reset_object.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCCertExistsException;
import com.tibco.ax.fw.cfg.common.BCKeyItemExpiredException;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.util.BCKnownSecurityException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MICert extends MISaxBase {

	public MICert(String id, String group, XmlHandlerBase backToHandler) {
		super(backToHandler);
		this.m_grp = group;
		this.m_id = id;
	}

	protected void startXmle(String ln, Map attributes) {
		String id = (String) attributes.get(NAME);

		if (KEYLENGTH.equals(id)) {
			String value = (String) attributes.get(VALUE);
			this.m_keyLength = MiscUtil.getAsInt(value, -1);
		}
		if (BYTES.equals(ln)) {
		}
	}

	protected void endXmle(String ln, String cdata) {
		// In the pending group the first bytes element is not imported and ends the object, and
		// m_pendingCounter becomes 1. Later pending bytes go to realize, which imports nothing for
		// pending.
		if (PENDING.equals(m_grp) && BYTES.equals(ln) && m_pendingCounter==0) {
			// skip (for one time) this not valid cert
			m_pendingCounter++;
			reset_object(ln);
		}
		else if (BYTES.equals(ln))
			realize(cdata);
		else
			reset_object(ln);
	}

	private void realize(String data) {
		IKeyStore ks = repo().getKeyStore();
		ks.setAcceptUntrustedCAAlways(true);

		// Whitespace in the element text, such as line breaks, is removed before Base64 decoding.
		byte[] b = Base64.decode(StringUtils.deleteWhitespace(data));
		try {
			if (TRUSTED.equals(m_grp)) {
				MIWriteToReport.printHeading0ln("trustedCACert", m_id);
				ks.addTrustedCertificate(m_id, CompressionUtil
						.getBytesAsStream(b));
			} else if (PENDING.equals(m_grp)) {
				// pending certs are skipped
			}
		} catch (BCKeyItemExpiredException e) {
			MIWriteToReport.printError("Expired Certificate \"" + m_id
					+ "\" Caused: " + e.getMessage());
			if (MIWriteToReport.isInternal) {
				System.out.print("Certificate Error \"" + m_id + "\" Caused: "
						+ e.getMessage());
				e.printStackTrace();
			}
		} catch (BCCertExistsException e) {
			if (MIWriteToReport.isInternal) {
				System.out.print("Certificate Error \"" + m_id + "\" Caused: "
						+ e.getMessage());
				e.printStackTrace();
			}
		} catch (BCKnownSecurityException e2) {
			String msg = e2.getMessage();
			// indexOf(...) > 0 needs the phrase after the first character, so a message that
			// begins with it is labelled a generic certificate error.
			if (msg != null && msg.indexOf("no longer valid beyond") > 0) {
				msg = "Expired Certificate \"" + m_id + "\" Caused: " + msg;
			} else {
				msg = "Certificate Error \"" + m_id + "\" Caused: " + msg;
			}
			MIWriteToReport.printError(msg);
			if (MIWriteToReport.isInternal) {
				System.out.print("\n********" + msg);
				e2.printStackTrace();
			}
		} catch (BCSecurityException e2) {
			String msg = e2.getMessage();
			if (msg != null && msg.indexOf("no longer valid beyond") > 0) {
				msg = "Expired Certificate \"" + m_id + "\" Caused: " + msg;
			} else {
				msg = "Certificate Error \"" + m_id + "\" Caused: " + msg;
			}
			MIWriteToReport.printError(msg);
			if (MIWriteToReport.isInternal) {
				System.out.print("\n********" + msg);
				e2.printStackTrace();
			}
		}

	}

	private String m_grp;
	private int m_keyLength = -1;
	private String m_id;
	private int m_pendingCounter = 0;// skip the 1st pending cert

}
