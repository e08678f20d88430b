package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * How a recovery identifier is derived from a message held in memory: the default policy digests
 * its length and its first block, the thorough policy all of its bytes.
 */
public final class Policy {
	public static final Policy POLICY_DEFAULT = new Policy("default");
	public static final Policy POLICY_THOROUGH = new Policy("thorough");

	private String name;

	private Policy(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
