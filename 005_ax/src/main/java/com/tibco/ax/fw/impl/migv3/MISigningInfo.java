package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

/**
 * This class parses the plug-in signing information.
 * 
 */
public class MISigningInfo extends MISaxBase {
	/**
	 * Create the signing info parser.
	 * 
	 * @param backToHandler
	 *            The handler to return to when parsing is done
	 */
	public MISigningInfo(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}

	/**
	 * This method grabs all the attributes and values for the signingInfo
	 * parameters.
	 */
	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		String v = (String) atts.get("value");
		if ("string".equals(ln)) {
			// The credential name also becomes the display name of the inbound signer on the
			// current agreement's cXML binding, viewed for pp(). With no agreement or no such
			// binding, only m_cred is set.
			if ("credentialName".equals(id)) {
				m_cred = v;
				IProtocolBinding pb = null;
				if (ba() != null) {
					// Assume cXML
					pb = ba().getBindingByName("cXML");

				}
				if (pb != null) {
					ISigningInfo signer = pb.getView(pp()).getInboundDocExchange().getSigner();
					signer.setDisplayName(v);
				}

			} else if ("msgDigestAlgo".equals(id)) {
				m_algo = v;
			}
		}
	}

	/**
	 * This method ends the process of digesting the XML and resets the handler.
	 */
	protected void endXmle(String ln, String data) {
		reset_assoc(ln);
	}

	/** return the credential being used. */
	public String cred() {
		return m_cred;
	}

	public String algo() {
		return m_algo;
	}

	/**
	 * SHA1 unless the XML gives msgDigestAlgo.
	 */
	private String m_algo = BCSigningAlgo.SHA1.toString();
	private String m_cred;
}
