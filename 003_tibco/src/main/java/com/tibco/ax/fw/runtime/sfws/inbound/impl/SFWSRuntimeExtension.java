/*
 * Supplies the runtime extension for protocol "SFWS". init records the engine interface, the
 * repository and the installation name, then registers the store-and-forward WSDL with
 * IBSFWSHandler as its handler class. The two factory methods return plain inbound context and MSH
 * service objects with no SFWS-specific behaviour.
 */
package com.tibco.ax.fw.runtime.sfws.inbound.impl;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.runtime.bcws.impl.BCWSRegistryFactory;
import com.tibco.ax.fw.runtime.bcws.impl.IBCWSConstants;
import com.tibco.ax.fw.runtime.impl.EngineDataInterface;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.util.BCTrace;

import javax.wsdl.WSDLException;

public class SFWSRuntimeExtension extends RuntimeExtension implements
		IBCWSConstants {
	protected String mMsgProtocol = null;

	public SFWSRuntimeExtension() {

	}

	public void init(IProtocolGrammar protocolGrammar,
			EngineDataInterface engineInterface, IRepository configHandle) {
		mProtocolName = "SFWS";
		// The installation name comes from the engine's gatewayProperties/server/installationName
		// property.
		mInstanceName = engineInterface
				.getProperty("gatewayProperties/server/installationName");
		m_engIntf = engineInterface;
		m_repo = configHandle;
		// The store-and-forward service answers for every protocol registered so far, under the
		// actions "/<protocol>/<operation>" that the exported WSDL announces.
		try {
			BCWSRegistryFactory.getInstance().registerWSDLMapping("com/tibco/ax/fw/runtime/bcws/resource",
					"com/tibco/ax/fw/runtime/sfws/resource", "com/tibco/ax/fw/runtime/sfws/resource/SFWService.wsdl",
					null, IBSFWSHandler.class.getName(), null, true);
		} catch (WSDLException e) {
			// The checked WSDLException is wrapped in the unchecked GtwyRuntimeException, so init
			// fails outright instead of leaving the extension running without the service
			// registered.
			throw new GtwyRuntimeException("Store-and-forward WSDL cannot be registered", e);
		}
	}

	/**
	 * Each call returns a new context bound to the given transport.
	 */
	public IBMessageContext createIBMessageContext(GatewayTransport transport) {
		return new IBMessageContext(transport);
	}

	/**
	 * Each call returns a new service object for the given context and trace.
	 */
	public IBMSHService createIBMSHService(IBMessageContext ctx, BCTrace trace) {
		return new IBMSHService(ctx, trace);
	}

}
