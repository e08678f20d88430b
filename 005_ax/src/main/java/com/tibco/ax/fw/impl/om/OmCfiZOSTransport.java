/*
 * Transport configuration variant of OmCfiTransport that adds stored attributes for data set
 * allocation and format. Each getter reads one named attribute; the numeric ones use asInt and the
 * rest return strings. It has its own class id and flavor, cannot be routed for public use, and
 * holds no certificate identities.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.ICfiZOSTransport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

public class OmCfiZOSTransport extends OmCfiTransport 
    implements ICfiZOSTransport {
    private static final long serialVersionUID = -3634532440963080122L;
    public static final String CID = BCTransportType.CFIZOS.toString();

    public OmCfiZOSTransport() {
        // Delegates to the protected constructor so that subclasses can pass their own class id.
        this(CID);
    }

    public OmCfiZOSTransport(OmStoreItem p, String alias) {
        this(p, alias, CID);
    }

    protected OmCfiZOSTransport(String cid) {
        super(cid);
    }
    
    protected OmCfiZOSTransport(OmStoreItem p, String alias, String cid) {
        super(p, alias, cid);
    }
    
    @Override
    public BCTransportType getFlavor() {
        return BCTransportType.CFIZOS;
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
	public String getAllocType() {
		// Allocation type, unit, volume and class values are returned as the raw stored strings.
		return asString("AllocType");
	}

	@Override
	public int getAllocPrimary() {
		// The primary and secondary allocation, LRECL and block size are read with asInt, so they
		// are returned as ints rather than strings.
		return asInt("AllocPrimary");
	}

	@Override
	public int getAllocSecondary() {
		return asInt("AllocSecondary");
	}

	@Override
	public String getRECFM() {
		// RECFM is returned as stored, with no check of its value.
		return asString("RECFM");
	}

	@Override
	public int getLRECL() {
		return asInt("LRECL");
	}
	
	@Override
	public int getBlockSize() {
		return asInt("BlockSize");
	}
	@Override
	public String getUnit() {
		return asString("Unit");
	}

	@Override
	public String getVolume() {
		return asString("Volume");
	}

	@Override
	public String getStorageClass() {
		return asString("StorageClass");
	}
	
	@Override
	public String getDataClass() {
		return asString("DataClass");
	}

	@Override
	public String getMGTClass() {
		return asString("MgtClass");
	}

}
