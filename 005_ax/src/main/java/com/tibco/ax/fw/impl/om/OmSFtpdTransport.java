/*
 * Describes an SFTP server transport channel, identified by the SFTPD transport type. The public
 * constructors use that type's name as the component id, while the protected ones let a subclass
 * pass its own id through to OmChannelInfo. It offers no routing attributes of its own and exports
 * its settings through the shared default export.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.common.ISFtpdTransport;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public class OmSFtpdTransport extends OmChannelInfo implements ISFtpdTransport {

  public final static String  CID     = BCTransportType.SFTPD.toString();

  /**
   * Default constructor for OmSFtpdTransport
   */
  public OmSFtpdTransport() {
    this(CID);
  }

  /**
   * Constructor for OmSFtpdTransport
   */
  protected OmSFtpdTransport(String cid) {
    super(cid);
  }

  /**
   * Constructor for OmSFtpdTransport
   */
  public OmSFtpdTransport(OmStoreItem p, String alias) {
    this(p, alias, CID);
  }

  /**
   * Constructor for OmSFtpdTransport
   */
  protected OmSFtpdTransport(OmStoreItem p, String alias, String cid) {
    super(p, alias, cid);
  }

  /**
   * {@inheritDoc}
   * @see com.tibco.ax.fw.cfg.common.IChannelInfo
   */
  @Override
  public BCTransportType getFlavor() {
    return BCTransportType.SFTPD;
  }

  /**
   * 
   * {@inheritDoc}
   * @see com.tibco.ax.fw.cfg.common.IChannelInfo
   */
  @Override
  public boolean isRoutable(boolean forPublic) {
    // The channel is routable for the public side only; for the other side the answer is false.
    return forPublic;
  }

  /**
   * {@inheritDoc}
   * @see com.tibco.ax.fw.cfg.common.IChannelInfo
   */
  @Override
  public IRADescriptor[] getRoutingAttributeNames() {
	  // The empty name list means no routing attribute names are offered for this transport.
	  String[] names = new String[]{};
	  return buildDescriptors(BCTransportType.SFTPD, names);
  }

  /**
   * Exports table specific data in this object.
   * @see com.tibco.ax.fw.cfg.common.IChannelInfo
   */
@Override
public Element exp(Element element, XDesc descr) throws B2BException {
	final Element rootElem = this.getExportRoot(element, "SFtpdTransport");
	this.defaultExport(rootElem, descr);
	if (element != null) {
		element.appendChild(rootElem);
	}
	return rootElem;
}
}
