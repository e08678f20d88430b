// Stand-in for the host's deployment descriptor of checkpoint storage (com.tibco.dd.bw.BwCheckpoint).
package com.tibco.dd.bw;

public class BwCheckpoint {

	private boolean mUseSharedResource;

	public BwCheckpoint(boolean useSharedResource) {
		mUseSharedResource = useSharedResource;
	}

	/** True when checkpoints go to a shared database resource, false for local files. */
	public boolean isUseSharedResource() {
		return mUseSharedResource;
	}
}
