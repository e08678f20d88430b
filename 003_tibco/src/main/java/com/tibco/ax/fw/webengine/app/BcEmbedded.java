package com.tibco.ax.fw.webengine.app;

import org.apache.catalina.startup.Tomcat;

/**
 * The embedded servlet container the web engine runs its applications in.
 */
class BcEmbedded extends Tomcat {
}
