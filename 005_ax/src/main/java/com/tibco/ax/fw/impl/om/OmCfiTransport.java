/*
 * Base transport configuration for this channel family. Each getter reads one named attribute from
 * the channel store with asString or asBool and does no conversion or validation of its own. The
 * subclasses reuse these getters, add their own attributes, and only change the class id and
 * flavor.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.ICfiTransport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

public class OmCfiTransport extends OmChannelInfo 
    implements ICfiTransport {
    private static final long serialVersionUID = -790248796026499764L;
    /**
     * The class id is the CFI enum constant's string form, which subclasses replace through the
     * cid constructors.
     */
    public static final String CID = BCTransportType.CFI.toString();

    public OmCfiTransport() {
        super(CID);
    }

    protected OmCfiTransport(String cid) {
        super(cid);
    }

    public OmCfiTransport(OmStoreItem p, String alias) {
        super(p, alias, CID);
    }

    protected OmCfiTransport(OmStoreItem p, String alias, String cid) {
        super(p, alias, cid);
    }
    
    @Override
    public BCTransportType getFlavor() {
        return BCTransportType.CFI;
    }

    @Override
    public boolean isRoutable(boolean forPublic) {
        // Usable for routing only when not public.
        return !forPublic;
    }

    @Override
    public IRADescriptor[] getRoutingAttributeNames() {
        // No routing attributes are exposed.
        return new IRADescriptor[0];
    }

	/**
	 * Certificate identities are not supported: both getters return null, and the setters discard
	 * their argument.
	 */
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
	public String getAuthUser() {
		// Returns the stored user object id as a string, not a resolved user.
		return asString("AuthorizedUserOID");
	}
	
	@Override
	public String getPassword() {
		return asString("Password");
	}
	
	@Override
	public String getDestFileName() {
		return asString("DestinationFileName");
	}
	
	@Override
	public String getDefaultEncryption() {
		return asString("EncryptionDefault");
	}
	
	@Override
	public boolean isCompressionAllowed() {
		// Boolean attributes are read through asBool; the remaining getters return the raw stored
		// string.
		return asBool("CompressionAllowed");
	}
	
	@Override
	public String getFileWriteMode() {
		return asString("FileWriteMode");
	}

	@Override
	public String getDataType() {
		return asString("DataType");
	}
	
	@Override
	public String getCRLFProcessing() {
		return asString("CRLF");
	}
	
	@Override
	public boolean isRemoveTrailingSpace() {
		return asBool("TrailingSpace");
	}
	
	/**
	 * Three numbered action slots, each made of a flag, a type and a data attribute; the suffix 1,
	 * 2 or 3 picks the slot.
	 */
	@Override
	public String getPPActionFlag1() {
		return asString("ActionFlag1");
	}
	
	@Override
	public String getPPActionType1() {
		return asString("ActionType1");
	}
	
	@Override
	public String getPPActionData1() {
		return asString("ActionData1");
	}

	@Override
	public String getPPActionFlag2() {
		return asString("ActionFlag2");
	}
	
	@Override
	public String getPPActionType2() {
		return asString("ActionType2");
	}
	
	@Override
	public String getPPActionData2() {
		return asString("ActionData2");
	}

	@Override
	public String getPPActionFlag3() {
		return asString("ActionFlag3");
	}
	
	@Override
	public String getPPActionType3() {
		return asString("ActionType3");
	}
	
	@Override
	public String getPPActionData3() {
		return asString("ActionData3");
	}
}
