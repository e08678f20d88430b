package com.tibco.ax.fw.jmx.model;

/** 
 * This interface abstracts the various hard-coded string literals used throughout the JMX layer 
 * aimed at specifying prefixes, suffixes, naming references etc.
 */
public interface IMgmtConstants {
	
		/**
		 * Default JMX server registration domain
		 */
		String DEFAULT_DOMAIN = "TIBCO";
		/**
		 * Prefix for operation methods
		 */
		String METHOD_PRFX = "~";
		/**
		 * Affix for getters
		 */
		String METHOD_GETPOFX = "Get";
		/**
		 * Affix for setters
		 */
		String METHOD_SETPOFX = "Set";
		/**
		 * Name of the runtime proxied access method from generic control bean to the concrete implementation 
		 */
		String PROXIED_GETMETHOD = "getAttribute";
		/**
		 * Name of the runtime proxied set method from generic control bean to the concrete implementation 
		 */
		String PROXIED_SETMETHOD = "setAttribute";
}
