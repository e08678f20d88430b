package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IInboxTransport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

/**
 * The inbox transport (the web portal).
 * 
 * @see IInboxTransport
 */
public class OmInboxTransport extends OmChannelInfo implements IInboxTransport
{
    /**
     * The grammar type.
     */
    public static final String CID = BCTransportType.INBOX.toString();

    /**
     * The constructor.
     */
    public OmInboxTransport()
    {
        // Uses CID as the grammar type; derived classes pass their own type through the protected
        // constructors.
        this(CID);
    }

    /**
     * A variant of the constructor for derived classes.
     * 
     * @param cid
     *            The subtype
     */
    protected OmInboxTransport(String cid)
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
    public OmInboxTransport(OmStoreItem item, String alias)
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
    protected OmInboxTransport(OmStoreItem item, String alias, String cid)
    {
        super(item, alias, cid);
    }

    /**
     * Get transport flavor.
     * 
     * @return INBOX
     */
    public BCTransportType getFlavor()
    {
        return BCTransportType.INBOX;
    }

    /**
     * Check routability.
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
     * @return The collection of names - empty
     */
    public IRADescriptor[] getRoutingAttributeNames()
    {
        // The inbox transport has no routing attributes, but the empty array still goes through
        // buildDescriptors.
        String[] a= {};
        return  buildDescriptors(BCTransportType.INBOX, a);
    }

    /**
     * Get the subject line for importing messages through this channel from
     * the web portal using plain HTTP.
     * 
     * @return The subject line
     */
    public String getSubject()
    {
        // The subject is kept under the "SmtpSubject" key, and export uses the same name for its
        // attribute.
        return asString("SmtpSubject");
    }

    /**
     * Set the subject line for importing messages through this channel from
     * the web portal using plain HTTP.
     * 
     * @param subj
     *            The subject
     */
    public void setSubject(String subj)
    {
        setProperty("SmtpSubject", subj);
    }

    /**
     * Get gateway visibility.
     * 
     * @return This value
     */
    public String getGatewayVisibility()
    {
        // Stored and returned as a free string; nothing here checks its value.
        return asString("GatewayPayloadVisibility");
    }

    /**
     * Set gateway visibility.
     * 
     * @param type
     *            This value
     */
    public void setGatewayVisibility(String type)
    {
        setProperty("GatewayPayloadVisibility", type);
    }

    /**
     * Export implementation.
     * 
     * @return The exported root element
     */
    public Element exp(Element element, XDesc descr) throws B2BException
    {
        Element rootElem = getExportRoot(element, "InboxTransport");

        // Both attributes are written exactly as they are stored.
        rootElem.setAttribute("SmtpSubject", getSubject());
        rootElem.setAttribute("GatewayPayloadVisibility", getGatewayVisibility());

        // defaultExport runs after the inbox-specific attributes are set.
        defaultExport(rootElem, descr);
        // Only the append depends on the parent; the root is returned either way.
        if(null!=element)
            element.appendChild(rootElem);
        return rootElem;
    }
 

}
