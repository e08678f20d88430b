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
 * The HTTP(s) transport.
 * 
 * @see IHttpTransport
 */
public class OmHttpTransport extends OmChannelInfo implements IHttpTransport, IPgpEnabledTransport
{
    /**
     * The grammar type.
     */
    public static final String CID = BCTransportType.HTTP.toString();

    /**
     * The constructor.
     */
    public OmHttpTransport()
    {
        // Uses CID as the grammar type; subclasses pass their own type through the protected
        // constructors.
        this(CID);
    }

    /**
     * A variant of the constructor for derived classes.
     * 
     * @param cid
     *            The subtype
     */
    protected OmHttpTransport(String cid)
    {
        super(cid);
    }

    /**
     * Create an instance wrapping an existing {@link OmStoreItem}.
     * 
     * @param item
     *            The item to wrap
     * @param alias
     *            The property alias we should (de)normalize with
     */
    public OmHttpTransport(OmStoreItem item, String alias)
    {
        this(item, alias, CID);
    }

    /**
     * A variant of the constructor for derived classes.
     * 
     * @param item
     *            The item to wrap
     * @param alias
     *            The property alias we should (de)normalize with
     * @param cid
     *            The subtype
     */
    protected OmHttpTransport(OmStoreItem item, String alias, String cid)
    {
        super(item, alias, cid);
    }

    /**
     * Get transport flavor.
     * 
     * @return HTTP
     */
    public BCTransportType getFlavor()
    {
        return BCTransportType.HTTP;
    }

    /**
     * Check routability - is it given permissions to access resources
     * from a physical origin within the domain DMZ or publicly.
     * 
     * @param pub
     *            True if public
     * @return The given flag
     */
    public boolean isRoutable(boolean pub)
    {
        // Returns the argument unchanged: routable for the public case, not otherwise.
        return (pub);
    }

    /**
     * Get the routing attribute collection names reflecting the used
     * transport.
     * 
     * @return The collection of names
     */
    public IRADescriptor[] getRoutingAttributeNames()
    {
        // These names go to buildDescriptors in this order, all under the public.routing.http
        // prefix.
        String[] a = {
            "public.routing.http.msg.size",
            "public.routing.http.msg.islarge",
            "public.routing.http.header.host",
            "public.routing.http.version",
            "public.routing.http.issecure",
            "public.routing.http.isclientauth",
            "public.routing.http.requestUri",
            "public.routing.http.query"};

        return buildDescriptors(BCTransportType.HTTP, a);
    }

    /**
     * Get host name.
     * 
     * @return The {@link String}, or "localhost" if not set
     */
    public String getHost()
    {
        String host = asString("host");
        // A null or empty stored host reads as "localhost"; the stored value itself is not
        // changed, so export writes "localhost" too.
        return StringUtils.isEmpty(host) ? "localhost" : host;
    }

    /**
     * Set host name.
     * 
     * @param host
     *            The name
     */
    public void setHost(String host)
    {
        setProperty("host", host);
    }

    /**
     * Get TCP port.
     * 
     * @return The port
     */
    public String getPort()
    {
        // The port is kept and returned as a string; nothing here checks that it is numeric.
        return asString("port");
    }

    /**
     * Set TCP port.
     * 
     * @param port
     *            The port
     */
    public void setPort(String port)
    {
        setProperty("port", port);
    }

    /**
     * Get basic authenticator.
     * 
     * @return The authenticator, if any
     */
    public String getUsername()
    {
        return asString("username");
    }

    /**
     * Set basic authenticator.
     * 
     * @param user
     *            The user, if any
     */
    public void setUsername(String user)
    {
        setProperty("username", user);
    }

    /**
     * Get user's password.
     * 
     * @return The password, if any
     */
    public String getPassword()
    {
        return asString("password");
    }

    /**
     * Set user's password.
     * 
     * @param pwd
     *            The clear text password, if any
     */
    public void setPassword(String pwd)
    {
        // The method declares no checked exception, so any failure in storing the password is
        // rethrown wrapped in the unchecked BCSecurityException.
        try {
            setProperty("password", pwd);
        }
        catch (Exception e) {
            throw new BCSecurityException(e);
        }
    }

    /**
     * Use HTTP basic authentication?
     */
    public boolean getUserHttpBasicAuthentication()
    {
        // Flags are stored as "true"/"false" strings through Boolean.toString and read back with
        // asBool.
        return asBool("useHTTPBasicAuthentication");
    }

    /**
     * Set HTTP basic authentication.
     * 
     * @param b
     *            The flag
     */
    public void setUserHttpBasicAuthentication(boolean b)
    {
        setProperty("useHTTPBasicAuthentication", Boolean.toString(b));
    }

