/*
 * Configuration object for an AS3 transport over FTP: it keeps all FTP settings from
 * OmFtpTransport and changes only the class id and reported flavor. Its protected constructors let
 * OmAS3FtpsTransport reuse it under its own id.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IAS3FtpTransport;

public class OmAS3FtpTransport extends OmFtpTransport
	implements IAS3FtpTransport {

	public static final String CID =
		BCTransportType.AS3_FTP.toString();

	public OmAS3FtpTransport() {
		this(CID);
	}

	public OmAS3FtpTransport(OmStoreItem storeItem, String alias) {
		this(storeItem, alias, CID);
	}

	protected OmAS3FtpTransport(String cid) {
		super(cid);
	}

	protected OmAS3FtpTransport(
		OmStoreItem storeItem,
		String alias,
		String cid) {
		super(storeItem, alias, cid);
	}

	public BCTransportType getFlavor() {
		return BCTransportType.AS3_FTP;
	}

}
