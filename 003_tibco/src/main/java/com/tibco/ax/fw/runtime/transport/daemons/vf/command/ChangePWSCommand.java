/*
 * Command that inherits every step of DefaultCommand unchanged.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.command;

public class ChangePWSCommand extends DefaultCommand {

}
