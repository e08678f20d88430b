/*
 * Transport configuration variant of OmCfiTransport that adds one stored attribute, the file
 * permission string. It has its own class id and flavor, cannot be routed for public use, and
 * holds no certificate identities.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.ICfiUnixTransport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

public class OmCfiUnixTransport extends OmCfiTransport 
    implements ICfiUnixTransport {
    private static final long serialVersionUID = 7332871667951646191L;
    public static final String CID = BCTransportType.CFIUNIX.toString();

    public OmCfiUnixTransport() {
        // Delegates to the protected constructor so that subclasses can pass their own class id.
        this(CID);
    }
    
    public OmCfiUnixTransport(OmStoreItem p, String alias) {
        this(p, alias, CID);
    }

    protected OmCfiUnixTransport(String cid) {
        super(cid);
    }
    
    protected OmCfiUnixTransport(OmStoreItem p, String alias, String cid) {
        super(p, alias, cid);
    }

    @Override
    public BCTransportType getFlavor() {
        return BCTransportType.CFIUNIX;
    }

    @Override
    public boolean isRoutable(boolean forPublic) {
        // Same routing rule as the parent: non-public only.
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
	public String getPermissions() {
		// Permissions are returned as stored, with no parsing or range check.
		return asString("UnixFilePermissions");
	}

}
