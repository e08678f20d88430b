/*
 * Models an FTPSD transport with no settings of its own: it is routable exactly when the caller's
 * default says so, exposes no routing attributes, and exports as a bare FtpsdTransport element
 * filled only by defaultExport.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFtpsdTransport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public class OmFtpsdTransport extends OmChannelInfo implements IFtpsdTransport {

	public static final String CID = BCTransportType.FTPSD.toString();

	public OmFtpsdTransport() {
		this(CID);
	}

	protected OmFtpsdTransport(String cid) {
		super(cid);
	}

	public OmFtpsdTransport(OmStoreItem parent, String alias) {
		this(parent, alias, CID);
	}

	protected OmFtpsdTransport(OmStoreItem parent, String alias, String cid) {
		super(parent, alias, cid);
	}

	@Override
	public BCTransportType getFlavor() {
		return BCTransportType.FTPSD;
	}

	@Override
	public boolean isRoutable(boolean routableByDefault) {
		return routableByDefault;
	}

	@Override
	public IRADescriptor[] getRoutingAttributeNames() {
		// An empty name list, so buildDescriptors receives no FTPSD-specific routing attributes.
		String[] names = new String[]{};
		return buildDescriptors(BCTransportType.FTPSD, names);
	}

	@Override
	public Element exp(Element parent, XDesc caller) throws B2BException {
		Element me = getExportRoot(parent, "FtpsdTransport");
		
		defaultExport(me, caller);
		
		// With a null parent the element is only returned, not attached.
		if (parent != null) {
			parent.appendChild(me);
		}
		return me;
	}

}
