/*
 * Holds the metadata for one transport definition together with the flow direction it was declared
 * with. It also acts as a factory for channel configuration items of its type.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.ITransportDefMeta;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MTypeFactory;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.model.MUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmTransportDefMeta extends OmXsiTypeDef implements ITransportDefMeta {
	private BCFlowDirection mDir;
	
	public OmTransportDefMeta(XmlHandlerBase bh, Map atts, BCFlowDirection flow) {
		super(bh, atts);
		mDir = flow;
	}

	public OmTransportDefMeta() {
		super();
	}

	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITransportDefMeta#createInstance(com.tibco.ax.fw.cfg.common.IStoreItem, java.lang.String)
	 */
	public IChannelInfo createInstance(final IStoreItem p, String name) {
		MTypeFactory fac = MModel.dft();
		MUserDefined ud = fac.getTypeByName(OmChannelInfo.getGlobalMoniker());
		// Creates a generic channel instance through the default type factory, passing this
		// definition's name.
		OmChannelInfo ci = (OmChannelInfo)fac.createInstance(ud, getName());
		ci.setParent((OmStoreItem)p);
		// The anonymous alias is taken from ci.getType() before setType(this) replaces it, so the
		// alias comes from the type the factory assigned.
		if (MUtil.isAnon(name))
			name = MUtil.anonAlias(ci.getType());
		ci.setType(this);
		ci.setName(name);
		// onCreate runs after parent, type and name are set, so it can rely on them. The item is
		// then enabled.
		ci.onCreate();
		ci.setEnabled(true);
		return ci;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITransportDefMeta#getDirection()
	 */
	public BCFlowDirection getDirection() {
		// Null for an instance made with the no-argument constructor.
		return mDir;
	}
}
