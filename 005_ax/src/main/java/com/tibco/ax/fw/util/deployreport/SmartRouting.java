/*
 * Holds the name, transport, rule and enabled flag of one routing entry as strings, each set
 * separately through its setter.
 */
package com.tibco.ax.fw.util.deployreport;

/**
 * One public smart routing entry of the deployment report, by its id.
 */
public class SmartRouting {

	/**
	 * name has a setter but no getter here, and the protected field is readable by subclasses and
	 * by classes in this package.
	 */
	protected String name;
	protected String transport;
	protected String rule;
	/**
	 * enabled is kept as text and is never parsed into a boolean.
	 */
	protected String enabled;

	public void setName(String value) {
		this.name = value;
	}

	public String getTransport() {
		return transport;
	}

	public void setTransport(String value) {
		this.transport = value;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String value) {
		this.rule = value;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String value) {
		this.enabled = value;
	}

}
