package com.tibco.ax.fw.webengine.monitor.impl;

import com.tibco.ax.fw.webengine.monitor.IRequestNotifier;
import com.tibco.ax.fw.webengine.monitor.IRequestProgress;
import com.tibco.ax.fw.webengine.monitor.MonitoredWebStream;
import com.tibco.ax.fw.webengine.monitor.StreamStats;

import java.io.IOException;

/**
 * This class provides the functionality of getting the RequestStats and set
 * monitor a monitor implementation of IRequestMonitor.
 * 
 * 
 */
public class RequestProgressImpl implements IRequestProgress {

    /** unique key per stream */
    private String                  streamId;

    /** custom application Id */
    private String                  appId;

    /** set a wrapper which monitors the amount of data flowing about a stream */
    private MonitoredWebStream      mws;

    /** progress notifier per stream */
    private volatile IRequestNotifier     notifier;

    /** future place for a custom context */
    private Object                  customObject;

    /**
     * Class constructor
     * 
     * @param id
     *            the streamId
     * @param mws
     *            the MonitoredStream to wrap the JAXBC stream in order to
     *            monitor the amount of data
     */
    public RequestProgressImpl(String id, MonitoredWebStream mws) {
        this.streamId = id;
        this.mws = mws;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.tibco.ax.fw.webengine.monitor.IRequestProgress#getStats()
     */
    public StreamStats getStats() {
        return mws.getStats();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.tibco.ax.fw.webengine.monitor.IRequestProgress#setNotifier(com.tibco
     * .ax.fw.webengine.monitor.IRequestNotifier)
     */
    public void setNotifier(IRequestNotifier notifier) {
        if (this.notifier != null) {
            //something else set a notifier quickly !
            return;
        }
        this.notifier = notifier;
    }

    /**
     * return the notifier set for this stream
     * @return the notifier, or null if none was set
     */
    public IRequestNotifier getNotifier() {
        return this.notifier;
    }

    /*
     * (non-Javadoc)
     * @see com.tibco.ax.fw.webengine.monitor.IRequestProgress#getStreamId()
     */
    public String getStreamId() {
        return this.streamId;
    }
    
    /*
     * (non-Javadoc)
     * @see com.tibco.ax.fw.webengine.monitor.IRequestProgress#getAppId()
     */
    public String getAppId() {
        return this.appId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.tibco.ax.fw.webengine.monitor.IRequestProgress#setExtraParam(java
     * .lang.Object)
     */
    public void setExtraParam(Object obj) {
        this.customObject = obj;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.tibco.ax.fw.webengine.monitor.IRequestProgress#getExtraParam()
     */
    public Object getExtraParam() {
        return this.customObject;
    }

	/*
	 * (non-Javadoc)
	 * @see com.tibco.ax.fw.webengine.monitor.IRequestProgress#closeMonitoredStream()
	 */
	public void closeMonitoredStream() throws IOException {
		closeMonitoredStream(false);
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.tibco.ax.fw.webengine.monitor.IRequestProgress#closeMonitoredStream(boolean)
	 */
	public void closeMonitoredStream(boolean hardReset) throws IOException {
		if (mws!=null) {
			if (hardReset) {
				mws.hardClose();
			}
			else {
				mws.close();
			}
		}
		
	}

    /**
     * set the appId - the appID is the application unique name assigned by the
     * system configuration
     * 
     * @param id
     *            the appId
     */
    public void setAppId(String id) {
        this.appId = id;
    }

}
