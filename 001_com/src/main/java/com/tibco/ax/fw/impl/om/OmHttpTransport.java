/*
 * Holds an HTTP transport's settings as named properties of a channel item, each getter and setter
 * pair reading and writing one property key through asString, asBool or asInt and setProperty. exp
 * writes those properties as attributes of an HttpTransport element, using the same names as the
 * property keys, then passes the element to defaultExport. The PGP sign, encrypt and compress
 * flags are ordinary properties. The inbound PGP processing requirement and policy are fixed
 * values whose setters store nothing.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IPgpEnabledTransport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.uac.BCUserCategory;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.MiscUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
  * Class Representing HTTPTransport Object which is part of
  * Config subsystem.
  */
public class OmHttpTransport extends OmChannelInfo implements IHttpTransport, IPgpEnabledTransport {

	/**
	 * Channel identifier, the string form of BCTransportType.HTTP; the public constructors pass it
	 * up, while the protected ones let a subclass supply a different identifier.
	 */
	public static final String CID = BCTransportType.HTTP.toString();

	public OmHttpTransport() {
		this(CID);
	}

	protected OmHttpTransport(String cid) {
		super(cid);
	}

	public OmHttpTransport(OmStoreItem parent, String alias) {
		this(parent, alias, CID);
	}

	protected OmHttpTransport(OmStoreItem parent, String alias, String cid) {
		super(parent, alias, cid);
	}

	public BCTransportType getFlavor() {
		return BCTransportType.HTTP;
	}

	/**
	 * Returns forPublic unchanged: routable for public routing only.
	 */
	public boolean isRoutable(boolean forPublic) {
		return forPublic ? true : false;
	}

	/**
	 * Routing attribute names offered for public HTTP routing, passed with the HTTP transport type
	 * to buildDescriptors.
	 */
	public IRADescriptor[] getRoutingAttributeNames() {

		String names[] = { 	"public.routing.http.msg.size",
							"public.routing.http.msg.islarge",
							"public.routing.http.header.host",
							"public.routing.http.version",
							"public.routing.http.issecure",
							"public.routing.http.isclientauth",
							"public.routing.http.requestUri",
							"public.routing.http.query"
						   };

		return buildDescriptors(BCTransportType.HTTP, names);
	}

	public String getHost() {
		final String host = asString("host");
		// A missing or empty host reads as "localhost", so exp writes "localhost" even when no
		// host was ever set.
		return StringUtils.isEmpty(host) ? "localhost" : host;
	}

	public void setHost(String host) {
		setProperty("host", host);
	}

	public String getPort() {
		return asString("port");
	}

	public void setPort(String port) {
		setProperty("port", port);
	}

	public String getUsername() {
		return asString("username");
	}

	public void setUsername(String user) {
		setProperty("username", user);
	}

	public String getPassword() {
		return asString("password");
	}

	public void setPassword(String pwd) {
		// Any exception from storing the password is rethrown wrapped in BCSecurityException.
		try {
			setProperty("password", pwd);
		} catch (Exception e) {
			throw new BCSecurityException(e);
		}
	}

	public boolean getUserHttpBasicAuthentication() {
		return asBool("useHTTPBasicAuthentication");
	}

	public void setUserHttpBasicAuthentication(boolean b) {
		setProperty("useHTTPBasicAuthentication", Boolean.toString(b));
	}

	public String getRealm() {
		return asString("realm");
	}

	public void setRealm(String realm) {
		setProperty("realm", realm);
	}

	/**
	 * Only the display name is stored; reading looks the user up again in the repository's UAC
	 * store, always asking for the EXTERNAL category whatever the category of the user that was
	 * set.
	 */
	public IUser getTrustedUser() {
		final String displayName = asString("authuser");
		return getItemStore().getRepository().getUACStore().getUser(
				displayName, BCUserCategory.EXTERNAL);
	}

	public void setTrustedUser(IUser user) {
		// Passing null stores a null property value.
		setProperty("authuser", user == null ? null : user.getDisplayName());
	}

	/**
	 * Numeric settings are stored as Integer objects and read back through asInt.
	 */
	public void setSocketTimeout(int secs) {
		setProperty("socketTimeout", new Integer(secs));
	}

	public int getSocketTimeout() {
		return asInt("socketTimeout");
	}

	public void setRetryCount(int tries) {
		setProperty("retryCount", new Integer(tries));
	}

	public int getRetryCount() {
		return asInt("retryCount");
	}

	public void setRetryInterval(int secs) {
		setProperty("retryInterval", new Integer(secs));
	}

	public int getRetryInterval() {
		return asInt("retryInterval");
	}

	public boolean getPgpSign() {
		return asBool("pgpSign");
	}

	public void setPgpSign(boolean b) {
		setProperty("pgpSign", Boolean.toString(b));
	}

	public boolean getPgpEnc() {
		return asBool("pgpEncrypt");
	}

	public void setPgpEnc(boolean b) {
		setProperty("pgpEncrypt", Boolean.toString(b));
	}

	public boolean getPgpCompress() {
		return asBool("pgpCompress");
	}

	public void setPgpCompress(boolean b) {
		setProperty("pgpCompress", Boolean.toString(b));
	}


	public String getPgpCompressionAlgo() {
 		return asString("pgpCompressAlgo");
 
 	}

	public void setPgpCompressionAlgo(String c) {
                 setProperty("pgpCompressAlgo", c);
	 }

