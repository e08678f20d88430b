package com.tibco.ax.fw.util.smartmigration;

/**
 * Signals a meta delta encountered at the given configuration path.
 * 
 */
public class MetaDeltaException extends SmartMigrationException {
	
	/**
	 * Configuration path the delta was found at, exactly as the thrower gave it.
	 */
	private String path;
	
	MetaDeltaException(String path, String msg) {
		super(msg);
		this.path = path;
	}

	public String getPath() {
		return path;
	}

}
