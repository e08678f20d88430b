/*
 * Chooses and builds the concrete transport for a type string, either an outbound back-office
 * transport or an inbound gateway transport. Every create method follows the same error pattern: a
 * GtwyRuntimeException passes through unchanged, while any other exception is logged to the trace
 * twice, once as a message and once with its stack, and wrapped in a new GtwyRuntimeException with
 * code "500". Type matching is exact and case-sensitive, so a type with no matching branch yields
 * null rather than an error.
 */
package com.tibco.plugin.runtime.om.transport;

import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.ITransportFactory;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferPoint;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.plugin.runtime.om.transport.backoffice.OmFILETransport;
import com.tibco.plugin.runtime.om.transport.backoffice.OmJMSTransport;
import com.tibco.plugin.runtime.om.transport.backoffice.OmRvTransport;
import com.tibco.plugin.runtime.om.transport.backoffice.OmSOAPJMSTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmEMAILTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmFTPGetTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmFtpDaemonTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmHttpTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmPxDaemonTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmSfwsTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmSshDaemonTransport;
import com.tibco.plugin.runtime.om.transport.gateway.OmTcmDaemonTransport;

import java.io.Serializable;

public class OmTransportFactory implements ITransportFactory,RuntimeConstants {

	public OmTransportFactory() {
	}

	@Override
	public BoTransport createBoTransport(String transportType, boolean isRequest,Object message,BCTrace trace){
		// Passes a null subject; only the "RV" branch of the overload reads it.
		return createBoTransport(transportType, isRequest, message, null, trace);
	}

	@Override
	public BoTransport createBoTransport(String transportType, boolean isRequest,Object message,String subject,BCTrace trace){
		BoTransport transport = null;
		// A null transportType fails inside this try at the first equals call, so it reaches the
		// generic catch and becomes a "500" error.
		try {
			// Only "FILE" and "RV" are handled here; for example "JMS" returns null, since JMS
			// transports are built by createJMSBoTransport instead.
			if(transportType.equals("FILE")){
				transport = new OmFILETransport(transportType, isRequest, message, trace);
			} else if(transportType.equals("RV")){
				transport = new OmRvTransport(transportType, isRequest, message, subject, trace);
			}
		} catch(GtwyRuntimeException e)	{
			// Rethrown as is so the error code set by the transport constructor is kept rather
			// than replaced with "500".
			throw e;
		} catch(Exception ex) {
			String errorMsg = "Error while creating back office transport, " + MiscUtil.extractFullCause(ex);
			trace.error(errorMsg);
			trace.error(ex);
			// The original exception is kept as the cause, and errorMsg already includes the full
			// cause chain from extractFullCause.
			throw new GtwyRuntimeException("500", errorMsg, ex);
		} 		
		return transport;
	}

	// Return back office RV transport
	@Override
	public BoTransport createRVBoTransport(boolean isRequest,Object transportData,
										   String sendSubject,BCTrace trace) {
		try {
			// Gives the same result as createBoTransport("RV", ...), with the type fixed.
			return new OmRvTransport("RV", isRequest, transportData, sendSubject, trace);
		} catch(GtwyRuntimeException e)	{
			throw e;
		} catch(Exception ex) {
			String errorMsg = "Error while creating back office RVCM transport, " + MiscUtil.extractFullCause(ex);
			trace.error(errorMsg);
			trace.error(ex);
			throw new GtwyRuntimeException("500", errorMsg, ex);
		}
	}

	@Override
	public BoTransport createJMSBoTransport(boolean isRequest,Object transportData,Serializable messageBody,
											BCTrace trace) {
		try {
			// A byte[] body selects the SOAP variant; any other body, including null, selects
			// OmJMSTransport, because instanceof is false for null.
			return ((messageBody instanceof byte[])) ?
				new OmSOAPJMSTransport(isRequest, transportData, messageBody, trace) :
				new OmJMSTransport(isRequest, transportData, messageBody, trace);
		} catch(GtwyRuntimeException e)	{
			throw e;
		} catch(Exception ex) {
			String errorMsg = "Error while creating back office JMS transport, " + MiscUtil.extractFullCause(ex);
			trace.error(errorMsg);
			trace.error(ex);
			throw new GtwyRuntimeException("500", errorMsg, ex);
		}
	}

	@Override
	public GatewayTransport sCreateInboundTransport(String transportType, Object transportData, 
														   BufferPoint binaryContent, BCTrace trace){
		GatewayTransport inboundTransport = null;
		try {
			// Create the inbound transport matching the transport type
			if(transportType.equals("HTTP") ||
				transportType.equals("HTTPS") ||
				transportType.equals("HTTPSCA")){
				// Only the HTTP family and the SFWS types receive binaryContent; the other inbound
				// constructors never see it.
				inboundTransport = new OmHttpTransport(transportType, transportData,
													   binaryContent, trace);
			} else if(transportType.equals("EMAIL")){
				inboundTransport = new OmEMAILTransport(transportType, transportData, trace);
			} else if(transportType.equals("FILE")){
				// Fully qualified because the imported OmFILETransport is the back-office class
				// with the same simple name.
				inboundTransport = new com.tibco.plugin.runtime.om.transport.gateway.OmFILETransport(transportType,
						transportData, trace);
			} else if(transportType.equals("FTPGET")){
				inboundTransport = new OmFTPGetTransport(transportType, transportData, trace);
			} else if(transportType.equals("SFTPD")){
				inboundTransport = new OmSshDaemonTransport(transportType, transportData, trace);
			} else if(transportType.equals("FTPD")){
				inboundTransport = new OmFtpDaemonTransport(transportType, transportData, trace);
			} else if(transportType.equals("PX")){
				inboundTransport = new OmPxDaemonTransport(transportType, transportData, trace);
			} else if(transportType.equals("TCM")){
				inboundTransport = new OmTcmDaemonTransport(transportType, transportData, trace);
			} else if(transportType.equals("SFWS") || transportType.equals("SFWS_POLLED")) {
				// "SFWS" and "SFWS_POLLED" both map to this one class, which gets the type string
				// to tell them apart.
				inboundTransport = new OmSfwsTransport(transportType, transportData, binaryContent, trace);
			}
		} catch(GtwyRuntimeException ex)	{
			throw ex;
		} catch(Exception ex)	{
			String errorMsg = "Error creating inbound transport, " + MiscUtil.extractFullCause(ex);
			trace.error(errorMsg);
			trace.error(ex);
			throw new GtwyRuntimeException("500", errorMsg, ex);
		}
		// Null when no branch matched, so callers must check before use.
		return inboundTransport;
	}

}
