/*
 * Adds nothing, so every behaviour comes from DefaultCommand as inherited.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.command;

public class PassCommand extends DefaultCommand {

}
