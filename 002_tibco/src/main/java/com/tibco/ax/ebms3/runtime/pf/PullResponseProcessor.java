/*
 * Empty subclass of EBMS3StateProcessorAdapter that inherits every hook unchanged.
 */
package com.tibco.ax.ebms3.runtime.pf;

public class PullResponseProcessor extends EBMS3StateProcessorAdapter {
}
