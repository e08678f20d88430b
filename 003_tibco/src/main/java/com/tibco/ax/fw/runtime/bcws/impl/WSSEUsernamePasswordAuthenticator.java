/*
 * Verifies a WS-Security UsernameToken on an incoming message. authenticator first rejects tokens
 * whose Created time is too old, a check that is optional. It then gets a DOM document holding the
 * security header and hands it to a vendor security engine. For envelope-based messages the
 * document comes from the SOAP envelope; for stream-based ones it comes from a fresh SOAP object
 * that holds only the stream's header. The engine's callback receiver gets passwords from the
 * configured password retriever. The message callback and the password retriever must both be set
 * before authenticator runs.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.soap.SOAP;
import com.tibco.ax.fw.soap.SOAPFactory;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeaderElement;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

public class WSSEUsernamePasswordAuthenticator implements
		IUserNamePasswordAuthenticator {
	/**
	 * Stays null until the security engine accepts a header, then holds the username the callback
	 * receiver reported.
	 */
	private String userName;
	private IBWSCallback mHandler;
	private IPasswordRetriever mPasswordRetriever;	
	private BCTrace mTrace;

	/**
	 * Set Callback object.
	 * 
	 * @param aHandler
	 */
	public void setMsgCallbackHandler(IBWSCallback aHandler) {
		mHandler = aHandler;
	}

	/** 
	 * @see com.tibco.ax.fw.runtime.bcws.impl.IUserNamePasswordAuthenticator#getUserName()
	 */
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
	    this.userName = userName;
	}

	/**
	 * Perform authentication.
	 */
	public boolean authenticator() throws AuthenticationException {
		boolean isOK = false;
		// The expiry check runs first, so stale tokens are rejected before any header parsing or
		// password lookup.
		if (createTimeIsExpired(getTrace())) {
			String errorCode = Utils.getErrorCode("BCWS-193506");
		  	String errorMsg = Utils.getErrorDescription("BCWS-193506", null);
		  	throw new BCWsException(errorCode, errorMsg, null, errorMsg, null);
		}
		Document doc = null;
		if(!mHandler.isWSStreamBased()) {
	        SOAPEnvelope soapEnvelope = null;
	        try {
	            soapEnvelope = mHandler.getSOAP().getSOAPEnvelope();
	        } catch (SOAPException e) {
	            String errorCode = Utils.getErrorCode("BCWS-193500");
	            String errorMsg = Utils.getErrorDescription("BCWS-193500", new String[] {e.getMessage()});
	            throw new BCWsException(errorCode, errorMsg, null, errorMsg, e);
	        }
	        doc = soapEnvelope.getOwnerDocument();
		}else {            
	        try {
	            // A stream-based message has no full envelope here, so a new SOAP object carrying
	            // only the stream's security header gives the engine a document to process.
	            SOAP s = SOAPFactory.createSOAP ();
	            s.addHeaderElement (mHandler.getStreamWrapper().getBCWSStreamHeader());
	            try {
	                doc = s.getSOAPEnvelope().getOwnerDocument();
	            } catch (SOAPException e) {
	                String errorCode = Utils.getErrorCode("BCWS-193500");
	                String errorMsg = Utils.getErrorDescription("BCWS-193500", new String[] {e.getMessage()});
	                throw new BCWsException(errorCode, errorMsg, null, errorMsg, e);
	            }
	        } catch (IOException e1) {
	            String errorCode = Utils.getErrorCode("BCWS-193500");
	            String errorMsg = Utils.getErrorDescription("BCWS-193500", new String[] {e1.getMessage()});
	            throw new BCWsException(errorCode, errorMsg, null, errorMsg, e1);
	        }
		}

		// A new engine and receiver are created on each call. The receiver must get the retriever
		// before processing, because the engine asks it for passwords.
		IBCWSSSecurityEngine secEngine = BCWSSVendorFactory.getInstance().createNewSecurityEngine();
		// The callback receiver obtains passwords through the password retriever.
		BCPWAbstractCallbackReceiver pwCallbackReceiver = BCWSSVendorFactory.getInstance().createSecCallBackHandler();
		pwCallbackReceiver.setPasswordRetriever(mPasswordRetriever);
		try {
			secEngine.processSecurityHeader(doc, null, pwCallbackReceiver, null);
			// The username is taken from the receiver only after processing succeeds, so a failed
			// check leaves the previous value in place.
			setUserName(pwCallbackReceiver.getUserName());
			isOK = true;
		} catch (BCWsException e) {
			// Engine failures are logged to the trace before they reach the caller.
			getTrace().error(e.getMessage());
			String errorCode = null;
			if (StringUtils.isEmpty(e.getFaultCode())) {
				errorCode = Utils.getErrorCode("BCWS-193500");
			} else {
				errorCode = e.getFaultCode();
			}
			if(e instanceof BCWsException) {
				throw e;
			}
			String[] params = { e.getMessage()};
			String errorMsg = Utils.getErrorDescription(errorCode, params);
			throw new BCWsException(errorCode, errorMsg, null, errorMsg, e); 
		} 
		// Failures throw, so a value that reaches this return is true.
		return isOK;
	}
	
	/**
	 * @see com.tibco.ax.fw.runtime.bcws.impl.IUserNamePasswordAuthenticator#getPasswordRetriever()
	 */
	public IPasswordRetriever getPasswordRetriever() {
		return mPasswordRetriever;
	}
	

	/**
	 * @see com.tibco.ax.fw.runtime.bcws.impl.IUserNamePasswordAuthenticator#setPasswordRetriever(IPasswordRetriever)
	 */
	public void setPasswordRetriever(IPasswordRetriever passwordRetriever) {
		mPasswordRetriever = passwordRetriever;
	}

	/**
	 * Checks whether the UsernameToken creation time is older than the configured expiration.
	 */
	private boolean createTimeIsExpired(BCTrace trace) throws BCWsException {
		boolean expired = false;
		// The check is off unless the property is true, and the window defaults to 60 seconds.
		boolean checkTimeStamp = PropertyUtil.sGetBCPropertyAsBoolean("bc.ws.usernameTokenExpireCheck", false);
		if(checkTimeStamp) {
			int expiration = PropertyUtil.sGetBCPropertyAsInteger("bc.ws.userNameTokenExpireInSecs",60);
			long currentDate = new Date().getTime();
			String userTokenTimeStamp = getCreateTime(trace);
			// When the check is on, a missing Created value is its own error, BCWS-193507, rather
			// than being treated as expired.
			if(userTokenTimeStamp == null) {
				String errorCode = Utils.getErrorCode("BCWS-193507");
			  	String errorMsg = Utils.getErrorDescription("BCWS-193507", null);
			  	throw new BCWsException(errorCode, errorMsg, null, errorMsg, null);
			}
			long userTokenTime = getTimeLong(userTokenTimeStamp);
			// With the 60-second default and Created at 10:00:00.000Z, the token expires once the
			// current time passes 10:01:00.000Z. A Created time in the future never expires. The
			// product expiration*1000 is int arithmetic, so windows above 2147483 seconds overflow
			// before widening to long.
			if(userTokenTime + expiration*1000 < currentDate) {
				expired = true;
			}
		}
		
		return expired;
	}
	
	private long getTimeLong(String date) throws BCWsException {
		long ret = 0;
		try {
			// The pattern requires exactly three fractional digits and a literal Z, read as UTC. A
			// value such as 10:00:00Z without milliseconds fails to parse and becomes BCWS-193500.
			// A new formatter is built on each call because SimpleDateFormat keeps state while
			// parsing.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(new SimpleTimeZone(0, "GMT+0"));
			java.util.Date newDate = sdf.parse(date);
			ret = newDate.getTime();
		} catch(Exception e) {
			String errorCode = Utils.getErrorCode("BCWS-193500");
			String[] params = {e.getMessage()};
			String errorMsg = Utils
					.getErrorDescription("BCWS-193500", params);
			throw new BCWsException(errorCode, errorMsg, null,errorMsg, e);
		}
		return ret;
	}
	
	private String getCreateTime(BCTrace trace) throws BCWsException {
		String creationTimeAsString = null;
		try {
			trace.debug("Locating Security Header");
			// On the envelope path the lookup goes from the Security header to UsernameToken to
			// Created, all in the WSS secext namespace. If no Created child is found, the method
			// returns null.
			if(!mHandler.isWSStreamBased()) {
				SOAPHeaderElement securityElement = null;
				SOAPEnvelope envelope = mHandler.getSOAP().getSOAPEnvelope();
				securityElement = Utils.getHeaderByNameAndActor(
						envelope, IBCWSConstants.BC_WS_HDR_SECURITY_QNAME, 
						null, true, trace);
	
				trace.debug("Locating UsernameToken");
				SOAPElement usernameTokenElement = Utils.locateChildSOAPElement(
						securityElement,
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
						"UsernameToken");
	
				trace.debug("Locating creation time in UsernameToken");
				SOAPElement creationTimeElement = Utils.locateChildSOAPElement(
						usernameTokenElement, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
						"Created");
				if (creationTimeElement != null) {
					creationTimeAsString = creationTimeElement.getValue();
				}
			}else {
				trace.debug("Locating UsernameToken");
	
				trace.debug("Locating creation time in UsernameToken");
				// On the stream path the Created value comes straight from the stream wrapper,
				// with no element lookup.
				creationTimeAsString = mHandler.getStreamWrapper().getCreated();
			}
		} catch (Exception e) {
			// Any lookup failure is reported as BCWS-193500 carrying the original message, but the
			// original exception is not chained.
			String errorCode = Utils.getErrorCode("BCWS-193500");
			String[] params = {e.getMessage()};
			String errorMsg = Utils
					.getErrorDescription("BCWS-193500", params);
			throw new BCWsException(errorCode, errorMsg, null,
					errorMsg, null);
		}
		return creationTimeAsString;
	}
	
	/**
	 * The tracer is created lazily; synchronized lets concurrent callers share a single instance.
	 */
	private synchronized BCTrace getTrace() {
		if (mTrace == null) {
			mTrace = TracerFactory.getTracer();
		}
		return mTrace;
	}

}