    /**
     * Get realm.
     * 
     * @return The realm name, if any
     */
    public String getRealm()
    {
        return asString("realm");
    }

    /**
     * Set realm.
     * 
     * @param realm
     *            The realm name, if any
     */
    public void setRealm(String realm)
    {
        setProperty("realm", realm);
    }

    /**
     * Get the trusted user.
     * 
     * @return The {@link IUser} as mentioned in the property, if any
     */
    public IUser getTrustedUser()
    {
        String dn = asString("authuser");
        // The property holds whatever setTrustedUser stored, which is the user's display name; it
        // is resolved as an EXTERNAL user.
        return getItemStore().getRepository().getUACStore().getUser(dn, BCUserCategory.EXTERNAL);
    }

    /**
     * Set the trusted user.
     * 
     * @param user
     *            The user, if any
     */
    public void setTrustedUser(IUser user)
    {
        // A null user stores null for the property.
        setProperty("authuser", user == null ? null : user.getDisplayName());
    }

    // -------------------------------------------------
    // Timeouts
    // -------------------------------------------------

    /**
     * Set socket timeout.
     * 
     * @param secs
     *            The value
     */
    public void setSocketTimeout(int secs)
    {
        // Timeouts and retry values are stored as Integer objects, unlike the flags, which are
        // stored as strings.
        setProperty("socketTimeout", new Integer(secs));
    }

    /**
     * Get socket timeout.
     * 
     * @return The value
     */
    public int getSocketTimeout()
    {
        return asInt("socketTimeout");
    }

    /**
     * Set the number of times to retry.
     * 
     * @param tries
     *            The max number
     */
    public void setRetryCount(int tries)
    {
        setProperty("retryCount", new Integer(tries));
    }

    /**
     * How many times should be retried?
     * 
     * @return The maximal number 
     */
    public int getRetryCount()
    {
        return asInt("retryCount");
    }

    /**
     * Set the interval between retries.
     * 
     * @param secs
     *            In seconds
     */
    public void setRetryInterval(int secs)
    {
        setProperty("retryInterval", new Integer(secs));
    }

    /**
     * How often number should be retried?
     * 
     * @return The interval in seconds
     */
    public int getRetryInterval()
    {
        return asInt("retryInterval");
    }

    // -------------------------------------------------
    // PGP IPgpEnabledTransport interface
    // -------------------------------------------------
    /**
     * Get PGP signature flag.
     * 
     * @return Yes or no
     */

    public boolean getPgpSign()
    {
        return asBool("pgpSign");
    }

    /**
     * Set PGP signature flag.
     * 
     * @param b
     *            Yes or no
     */
    public void setPgpSign(boolean b)
    {
        setProperty("pgpSign", Boolean.toString(b));
    }

    /**
     * Get PGP encryption flag.
     * 
     * @return Yes or no
     */
    public boolean getPgpEnc()
    {
        return asBool("pgpEncrypt");
    }

    /**
     * Set PGP encryption flag.
     * 
     * @param b
     *            Yes or no
     */
    public void setPgpEnc(boolean b)
    {
        setProperty("pgpEncrypt", Boolean.toString(b));
    }

    /**
     * Use PGP compression?
     * 
     * @return Yes or no
     */
    public boolean getPgpCompress()
    {
        return asBool("pgpCompress");
    }

    /**
     * Set PGP compression flag.
     * 
     * @param b
     *            Yes or no
     */
    public void setPgpCompress(boolean b)
    {
        setProperty("pgpCompress", Boolean.toString(b));
    }

    /**
     * Get the name of compression algorithm to use for PGP.
     * 
     * @return The name
     */
    public String getPgpCompressionAlgo()
    {
        return asString("pgpCompressAlgo");
    }

    /**
     * Set the name of compression algorithm to use for PGP.
     * 
     * @param algo
     *            The name
     */
    public void setPgpCompressionAlgo(String algo)
    {
        setProperty("pgpCompressAlgo", algo);
    }

    /**
     * Get ASCII armor flag for PGP.
     * 
     * @return True if PGP messages should be ASCII armored
     */
    public boolean getPgpAsciiArmor()
    {
        return asBool("pgpAsciiArmour");
    }

    /**
     * Set ASCII armor flag for PGP.
     * 
     * @param b
     *            The flag value
     */
    public void setPgpAsciiArmor(boolean b)
    {
        setProperty("pgpAsciiArmour", Boolean.toString(b));
    }

    public boolean getGisbNaesb()
    {
        return asBool("gisbNaesbPackage");
    }

    public void setGisbNaesb(boolean b)
    {
        setProperty("gisbNaesbPackage", Boolean.toString(b));
    }

    
    public String getCaqhPackageType()
    {
        return asString("CAQHPackageType");
    }

