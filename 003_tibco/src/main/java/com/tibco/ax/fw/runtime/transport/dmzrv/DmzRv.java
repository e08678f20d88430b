package com.tibco.ax.fw.runtime.transport.dmzrv;

import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvRvdTransport;

/**
 * Bus link of the DMZ component to the interior MSH: one transport on the DMZ-to-MSH channel
 * and the subject the MSH listens on ("<prefix>.<installation>.<dmzmsh suffix>", with
 * ".<cluster>" appended for a cluster).
 */
public class DmzRv {

	private TibrvRvdTransport mTransport;
	private String mDmzMshSubject;

	public DmzRv(ITibrvTransport info, String dmzMshSubject) throws TibrvException {
		if (!Tibrv.isValid()) {
			Tibrv.open();
		}
		mTransport = new TibrvRvdTransport(info.getService(), info.getNetwork(), info.getDaemon());
		mDmzMshSubject = dmzMshSubject;
	}

	public TibrvRvdTransport getTransport() {
		return mTransport;
	}

	/**
	 * @param cluster cluster name, or null for the whole installation
	 */
	public String getDmzMshSubject(String cluster) {
		return (cluster == null) ? mDmzMshSubject : mDmzMshSubject + '.' + cluster;
	}

	public void destroy() {
		mTransport.destroy();
	}
}
