package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * The advice one side of a transfer gives the other: the offset to resume from and a text.
 */
public class PeerAdvisory {
	private long offset;
	private String advisory;
	private IRecoveryInfo info;

	public PeerAdvisory(long offset, String advisory) {
		this(offset, advisory, null);
	}

	/**
	 * @param offset The position to resume from
	 * @param advisory The advisory text
	 * @param info The recovery info the advice was taken from, or null
	 */
	public PeerAdvisory(long offset, String advisory, IRecoveryInfo info) {
		this.offset = offset;
		this.advisory = advisory;
		this.info = info;
	}

	public long getOffset() {
		return offset;
	}

	public String getAdvisory() {
		return advisory;
	}

	public IRecoveryInfo getInfo() {
		return info;
	}
}
