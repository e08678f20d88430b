/*
 * Defines the fixed set of transport kinds as singleton instances of BCEnumeration, each also
 * carrying a public and a private routing flag. iniz must be called with a schema: it binds every
 * constant to its identifier under the TransportTypesType simple type and then assigns the routing
 * flags. fromString maps current and legacy strings back to the singletons. getListOfEnums
 * supplies the selectable names in a fixed order. The constructor is private, so no instances
 * exist beyond the declared constants.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public final class BCTransportType extends BCEnumeration {

	/*
	 * values
	 */
	public final static BCTransportType AS1_EMAIL = new BCTransportType();

	public final static BCTransportType AS2_HTTP = new BCTransportType();

	public final static BCTransportType AS2_HTTPS = new BCTransportType();

	public final static BCTransportType MFT_EXTERNAL = new BCTransportType();

	public final static BCTransportType AS3_FTP = new BCTransportType();

	public final static BCTransportType AS3_FTPS = new BCTransportType();

	public final static BCTransportType FILE = new BCTransportType();

	public final static BCTransportType FTP = new BCTransportType();

	public final static BCTransportType FTPS = new BCTransportType();

	public final static BCTransportType SSHFTP = new BCTransportType();

	public final static BCTransportType SMTP = new BCTransportType();

	public final static BCTransportType HTTP = new BCTransportType();

	public final static BCTransportType HTTPS = new BCTransportType();

	public final static BCTransportType HTTPSCA = new BCTransportType();

	public final static BCTransportType SFWS = new BCTransportType();

	public final static BCTransportType EBICS = new BCTransportType();

	public final static BCTransportType JMS = new BCTransportType();

	public final static BCTransportType TIBRV = new BCTransportType();

	public final static BCTransportType CFI = new BCTransportType();

	public final static BCTransportType CFIWIN = new BCTransportType();

	public final static BCTransportType CFIUNIX = new BCTransportType();

	public final static BCTransportType CFIZOS = new BCTransportType();

	public final static BCTransportType CFII5 = new BCTransportType();

	public final static BCTransportType INBOX = new BCTransportType();

	public final static BCTransportType FTPD = new BCTransportType();

	public final static BCTransportType FTPSD = new BCTransportType();

	public final static BCTransportType SFTPD = new BCTransportType();

	public final static BCTransportType TRUSTACT = new BCTransportType();

	private static final long serialVersionUID = -7689806514777909149L;

	/*
	 * schema simpletype
	 */
	private final static String STYPE = "TransportTypesType";

	/**
	 * @return supported transport types in string values
	 */
	public static String[] getListOfEnums() {
		// Builds a new array of 27 names on each call, in an order that differs from declaration
		// order (EBICS comes last). TRUSTACT is not among them.
		return new String[] { AS1_EMAIL.toString(), AS2_HTTP.toString(), AS2_HTTPS.toString(), MFT_EXTERNAL.toString(),
				AS3_FTP.toString(), AS3_FTPS.toString(), FILE.toString(), FTP.toString(), FTPS.toString(),
				SSHFTP.toString(), SMTP.toString(), HTTP.toString(), HTTPS.toString(), HTTPSCA.toString(),
				SFWS.toString(), JMS.toString(), TIBRV.toString(), CFI.toString(), CFIWIN.toString(), CFIUNIX.toString(),
				CFIZOS.toString(), CFII5.toString(), INBOX.toString(), FTPD.toString(), FTPSD.toString(),
				SFTPD.toString(), EBICS.toString() };
	}

	/**
	 * Returns the {@link BCEnumeration} for the supplied <code>enumValue</code>
	 * if there is one defined.
	 * 
	 * @param enumValue
	 *            string value for a particular transport
	 * @return the matching {@link BCEnumeration}, <code>null</code> if not found.
	 */
	public static BCTransportType fromString(String enumValue) {

		/*
		 * current
		 */
		if (cmp(AS1_EMAIL, enumValue))
			return AS1_EMAIL;
		else if (cmp(AS2_HTTP, enumValue))
			return AS2_HTTP;
		else if (cmp(AS2_HTTPS, enumValue))
			return AS2_HTTPS;
		else if (cmp(MFT_EXTERNAL, enumValue))
			return MFT_EXTERNAL;
		else if (cmp(AS3_FTP, enumValue))
			return AS3_FTP;
		else if (cmp(AS3_FTPS, enumValue))
			return AS3_FTPS;
		else if (cmp(FILE, enumValue))
			return FILE;
		else if (cmp(FTP, enumValue))
			return FTP;
		else if (cmp(FTPS, enumValue))
			return FTPS;
		else if (cmp(FTPD, enumValue))
			return FTPD;
		else if (cmp(FTPSD, enumValue))
			return FTPSD;
		else if (cmp(SFTPD, enumValue))
			return SFTPD;
		else if (cmp(SSHFTP, enumValue))
			return SSHFTP;
		else if (cmp(SMTP, enumValue))
			return SMTP;
		else if ("SMTP".equalsIgnoreCase(enumValue))
			return SMTP;
		/*
		 * legacy names
		 */
		else if ("FTP_GET".equalsIgnoreCase(enumValue))
			return FTP;
		else if ("FTPGET".equalsIgnoreCase(enumValue))
			return FTP;
		else if ("ATTACHMENT_NON_AS1_EMAIL".equalsIgnoreCase(enumValue))
			return SMTP;
		else if (cmp(HTTP, enumValue))
			return HTTP;
		else if (cmp(HTTPS, enumValue))
			return HTTPS;
		else if (cmp(HTTPSCA, enumValue))
			return HTTPSCA;
		else if ("HTTPS_CA".equalsIgnoreCase(enumValue))
			return HTTPSCA;
		else if (cmp(SFWS, enumValue))
			return SFWS;
		else if (cmp(EBICS, enumValue))
			return EBICS;
		else if (cmp(INBOX, enumValue))
			return INBOX;
		else if (cmp(JMS, enumValue))
			return JMS;
		else if (cmp(TIBRV, enumValue))
			return TIBRV;
		else if (cmp(CFI, enumValue))
			return CFI;
		else if (cmp(CFIWIN, enumValue))
			return CFIWIN;
		else if (cmp(CFIUNIX, enumValue))
			return CFIUNIX;
		else if (cmp(CFIZOS, enumValue))
			return CFIZOS;
		else if (cmp(CFII5, enumValue))
			return CFII5;
		else if ("TRUSTACT".equalsIgnoreCase(enumValue))
			return TRUSTACT;

		// Reached when neither a cmp check nor an alias matched, so callers must handle null. The
		// alias strings above are compared with equalsIgnoreCase: FTP_GET and FTPGET map to FTP,
		// ATTACHMENT_NON_AS1_EMAIL and SMTP to SMTP, HTTPS_CA to HTTPSCA, and TRUSTACT to
		// TRUSTACT. For example, "ftp_get" yields FTP.
		return null;
	}

	/**
	 * Binds all 28 constants, including TRUSTACT, to their schema identifiers. Until this runs,
	 * both routing flags keep their default false for every constant, so isPublicRoutable and
	 * isPrivateRoutable report false for all of them.
	 */
	public static void iniz(IConfigSchema xsd) {
		AS1_EMAIL.set(xsd, STYPE, "CID_AS1");
		AS2_HTTP.set(xsd, STYPE, "CID_AS2");
		AS2_HTTPS.set(xsd, STYPE, "CID_AS2S");
		MFT_EXTERNAL.set(xsd, STYPE, "CID_MFTE");
		AS3_FTP.set(xsd, STYPE, "CID_AS3");
		AS3_FTPS.set(xsd, STYPE, "CID_AS3S");
		FILE.set(xsd, STYPE, "CID_FILE");
		FTP.set(xsd, STYPE, "CID_FTP");
		FTPS.set(xsd, STYPE, "CID_FTPS");
		FTPD.set(xsd, STYPE, "CID_FTPD");
		FTPSD.set(xsd, STYPE, "CID_FTPSD");
		SFTPD.set(xsd, STYPE, "CID_SFTPD");
		SSHFTP.set(xsd, STYPE, "CID_SSHFTP");
		SMTP.set(xsd, STYPE, "CID_SMTP");
		HTTP.set(xsd, STYPE, "CID_HTTP");
		HTTPS.set(xsd, STYPE, "CID_HTTPS");
		HTTPSCA.set(xsd, STYPE, "CID_HTTPSCA");
		SFWS.set(xsd, STYPE, "CID_SFWS");
		EBICS.set(xsd, STYPE, "CID_EBICS");
		INBOX.set(xsd, STYPE, "CID_INBOX");
		JMS.set(xsd, STYPE, "CID_JMS");
		TIBRV.set(xsd, STYPE, "CID_TIBRV");
		TRUSTACT.set(xsd, STYPE, "CID_TRUSTACT");
		CFI.set(xsd, STYPE, "CID_CFI");
		CFIWIN.set(xsd, STYPE, "CID_CFIWIN");
		CFIUNIX.set(xsd, STYPE, "CID_CFIUNIX");
		CFIZOS.set(xsd, STYPE, "CID_CFIZOS");
		CFII5.set(xsd, STYPE, "CID_CFII5");
		// Runs after every set call so the flags are assigned in the same initialization pass.
		// Calling iniz again reassigns the same values.
		inizRoutableStatus();
	}

	/**
	 * Assigns each constant exactly one routing profile. The 18 constants from AS1_EMAIL to SFWS
	 * are public-only. JMS, TIBRV, the five CFI variants and EBICS (8 in all) are private-only.
	 * INBOX and TRUSTACT are neither. No constant is both public and private routable.
	 */
	private static void inizRoutableStatus() {
		/*
		 * publicly routable only
		 */
		AS1_EMAIL.setRoutableStatus(true, false);
		AS2_HTTP.setRoutableStatus(true, false);
		AS2_HTTPS.setRoutableStatus(true, false);
		MFT_EXTERNAL.setRoutableStatus(true, false);
		AS3_FTP.setRoutableStatus(true, false);
		AS3_FTPS.setRoutableStatus(true, false);

		FILE.setRoutableStatus(true, false);
		FTP.setRoutableStatus(true, false);
		FTPS.setRoutableStatus(true, false);
		FTPD.setRoutableStatus(true, false);
		FTPSD.setRoutableStatus(true, false);
		SFTPD.setRoutableStatus(true, false);
		SSHFTP.setRoutableStatus(true, false);
		SMTP.setRoutableStatus(true, false);
		HTTP.setRoutableStatus(true, false);
		HTTPS.setRoutableStatus(true, false);
		HTTPSCA.setRoutableStatus(true, false);
		SFWS.setRoutableStatus(true, false);
		/*
		 * public routing is not applicable
		 */
		INBOX.setRoutableStatus(false, false);
		// From here to EBICS, each transport reports isPrivateRoutable true and isPublicRoutable
		// false. INBOX, just above, reports false for both.
		JMS.setRoutableStatus(false, true);
		TIBRV.setRoutableStatus(false, true);
		CFI.setRoutableStatus(false, true);
		CFIWIN.setRoutableStatus(false, true);
		CFIUNIX.setRoutableStatus(false, true);
		CFIZOS.setRoutableStatus(false, true);
		CFII5.setRoutableStatus(false, true);
		// EBICS is placed in the private-only group, unlike the file, FTP and HTTP transports,
		// which are public-only.
		EBICS.setRoutableStatus(false, true);
		/*
		 * TrustAct is not routable
		 */
		TRUSTACT.setRoutableStatus(false, false);
	}

	/**
	 * constructor
	 */
	private BCTransportType() {
		super();
	}

	/**
	 * public routing capability
	 */
	private boolean publicRoutable;

	/**
	 * private routing capability
	 */
	private boolean privateRoutable;

	/**
	 * sets routing status
	 * 
	 * @param pub  public routable
	 * @param priv private routable
	 */
	private void setRoutableStatus(boolean pub, boolean priv) {
		// Overwrites both flags together. It is private and called only from inizRoutableStatus,
		// so the flags change only when iniz runs.
		publicRoutable = pub;
		privateRoutable = priv;
	}

	/**
	 * @return whether this transport type is capable in public routing profile
	 */
	public boolean isPublicRoutable() {
		// Stays false until iniz has run.
		return publicRoutable;
	}

	/**
	 * @return whether this transport type is capable in private routing profile
	 */
	public boolean isPrivateRoutable() {
		// Stays false until iniz has run.
		return privateRoutable;
	}
}
