/*
 * Declares what a protocol extension supplies: it receives a protocol grammar and configuration
 * repository through setters, then returns a resend subject, info extensions, private-process info
 * and schema bytes.
 */
package com.tibco.plugin.ax.client.extension;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;

import java.util.Hashtable;

public interface ProtocolExtension
{
	void setProtocolGrammar(IProtocolGrammar protocolGrammar);

	void setConfigManager(IRepository configManager);

	String getResendSubject(String prefix, Hashtable params);

	ProtocolInfoExtension getProtocolInfoExtension();

	OperationInfoExtension getOperationInfoExtension();

	PrivateProcessInfo getPrivateProcessInfo();

	// returns a byte array of the schema file content
	byte[] getAeSchemaBytes();
}
