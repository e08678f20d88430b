/*
 * Works out which CAQH envelope, MIME or SOAP, an outbound message uses and passes it along with
 * the HTTP settings. _init reads the package type from an OmHttpTransport channel, or else from
 * the current transaction context. initCAQHConfigSettings then copies both flags into a
 * CAQHConfigInfo.
 */
package com.tibco.ax.fw.caqh.mime.outbound;

import com.tibco.ax.fw.cfg.common.BCCAQHMessageEnvelopeConstants;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.impl.om.OmHttpTransport;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.util.bcediint.HTTPConfigHelper;

/**
 * Outbound CAQH configuration.
 */
public class CAQHConfigHelper extends HTTPConfigHelper
{
	/**
	 * Both start false and at most one is set; MIME is checked first, so a type containing both
	 * words sets only mimeEnvelope.
	 */
	boolean mimeEnvelope = false;
	boolean soapEnvelop = false;
	MessageContext ctxt;
	public CAQHConfigHelper(MessageContext msgCxt, IChannelInfo trInfo){
		super(msgCxt, trInfo);
		ctxt = msgCxt;
	}
	
	protected  void _init(MessageContext msgCxt) {		
		super._init(msgCxt);
		if(mChannelInfo instanceof OmHttpTransport){			
			String type = ((OmHttpTransport)mChannelInfo).getCaqhPackageType();
			// Case-insensitive substring match, e.g. "Caqh-MIME" sets mimeEnvelope.
			if(type != null && type.toLowerCase().contains("mime")){
				mimeEnvelope = true;
			}else if(type != null && type.toLowerCase().contains("soap")){
				soapEnvelop = true;
			}
		}
		else{
			BCCAQHMessageEnvelopeConstants type = msgCxt.getCurrentTransactionContext().getCAQHType();
			if(type.equals(BCCAQHMessageEnvelopeConstants.MIME)){
				mimeEnvelope = true;
			}else if(type.equals(BCCAQHMessageEnvelopeConstants.SOAP_WSDL)){
				soapEnvelop = true;
			}
		}
	}
	
	/**
	 * Fills the given configuration with the HTTP settings and the envelope type.
	 * 
	 * @param config the configuration to fill.
	 */
	public void initCAQHConfigSettings(CAQHConfigInfo config)
	{
		// HTTP settings are filled first, then the two envelope flags.
		super.initHTTPConfigSettings(config);
		config.setMimeEnvelop(mimeEnvelope);
		config.setSoapEnvelop(soapEnvelop);
	}
	
	

}
