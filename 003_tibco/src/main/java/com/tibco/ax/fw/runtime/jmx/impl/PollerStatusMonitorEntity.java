package com.tibco.ax.fw.runtime.jmx.impl;

import com.tibco.ax.fw.runtime.poller.Poller;

/**
 * Mutable monitoring record for one poller: its identity and instance, timing values, and the two
 * hang flags. The hung threshold defaults to 60 * 3 * 1000 = 180000 ms, three minutes. No
 * constructor sets it, so only setlHungThreshold changes it.
 */
public class PollerStatusMonitorEntity {

	/** Poller identity */
	private String sPollerId;

	/** Poller name */
	private String sPollerName;

	/** Poller class path */
	private String sPollerClassPath;

	/** Poller instance */
	private Poller poller;

	/** the time when the poller last complete its poll cycle */
	private long lLastCompleteTime;
	/** the time when the poller last destroy those hanging threads */
	private long lLastDestroyTime;

	/** Poller execution interval */
	private long lPollerInterval;

	/** the threshold to determine when to assume the poller is potentially hung */
	private long lPotentiallyHungThreshold;

	/** the threshold to determine when to assume the poller is hung */
	private long lHungThreshold = 60 * 3 * 1000;

	/** A flag to indicate that the poller is potentially hung */
	private boolean bPotentiallyHung;

	/** A flag to indicate that the poller IS hung */
	private boolean bHung;

	/**
	 * Short form. The last complete time, last destroy time and potentially-hung threshold all
	 * start at 0.
	 */
	public PollerStatusMonitorEntity(String sPollerId, String sPollerName,
			String sPollerClassPath, Poller poller, long lPollerInterval) {
		this(sPollerId, sPollerName, sPollerClassPath, poller, 0L, 0L,
				lPollerInterval, 0L);
	}

	/**
	 * Values are stored as given, without range checks. Both hang flags start false.
	 */
	public PollerStatusMonitorEntity(String sPollerId, String sPollerName,
			String sPollerClassPath, Poller poller, long lLastCompleteTime,
			long lLastDestroyTime, long lPollerInterval,
			long lPotentiallyHungThreshold) {

		this.sPollerId = sPollerId;
		this.sPollerName = sPollerName;
		this.sPollerClassPath = sPollerClassPath;

		this.poller = poller;

		this.lLastCompleteTime = lLastCompleteTime;
		this.lLastDestroyTime = lLastDestroyTime;
		this.lPollerInterval = lPollerInterval;
		
		this.lPotentiallyHungThreshold = lPotentiallyHungThreshold;

	}

	public String getsPollerId() {
		return sPollerId;
	}

	public void setsPollerId(String sPollerId) {
		this.sPollerId = sPollerId;
	}

	public String getsPollerName() {
		return sPollerName;
	}

	public void setsPollerName(String sPollerName) {
		this.sPollerName = sPollerName;
	}

	public String getsPollerClassPath() {
		return sPollerClassPath;
	}

	public void setsPollerClassPath(String sPollerClassPath) {
		this.sPollerClassPath = sPollerClassPath;
	}

	public Poller getPoller() {
		return poller;
	}

	public void setPoller(Poller poller) {
		this.poller = poller;
	}

	public long getlLastCompleteTime() {
		return lLastCompleteTime;
	}

	public void setlLastCompleteTime(long lLastCompleteTime) {
		this.lLastCompleteTime = lLastCompleteTime;
	}

	public long getlPollerInterval() {
		return lPollerInterval;
	}

	public void setlPollerInterval(long lPollerInterval) {
		this.lPollerInterval = lPollerInterval;
	}

	public long getlPotentiallyHungThreshold() {
		return lPotentiallyHungThreshold;
	}

	public void setlPotentiallyHungThreshold(long lPotentiallyHungThreshold) {
		this.lPotentiallyHungThreshold = lPotentiallyHungThreshold;
	}

	public long getlHungThreshold() {
		return lHungThreshold;
	}

	public void setlHungThreshold(long lHungThreshold) {
		this.lHungThreshold = lHungThreshold;
	}

	public boolean isbPotentiallyHung() {
		return bPotentiallyHung;
	}

	public void setbPotentiallyHung(boolean bPotentiallyHung) {
		this.bPotentiallyHung = bPotentiallyHung;
	}

	public boolean isbHung() {
		return bHung;
	}

	public void setbHung(boolean bHung) {
		this.bHung = bHung;
	}

	public long getlLastDestroyTime() {
		return lLastDestroyTime;
	}

	public void setlLastDestroyTime(long lLastDestroyTime) {
		this.lLastDestroyTime = lLastDestroyTime;
	}

}
