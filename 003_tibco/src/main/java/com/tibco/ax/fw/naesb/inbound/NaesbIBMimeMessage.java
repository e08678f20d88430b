/*
 * Parses an inbound NAESB HTTP request, resolves its sender and receiver participant profiles and
 * runs PGP processing through IBPGPHandler. initMessage parses the raw message into a map, takes
 * its "MessageObject" entry and looks up both partners by DUNS ID. If either partner is missing,
 * it throws a NAESB error carrying an EEDM code. PGP outcomes come back through pgpCallback, which
 * records a decryption or verification failure and the exception; callers read these through the
 * accessors.
 */
package com.tibco.ax.fw.naesb.inbound;

import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.ediint.inbound.HTTPIBMimeMessage;
import com.tibco.ax.fw.ediint.mdn.IMDNStore;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.naesb.INaesbMessageObject;
import com.tibco.ax.fw.naesb.NaesbMimeReader;
import com.tibco.ax.fw.naesb.util.ErrorMessageFormatter;
import com.tibco.ax.fw.naesb.util.NaesbErrorObject;
import com.tibco.ax.fw.pgp.runtime.IPGPUser;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBPGPHandler;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class NaesbIBMimeMessage extends HTTPIBMimeMessage implements IPGPUser {

	transient MessageContext mMessageContext;
	IParticipant toPartner;
	IParticipant fromPartner;
	transient INaesbMessageObject NaesbMesssgeObject;
	
	protected boolean isDecryptionError;
	protected boolean isVerificationError;
	protected Exception pgpException;

	public NaesbIBMimeMessage(Object inboundMsg,
			String msgType, String docId, MessageContext context) {
		super(inboundMsg, msgType, docId);
		mMessageContext = context;
	}
	
	/**
	 * initialize message for parsing
	 */
    @Override
    public void initMessage(IEDIINTLog logger,
    		BCTrace trace, 
    		IMDNStore mdnStore
            ) throws Exception
    {
    		setLogger(logger);
    		setTracer(trace);
    		initMessage();
    }

    public void initMessage() throws Exception
    {
        // Parsing and the partner lookup happen only once per instance.
        if(mInitialized)
        {
            return;
        }

        mRequestParsedMessage = parseMimeMessage(mRequestRawMessage);
        NaesbMesssgeObject = (INaesbMessageObject) mRequestParsedMessage.get("MessageObject");
        // If a lookup throws, mInitialized stays false, so a later call parses again.
        fetchParticipants(NaesbMesssgeObject);

        mInitialized = true;
    }
    
    protected HashMap parseMimeMessage(Object rawMessage) throws Exception
    {
    	try{
    		// A stream is rewound because it may already have been read; a byte array is wrapped
    		// in a buffered file stream. Errors here are ignored, and parsing proceeds from the
    		// current state.
    		if (rawMessage instanceof InputStream)
    			((InputStream)rawMessage).reset();
    		else if (rawMessage instanceof byte[]){
    			BufferedFileOutputStream bfos = new BufferedFileOutputStream();
    			bfos.write((byte[])rawMessage);
    			BufferedFileInputStream bfis = new BufferedFileInputStream(bfos);
    			rawMessage = bfis;
    		}
    	}catch (Exception ex){}
    	

    	
    	boolean test = false;
    	if (test){
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	try {
			FileInputStream fis = new FileInputStream("c:/temp/naesb/request.txt");
			
			byte[] buffer = new byte[1024];
			int count = 0;
			while((count = fis.read(buffer)) > 0){
				baos.write(buffer, 0, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	
    	HashMap map = NaesbMimeReader.parseMIMEMessage(baos.toByteArray());
    	return map;
    	}else
    		return NaesbMimeReader.parseMIMEMessage(rawMessage);
    }
    
    /**
     * Returns the receiver at index 0 and the sender at index 1; both are also kept in fields for
     * the getters.
     */
    public IParticipant [] fetchParticipants(INaesbMessageObject messageObject) throws Exception {
		// determine sender and communication participant profiles
		String fromID = messageObject.getFromID();
		String toID = messageObject.getToID();
		IConfigReader reader = mMessageContext.getConfigReader();
		String protocol = mMessageContext.getProtocolName();
		
		String propertyID = "DUNS";
		
		// Partners are matched by their "DUNS" domain identifier.
		fromPartner = reader.getParticipantByDomainId(propertyID, messageObject.getFromID());
		if (fromPartner == null) {
			// A missing sender maps to EEDM105 and a missing receiver to EEDM106, both with status
			// "500".
			String eedm = ErrorMessageFormatter.format("EEDM105");
			String errMsg = ErrorMessageFormatter.format("NASEB_FAILURE_GET_FROM_PARTNER",
					messageObject.getFromID());
			throw NaesbErrorObject.createException(errMsg, "UNPACKAGE_MSG", "500", eedm);
		}
		
		
		toPartner = reader.getParticipantByDomainId(propertyID, messageObject.getToID());
		if (toPartner == null) {
			String eedm = ErrorMessageFormatter.format("EEDM106");
			String errMsg = ErrorMessageFormatter.format("NASEB_FAILURE_GET_TO_PARTNER",
					messageObject.getToID());
			throw NaesbErrorObject.createException(errMsg, "UNPACKAGE_MSG", "500", eedm);
		}
		IParticipant[] result = new IParticipant[2];
		result[0] = toPartner;
		result[1] = fromPartner;
		
		return result;
	}

	public IParticipant getFromPartner() {
		return fromPartner;
	}

	public IParticipant getToPartner() {
		return toPartner;
	}

	public INaesbMessageObject getNaesbMesssgeObject() {
		return NaesbMesssgeObject;
	}
	
    public int processMessage(IBMSHService mService, String execStateID, int prevHints, BCTrace trace) throws Exception {
    	int hints;
		
		// The handler receives this object, so its PGP results arrive through pgpCallback; its
		// hints are returned unchanged.
		IBPGPHandler pgpHandler = new IBPGPHandler(mService, this);
		hints = pgpHandler.processPgpMessage(execStateID, prevHints, trace);

    	
    	return hints;
    }

    @Override
    public void pgpCallback(Map values)
    {
        // The security-type match ignores case, and the flags are only ever set to true, never
        // cleared.
        if (values.get("SecurityType") != null){
            if (((String)values.get("SecurityType")).equalsIgnoreCase("Decryption"))
                isDecryptionError = true;
            else if (((String)values.get("SecurityType")).equalsIgnoreCase("Verification"))
               isVerificationError = true; 
        }
        // Keeps the most recently reported exception.
        if (values.get("Exception") != null)
        	pgpException = (Exception)values.get("Exception");
    }

    
    public boolean isDecryptionError(){
        return this.isDecryptionError;
    }
    
    public boolean isVerificationError(){
        return this.isVerificationError;
    }
    
    public Exception getPgpException(){
    	return pgpException;
    }
    
}
