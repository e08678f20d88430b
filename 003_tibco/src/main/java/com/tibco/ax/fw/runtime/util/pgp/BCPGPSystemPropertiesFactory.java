/*
 * Lazily creates one BCPGPSystemProperties instance in the shared sDft field and hands it out,
 * initialising the parent factory as well.
 */
package com.tibco.ax.fw.runtime.util.pgp;

import com.tibco.ax.fw.pgp.cfg.PGPProperties;
import com.tibco.ax.fw.pgp.cfg.PGPSystemPropertiesFactory;

/**
 * @description <b>BCPGPSystemPropertiesFactory</b> provides a default factory
 *              for <code> {@link com.tibco.ax.fw.pgp.cfg.PGPProperties}
 *              </code>.
 * 
 */
public class BCPGPSystemPropertiesFactory extends PGPSystemPropertiesFactory {

	public static PGPProperties dft() {
		// The unlocked check skips synchronisation once set; init checks again under the lock, so
		// concurrent init callers create only one instance.
		if (sDft == null) {
			init();
		}
		return sDft;
	}

	public synchronized static void init() {
		if (sDft == null) {
			sDft = new BCPGPSystemProperties();
		}
		// Runs on every init call, even when sDft already existed.
		PGPSystemPropertiesFactory.init();
	}
}
