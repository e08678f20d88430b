/*
 * Pairs a transport type with a routing attribute name. It prints as "type:name" and is ordered by
 * name.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IRADescriptor;

public class OmRADescriptor implements IRADescriptor {

	private BCTransportType	mType;
	private String			mName;

	/**
	 * Constructor for OmRADes
	 */
	public OmRADescriptor(BCTransportType type, String name) {
		super();
		mType = type;
		mName = name;
	}

	@Override
	public BCTransportType getTransport() {
		return mType;
	}

	@Override
	public String getName() {
		return mName;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object other) {
		if (other instanceof OmRADescriptor) {
			// Ordering uses the name alone, so two descriptors with equal names but different
			// transports compare as equal.
			return mName.compareTo(((OmRADescriptor) other).getName());
		} else {
			return this.compareTo(other);
		}
	}

	@Override
	public String toString() {
		return mType.toString() + ":" + mName;
	}

}
