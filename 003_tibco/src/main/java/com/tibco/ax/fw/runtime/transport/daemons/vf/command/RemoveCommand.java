/*
 * Declares the remove command, which inherits all of DefaultCommand's behaviour unchanged.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.command;

public class RemoveCommand extends DefaultCommand {

}
