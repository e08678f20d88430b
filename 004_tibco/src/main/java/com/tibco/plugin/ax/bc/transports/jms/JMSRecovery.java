package com.tibco.plugin.ax.bc.transports.jms;

/** 
 * Recovery thread for the JMS transport.
 */
public class JMSRecovery extends Thread
{
	private boolean bRun;

	/**
	 * Package-private, so only classes in this package create it.
	 */
	JMSRecovery()
	{
	}

	public void run()
	{
		while (bRun) {
		}
	}
}
