/*
 * Type-safe set of five import and export modes, each a single shared instance whose label
 * toString returns; the private constructor prevents any others.
 */
package com.tibco.ax.fw.util.cfgix;

public class IXMode {
	public static IXMode UNKNOWN = new IXMode("none");

	public static IXMode EXPORT = new IXMode("Component export");

	public static IXMode IMPORT = new IXMode("Component import");

	public static IXMode EXPORTDMZ = new IXMode("Dmz export");

	public static IXMode IMPORTDMZ = new IXMode("Dmz import");

	private String name;

	private IXMode(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