    public void setCaqhPackageType(String val)
    {
        setProperty("CAQHPackageType", val);
    }

    public boolean getCaqhPackage()
    {
        return asBool("caqhPackage");
    }

    public void setCaqhPackage(boolean val)
    {
        setProperty("caqhPackage", Boolean.toString(val));
    }

    
    /**
     * Get GISB/NAESB message receipt sign flag.
     * 
     * @return True if GISBmessage needs to be NAESB receipt signed
     */
    public boolean getGisbReceiptSign()
    {
        return asBool("gisbReceiptSignature");
    }

    /**
     * Set GISB/NAESB message receipt sign flag.
     * 
     * @param b
     *            target value
     */
    public void setGisbReceiptSign(boolean b)
    {
        setProperty("gisbReceiptSignature", Boolean.toString(b));
    }

    /**
     * PGP processing is always required for this transport.
     */

    public boolean isRequirePgpProcessing()
    {
        // Always true; the setter below ignores its argument, so this cannot be changed.
        return true;
    }

    public void setRequirePgpProcessing(boolean requirePgpProcessing)
    {
        // nothing todo.
    }

    public String getPgpInboundPolicy()
    {
        // Always "None"; setPgpInboundPolicy ignores its argument.
        return "None";
    }

    public void setPgpInboundPolicy(String policy)
    {
        // nothing todo.
    }

    /**
     * Export implementation.
     * 
     * @return The exported root element
     */
    
    public Element exp(Element element, XDesc descr) throws B2BException
    {
        // The element name "HttpTransport" and these attribute names form the export format; they
        // match the property keys used by the accessors.
        Element rootElem = getExportRoot(element, "HttpTransport");

        rootElem.setAttribute("host", getHost());
        rootElem.setAttribute("port", getPort());
        rootElem.setAttribute("username", getUsername());
        // The password is exported through MiscUtil.encodeClearText, not as stored.
        rootElem.setAttribute("password", MiscUtil.encodeClearText(getPassword()));
        rootElem.setAttribute("useHTTPBasicAuthentication", getUserHttpBasicAuthentication() ? "true" : "false");
        rootElem.setAttribute("realm", getRealm());

        IUser u = getTrustedUser();
        if (u != null) {
            rootElem.setAttribute("authuser", u.getDisplayName());
        }

        // The int values are widened to long only for formatting; the numbers are unchanged, e.g.
        // 3 becomes "3".
        rootElem.setAttribute("retryCount", Long.toString(getRetryCount()));
        rootElem.setAttribute("retryInterval", Long.toString(getRetryInterval()));
        rootElem.setAttribute("socketTimeout", Long.toString(getSocketTimeout()));

        rootElem.setAttribute("pgpSign", this.getPgpSign() ? "true" : "false");
        rootElem.setAttribute("pgpEncrypt", this.getPgpEnc() ? "true" : "false");
        rootElem.setAttribute("pgpCompress", this.getPgpCompress() ? "true" : "false");
        rootElem.setAttribute("pgpCompressAlgo", StringUtils.defaultString(this.getPgpCompressionAlgo()));
        rootElem.setAttribute("pgpAsciiArmour", this.getPgpAsciiArmor() ? "true" : "false");
        rootElem.setAttribute("gisbNaesbPackage", this.getGisbNaesb() ? "true" : "false");
        rootElem.setAttribute("gisbReceiptSignature", this.getGisbReceiptSign() ? "true" : "false");
        rootElem.setAttribute("caqhPackage", this.getCaqhPackage() ? "true" : "false");
        rootElem.setAttribute("CAQHPackageType", StringUtils.defaultString(this.getCaqhPackageType()));
        rootElem.setAttribute("inboundMessageNeedHTTPBasicAuthentication",
            this.isInboundMessageNeedHTTPBasicAuthentication() ? "true" : "false");
        // defaultExport runs after the transport-specific attributes are set.
        defaultExport(rootElem, descr);
        // With no parent element, the root is returned without being attached.
        if(null!=element){
            element.appendChild(rootElem);
        }
        return rootElem;
    }

    /**
     * Set whether inbound messages need HTTP basic authentication.
     * @param b
     *            Request client to send authentication info in http message.
     */
    public void setInboundMessageNeedHTTPBasicAuthentication(boolean b)
    {
        // The inbound basic-auth requirement is separate from useHTTPBasicAuthentication, which
        // has its own property.
        setProperty("inboundMessageNeedHTTPBasicAuthentication", Boolean.toString(b));
    }

    /**
     * @return Request client to send authentication info in HTTP header.
     */
    public boolean isInboundMessageNeedHTTPBasicAuthentication()
    {

        return asBool("inboundMessageNeedHTTPBasicAuthentication");

    }

}
