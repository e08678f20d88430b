/*
 * Declares a task that can report whether it has been destroyed.
 */
package com.tibco.plugin.ax.bc;

public interface B2BTask {

	boolean isDestroyed();

}