 	public boolean getPgpAsciiArmor() {
 		return asBool("pgpAsciiArmour");
	 }

 	public void setPgpAsciiArmor(boolean b) {
 		setProperty("pgpAsciiArmour", Boolean.toString(b));
 	}

 	public boolean getGisbNaesb() {
 		return asBool("gisbNaesbPackage");
 	}

 	public void setGisbNaesb(boolean b) {
 		setProperty("gisbNaesbPackage", Boolean.toString(b));
 	}

 	public String getCaqhPackageType() {
 		return asString("CAQHPackageType");
 	}

 	public void setCaqhPackageType(String val) {
 		setProperty("CAQHPackageType", val);
 	}

 	public boolean getCaqhPackage() {
 		return asBool("caqhPackage");
 	}

 	public void setCaqhPackage(boolean val) {
 		setProperty("caqhPackage",Boolean.toString(val));
 	}

 	public String getGisbVersion() {
 		return asString("gisbNaesbVersion");
 	}

 	public void setGisbVersion(String val) {
 		setProperty("gisbNaesbVersion", val);
 	}

 	public boolean getGisbReceiptSign() {
 		return asBool("gisbReceiptSignature");
 	}

 	public void setGisbReceiptSign(boolean b) {
 		setProperty("gisbReceiptSignature", Boolean.toString(b));
 	}
	
	/**
	 * Always true, and setRequirePgpProcessing ignores its argument, so this cannot be switched
	 * off.
	 */
	public boolean isRequirePgpProcessing() {
		return true;
	}

	@Override
	public void setRequirePgpProcessing(boolean requirePgpProcessing) {
	}

	@Override
	public String getPgpInboundPolicy() {
		// Always "None", and setPgpInboundPolicy ignores its argument.
		return "None";
	}

	public boolean isHTTP10Compatible() {
		return asBool("HTTP10Compatible");
	}

	public void setHTTP10Compatible(boolean compatible) {
		setProperty("HTTP10Compatible", Boolean.toString(compatible));
	}

	@Override
	public void setPgpInboundPolicy(String policy) {
	}

	public Element exp(Element element, XDesc descr) throws B2BException
	{ 
		Element rootElem = getExportRoot(element, "HttpTransport");

		rootElem.setAttribute("host", getHost());
		rootElem.setAttribute("port", getPort());

		rootElem.setAttribute("username", getUsername());
		// The password is passed through MiscUtil.encodeClearText before export instead of being
		// written as stored.
		rootElem.setAttribute("password", MiscUtil.encodeClearText(getPassword()));
		rootElem.setAttribute("useHTTPBasicAuthentication", (getUserHttpBasicAuthentication() ? "true":"false"));
		rootElem.setAttribute("realm", getRealm());
		// authuser is written only when the stored display name resolves to a user, so an
		// unresolved name is left out of the export.
		final IUser u = getTrustedUser();
		if(u!=null)
		{
			rootElem.setAttribute("authuser", u.getDisplayName());
		}

		// Integer settings are written as decimal text.
		rootElem.setAttribute("retryCount", Long.toString(getRetryCount()));
		rootElem.setAttribute("retryInterval", Long.toString(getRetryInterval()));
		rootElem.setAttribute("socketTimeout", Long.toString(getSocketTimeout()));

		rootElem.setAttribute("pgpSign", getPgpSign() ? "true":"false");
		rootElem.setAttribute("pgpEncrypt", getPgpEnc() ? "true":"false");
		rootElem.setAttribute("pgpCompress", getPgpCompress() ? "true":"false");
		// pgpCompressAlgo, gisbNaesbVersion and CAQHPackageType must be non-null when exp runs,
		// since toString is called on each.
		rootElem.setAttribute("pgpCompressAlgo", getPgpCompressionAlgo().toString());
		rootElem.setAttribute("pgpAsciiArmour", getPgpAsciiArmor() ? "true":"false");
		rootElem.setAttribute("gisbNaesbPackage", getGisbNaesb() ? "true":"false");
		rootElem.setAttribute("gisbNaesbVersion", getGisbVersion().toString());
		rootElem.setAttribute("gisbReceiptSignature", getGisbReceiptSign() ? "true":"false");
		rootElem.setAttribute("caqhPackage", getCaqhPackage() ? "true":"false");
		rootElem.setAttribute("CAQHPackageType", getCaqhPackageType().toString());
		rootElem.setAttribute("HTTP10Compatible", isHTTP10Compatible()?"true":"false");
		rootElem.setAttribute("inboundMessageNeedHTTPBasicAuthentication", isInboundMessageNeedHTTPBasicAuthentication()?"true":"false");
		// defaultExport runs on the same element after all transport-specific attributes are set.
		this.defaultExport(rootElem, descr);

		// The element is attached only when a parent is given, and is returned either way.
		if(element != null){ element.appendChild(rootElem); }
		return rootElem;
	}

	/**
	 * Stored as "true" or "false" text under the same name exp writes as an attribute.
	 */
	public void setInboundMessageNeedHTTPBasicAuthentication(boolean b){
		setProperty("inboundMessageNeedHTTPBasicAuthentication", Boolean.toString(b));
	}

	public boolean isInboundMessageNeedHTTPBasicAuthentication(){
		return asBool("inboundMessageNeedHTTPBasicAuthentication");
	}

}
