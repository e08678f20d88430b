/*
 * A transport configuration variant of OmCfiTransport with its own class id and flavor. It
 * inherits every stored-attribute getter from the parent. It carries no certificate identities and
 * adds no members of its own.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.ICfiI5Transport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

public class OmCfiI5Transport extends OmCfiTransport 
    implements ICfiI5Transport {
    private static final long serialVersionUID = 1535713372323463291L;
    /**
     * The class id is the enum constant's string form, so it matches what getFlavor returns.
     */
    public static final String CID = BCTransportType.CFII5.toString();

    public OmCfiI5Transport() {
        super(CID);
    }

    public OmCfiI5Transport(OmStoreItem p, String alias) {
        super(p, alias, CID);
    }

    protected OmCfiI5Transport(String cid) {
        super(cid);
    }
    
    protected OmCfiI5Transport(OmStoreItem p, String alias, String cid) {
        super(p, alias, cid);
    }


    @Override
    public BCTransportType getFlavor() {
        return BCTransportType.CFII5;
    }

    @Override
    public boolean isRoutable(boolean forPublic) {
        // Routable only for non-public use: false when forPublic is true, true otherwise.
        return !forPublic;
    }

    @Override
    public IRADescriptor[] getRoutingAttributeNames() {
        // Declares no routing attributes; callers get an empty array, not null.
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
		return null;
	}

	@Override
	public void setAuthenticationIdentity(IPrivateKeyCredential cred) {
	}
}
