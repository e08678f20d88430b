/*
 * Transport configuration variant of OmCfiTransport that adds one stored attribute, the Windows
 * domain name. It has its own class id and flavor, cannot be routed for public use, and holds no
 * certificate identities.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.ICfiWinTransport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

public class OmCfiWinTransport extends OmCfiTransport 
    implements ICfiWinTransport {
    private static final long serialVersionUID = -7379284309133797865L;
    public static final String CID = BCTransportType.CFIWIN.toString();

    public OmCfiWinTransport() {
        // Delegates to the protected constructor so that subclasses can pass their own class id.
        this(CID);
    }

    public OmCfiWinTransport(OmStoreItem p, String alias) {
        this(p, alias, CID);
    }

    protected OmCfiWinTransport(String cid) {
        super(cid);
    }
    
    protected OmCfiWinTransport(OmStoreItem p, String alias, String cid) {
        super(p, alias, cid);
    }

    @Override
    public BCTransportType getFlavor() {
        return BCTransportType.CFIWIN;
    }

    @Override
    public boolean isRoutable(boolean forPublic) {
        // Routable only when forPublic is false.
        return !forPublic;
    }

    @Override
    public IRADescriptor[] getRoutingAttributeNames() {
        return new IRADescriptor[0];
    }

	@Override
	public ICertificateCredential getRemoteServerIdentity() {
		//nothing
		return null;
	}

	@Override
	public void setRemoteServerIdentity(ICertificateCredential cred) {
	}

	@Override
	public IPrivateKeyCredential getAuthenticationIdentity() {
		//nothing
		return null;
	}

	@Override
	public void setAuthenticationIdentity(IPrivateKeyCredential cred) {
	}

	@Override
	public String getNTDomainName() {
		// Returns the stored domain string exactly as saved.
		return asString("WindowsDomain");
	}
}
