package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.ediint.util.EDIINTProperties;
import com.tibco.ax.fw.ediint.util.EDIINTSystemPropertiesFactory;

/**
 * Factory for system properties.
 */
public class BCEDIINTSystemPropertiesFactory
  extends EDIINTSystemPropertiesFactory
{

  /**
   * Get system properties accessor.
   *
   * @return        BC AS system accessor.
   */
  public static EDIINTProperties dft() {
    // The unsynchronized check is only a fast path; init rechecks under the lock.
    if (sDft == null) {
      init();
    }
    return sDft;
  }

  /**
   * Create default system properties.
   */
  public synchronized static void init() {
    if (sDft == null) {
      sDft = new BCEDIINTSystemProperties();
    }
    // Base initialization runs on every call to init, after sDft is assigned.
    EDIINTSystemPropertiesFactory.init();
  }


}
