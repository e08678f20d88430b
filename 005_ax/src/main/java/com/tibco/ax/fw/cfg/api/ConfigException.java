/*
 * A checked exception that carries only a message, thrown by the configuration helpers when a
 * lookup or edit fails.
 */
package com.tibco.ax.fw.cfg.api;

public class ConfigException extends Exception {

	public ConfigException(String msg) {
		super(msg);
	}

}
