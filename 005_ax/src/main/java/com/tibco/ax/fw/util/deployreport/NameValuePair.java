package com.tibco.ax.fw.util.deployreport;

/**
 * One named setting of the deployment report, such as a package name or a service port.
 */
public class NameValuePair {

	protected String name;
	protected String value;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
