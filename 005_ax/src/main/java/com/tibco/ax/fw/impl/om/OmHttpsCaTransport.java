package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IHttpsCaTransport;

/**
 * The HTTPS/CA transport.
 * 
 * @see IHttpTransport
 */
public class OmHttpsCaTransport extends OmHttpsTransport implements IHttpsCaTransport
{
    /**
     * The grammar type.
     */
    public static final String CID = BCTransportType.HTTPSCA.toString();

    /**
     * The constructor.
     */
    public OmHttpsCaTransport()
    {
        // Passes HTTPSCA through OmHttpsTransport's protected constructor, so the grammar type is
        // not HTTPS.
        super(CID);
    }

    /**
     * Create an instance wrapping an existing {@link OmStoreItem}.
     * 
     * @param item
     *            The item to wrap
     * @param alias
     *            The property alias we should (de)normalize with
     */
    public OmHttpsCaTransport(OmStoreItem item, String alias)
    {
        super(item, alias, CID);
    }

    /**
     * Get transport flavor.
     * 
     * @return HTTPSCA
     */
    public BCTransportType getFlavor()
    {
        // This value makes OmHttpsTransport.exp write "HttpsCATransport" and export the host and
        // authentication identities.
        return BCTransportType.HTTPSCA;
    }

    /**
     * Get the flag indicating if 2-way SSL handshake will be enforced for
     * this connection by demanding a client side security identity
     * certificate.
     * 
     * @return True by definition
     */
    public boolean getRequiredClientAuthentication()
    {
        // Fixed at true; no stored property is consulted.
        return true;
    }
}
