/*
 * Sends one outbound email through JavaMail and reports the outcome to an optional execution
 * controller. Construction runs init, which takes the message from a ready MimeMessage, from
 * in-memory message data or from a referenced file. init also sets the session's host, port and
 * TLS properties from the SmtpConfigWrapper and stores the message to send. send hands that
 * message to Transport.send and replies with success or a readable error when a controller and
 * execution ID were given. It always ends with close, which drops the message and session, so each
 * instance sends at most once.
 */
package com.tibco.ax.fw.runtime.outbound.transport.smtp;

import com.tibco.ax.fw.cfg.common.BCSmtpsSecureConstant;
import com.tibco.ax.fw.ediint.util.EDIINTMimeMessage;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.OpExecutionController;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.outbound.transport.TransportBase;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.SharedBufferedFileInputStream;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SmtpTransport extends TransportBase {
	private MimeMessage mRawMsg;
	private Session mSession;
	private OpExecutionController mService;
	private String mExecID;
	/**
	 * Message-ID of the last message sent; it is set only after Transport.send returns without
	 * error.
	 */
	private String lastMsgID;

	/** A flag for knowing if the msg object can be deleted at the end of transmission */
	private boolean mDeleteMimeMessage;
	
	public SmtpTransport(SmtpConfigWrapper channel,
						MimeMessage data,
						BCTrace trace) 
	{
		init(channel, null, data, trace);
	}

	public SmtpTransport(SmtpConfigWrapper channel, 
						MessageData data,
						BCTrace trace) 
	{
		init(channel, data, null, trace);
	}
	
	/**
	 * Only this constructor sets the controller and execution ID, so only transports built with it
	 * send replies from send.
	 */
	public SmtpTransport(SmtpConfigWrapper channel, 
			MessageData data, 
			OpExecutionController service,
			String execStateID,
			BCTrace trace) 
	{
		
		init(channel, data, null, trace);
		mService = service;
		mExecID = execStateID;
	}

	@Override
	public String getTransportName() {
		return "SMTP";
	}
	
	/**
	 * Builds a TLS context whose only trusted entry is the given certificate, held in an empty
	 * in-memory JKS keystore under the alias ca_root, so the server's chain must verify against
	 * that certificate. No key managers are set, so no client certificate is offered. Any failure
	 * is printed and null is returned.
	 */
	public SSLContext getSSLContext(Certificate cacert) {
		
		SSLContext sslContext = null;
		
		try {
			KeyStore.TrustedCertificateEntry trustedEntry =  
			new KeyStore.TrustedCertificateEntry(cacert);
			
			KeyStore ksKeys =  KeyStore.getInstance("JKS");  
			ksKeys.load(null, null);
			ksKeys.setEntry("ca_root", trustedEntry, null); 
				
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");  
			tmf.init(ksKeys);				
									
			sslContext = SSLContext.getInstance("TLS");    
			sslContext.init(null, tmf.getTrustManagers(), null);
				
		} catch(Exception e) {	
			e.printStackTrace();
		}
		
		return sslContext;
	}

	protected void init(SmtpConfigWrapper channel, 
						MessageData data,
						MimeMessage mimemsg,
						BCTrace trace) 
	{
		MimeMessage rawmsg = null;
		
		// An explicit MimeMessage wins; otherwise the message held in data is used, and only when
		// that is null is the file reference tried below.
		Object msg = mimemsg != null ? mimemsg : data.getMessage();
		

		if (msg == null) {
			String filename = data.getMsgReference();
			if (filename != null) {
				// switch mode
				boolean deleteFile = data.deleteMsgFile();
				try {
					// use buffered stream to deliver
					msg = new BufferedFileInputStream(
							filename, deleteFile);
					// When the file is to be deleted, the in-memory message in data is cleared.
					// The createMimeMessage flag is read first and restored afterwards, so the
					// later choice between parsing paths is unchanged.
					if (deleteFile) {
						// just switched from memory to file if deleting file.
						boolean createMimeMessage = data
								.createMimeMessage();
						data.setMessage(null, false);
						data.createMimeMessage(createMimeMessage);
					}
				} catch (Exception ex) {
					// just no file, do nothing, throw from below...
				}
			}
		}
		
		if (msg == null) {
			String errMsg = "SMTP Transport: Error creating MIME message. Message content is null.";
			trace.error(errMsg);
			throw new BCRuntimeException(errMsg);
		}
		
		// A ready MimeMessage is sent with the session it was built with, so for secure modes that
		// session's properties are edited in place; mSession stays null on this path.
		if (msg instanceof MimeMessage) {
			// easiest case
			MimeMessage mimeMsg = rawmsg = (MimeMessage) msg;
			// get the session associated with the message and patch it with a host name (for local host)
			 if(channel.getSecureMode() != null && !BCSmtpsSecureConstant.sameAs(BCSmtpsSecureConstant.NONE, channel.getSecureMode())) {
				Session session = null;
				// read the message's session through reflection
				Class classType = Message.class;
				  try {
					  Field field = classType.getDeclaredField("session");
					  field.setAccessible(true);
					  session = (Session) field.get(mimeMsg);
				} catch (NoSuchFieldException e1) {				
					e1.printStackTrace();
				} catch (SecurityException e2) {					
					e2.printStackTrace();
				} catch (IllegalArgumentException e3) {					
					e3.printStackTrace();
				} catch (IllegalAccessException e4) {					
					e4.printStackTrace();
				}
				if (session == null) {
					trace.error("Session instance wasn't created for outbound email.");
					throw new BCRuntimeException("Session instance wasn't created for outbound email.");
				}
				// split a host:port value into host and port properties
				Properties props = session.getProperties();
				String host = props.getProperty("mail.smtp.host");
				// For a host of smtphost:2525 this sets host smtphost and port 2525; a value with
				// no colon is left as it is.
				String[] arr = host.split(":");
				if(arr.length > 1) {
					props.setProperty("mail.smtp.host",arr[0]);
					props.setProperty("mail.smtp.port", arr[1]);
				}
				// STARTTLS upgrades a plain connection and is made mandatory. Every other non-NONE
				// mode opens SSL directly, with the mode's string form as the allowed protocol
				// list. Both require the configured certificate and use a socket factory that
				// trusts only it.
				if(null != channel.getSecureMode() && !BCSmtpsSecureConstant.sameAs(BCSmtpsSecureConstant.NONE, channel.getSecureMode())){
					if(BCSmtpsSecureConstant.sameAs(BCSmtpsSecureConstant.STARTTLS, channel.getSecureMode())){
						
						if (channel.getCert() == null) {
							throw new BCRuntimeException(
									"Server certificate is required.");
						}
						
						//approach that allows us to check certificate
						SSLContext ctx = getSSLContext(channel.getCert().getCertificate());
						SSLSocketFactory factory = ctx.getSocketFactory();
						props.put("mail.smtp.ssl.socketFactory", factory);
						// These are stored as Boolean objects, not strings; send's error handling
						// compares against Boolean true to tell that STARTTLS was attempted.
						props.put("mail.smtp.starttls.enable", true);
						props.put("mail.smtp.starttls.required", true);
						

					}
					else { 										
							if (channel.getCert() == null) {
								throw new BCRuntimeException(
										"Server certificate is required.");
							}
							
							//approach that allows us to check certificate
							SSLContext ctx = getSSLContext(channel.getCert().getCertificate());
							SSLSocketFactory factory = ctx.getSocketFactory();
							props.put("mail.smtp.ssl.protocols", channel.getSecureMode().toString());
							props.put("mail.smtp.ssl.socketFactory", factory);
							props.put("mail.smtp.ssl.enable", "true");
					}
				}
				// JavaMail protocol debugging follows the trace's debug level.
				if (trace.isDebug())
					session.setDebug(true);
				
			}
		}
		else if (msg instanceof InputStream) {
			// create the session
			mSession = channel.createSession();
			if (mSession == null) {
				trace.error("Session instance wasn't created for outbound email.");
			}
			// split a host:port value into host and port properties
			Properties props = mSession.getProperties();
			String host = props.getProperty("mail.smtp.host");
			String[] arr = host.split(":");
			if(arr.length > 1) {
				props.setProperty("mail.smtp.host",arr[0]);
				props.setProperty("mail.smtp.port", arr[1]);
			}			
			if(null != channel.getSecureMode() && !BCSmtpsSecureConstant.sameAs(BCSmtpsSecureConstant.NONE, channel.getSecureMode())){

				if(BCSmtpsSecureConstant.sameAs(BCSmtpsSecureConstant.STARTTLS, channel.getSecureMode())){						
					if (channel.getCert() == null) {
						throw new BCRuntimeException(
								"Server certificate is required.");
					}
					
					//approach that allows us to check certificate
					SSLContext ctx = getSSLContext(channel.getCert().getCertificate());
					SSLSocketFactory factory = ctx.getSocketFactory();
					props.put("mail.smtp.ssl.socketFactory", factory);
					props.put("mail.smtp.starttls.enable", true);
					props.put("mail.smtp.starttls.required", true);

				}
				else {							
						
						if (channel.getCert() == null) {
							throw new BCRuntimeException(
									"Server certificate is required.");
						}
						
						//approach that allows us to check certificate
						SSLContext ctx = getSSLContext(channel.getCert().getCertificate());
						SSLSocketFactory factory = ctx.getSocketFactory();
						props.put("mail.smtp.ssl.protocols", channel.getSecureMode().toString());
						props.put("mail.smtp.ssl.socketFactory", factory);
						props.put("mail.smtp.ssl.enable", "true");
				}
			}
			if (trace.isDebug())
				mSession.setDebug(true);
			
			// True parses the stream as a plain MimeMessage; false wraps it in an
			// EDIINTMimeMessage, which is the only case that marks the content for clearing in
			// close.
			if (data.createMimeMessage()) {
				try {
					rawmsg = new MimeMessage(mSession, (InputStream) msg);
				} catch (MessagingException me) {
					trace.error(me);
					throw new BCRuntimeException(
							"SMTP Transport: Error creating MIME message from stream. "
									+ me.getMessage());
				}
			} else {
				try {
					if (msg instanceof BufferedFileInputStream) {
						BufferedFileInputStream bfis = (BufferedFileInputStream) msg;
						// A stream that has spilled to file is handed over through a
						// SharedBufferedFileInputStream before bfis.delete is called; an in-memory
						// stream is reset to its start before being parsed.
						if (bfis.isSwitchedToFile()) {
							rawmsg = new EDIINTMimeMessage(mSession,
									new SharedBufferedFileInputStream(
											(BufferedFileInputStream) msg));
							bfis.delete();
						} else {
							((BufferedFileInputStream) msg).reset();
							rawmsg = new EDIINTMimeMessage(mSession,
									(InputStream) msg);
						}
					} else {
						rawmsg = new EDIINTMimeMessage(mSession,
								(InputStream) msg);
					}
					mDeleteMimeMessage = true;
				} catch (Exception ex) {
					trace.error(ex);
					throw new BCRuntimeException(
							"SMTP Transport: Error creating MIME message from stream containing a MimeMessage. "
									+ ex.getMessage());
				}
			}
		}
		else {
			String errMsg = "SMTP Transport: Error creating MIME message. Unsupported message data type. Supported data types are: MimeMessage, InputStream, and file reference.";
			trace.error(errMsg);
			throw new BCRuntimeException(errMsg);			
		}
		
		mRawMsg = rawmsg;
	}

	/**
	 * Builds a new session from a host or host:port string; for example smtphost:2525 gives
	 * mail.smtp.host smtphost and mail.smtp.port 2525. The user is recorded whenever it is
	 * non-null. SMTP authentication is switched on and an SmtpAuthenticator attached only when
	 * both user and password are non-empty. If the authenticated session cannot be created, a
	 * session without an authenticator is used; on the unauthenticated path a failure returns
	 * null.
	 */
	public static Session createSession(String host, String user, String password) 
	{
		Session session = null;
		Properties props = new Properties();
		// a host:port value gives the host and the port
		String[] arr = host.split(":");
		props.put("mail.smtp.host", arr[0]);
		if (arr.length > 1)
			props.put("mail.smtp.port", arr[1]);
		if (user != null)
			props.put("mail.smtp.user", user);
		
		if (user != null && password != null && !user.equals("") && !password.equals("")) {
			props.put("mail.smtp.auth", "true");
			try {
				try {
					// first try with the user name and password
					session = Session.getInstance(props, new SmtpAuthenticator(user, password));	
				} catch (Exception e) {
					// fall back to no authenticator
					session = Session.getInstance(props, null);
				}
			} catch(Throwable e) {
				throw e;
			}
		} else {
			try {
				session = Session.getInstance(props);
			} catch(Exception e) {
			}
		}

		return session;
	}
	
	/**
	 * Closes an SMTP transport object from the session, clears the content of an EDIINT message,
	 * logs any other error, and in all cases nulls the message and session so later send and close
	 * calls do nothing.
	 */
	public void close(BCTrace trace) {
		try {
			if (mSession != null) {
				Transport trans = mSession.getTransport("smtp");
				if (trans != null) {
					trans.close();
				}
			}
			if (mRawMsg != null) {
				if (mDeleteMimeMessage) {
					try {
						mRawMsg.setContent(null, mRawMsg.getContentType());
					} catch (Exception ex) {
						// ignored
					}
				}
			}
		} catch (Exception ex) {
			trace.error(ex);
		} finally {
			mRawMsg = null;
			mSession = null;
		}
	}
	
	@Override
	public void send(BCTrace trace) 
	{
		try {
			if (mRawMsg != null) {
				if (trace.isDebug() && mSession != null) {
					trace.debug("SMTP Transport: sending message through smtp server: " + mSession.getProperty("mail.smtp.host"));
				}
				// Transport.send uses the session attached to the message itself. For stream input
				// that is mSession; for a ready MimeMessage it is the session patched in init.
				Transport.send(mRawMsg);
	            lastMsgID = mRawMsg.getMessageID();
				// Success is reported with status 200 only when a controller was supplied.
				if (mService != null) {
					SyncReply reply = mService.createDefaultSyncReply("200", "Email has been sent.", trace);
			    	mService.proceedExecution(mExecID, 8, reply);
				}
			}
		} catch (SendFailedException sfe) {
			trace.error(sfe);
			// Invalid addresses are joined with commas, so two addresses a and b give "a, b". When
			// there are none, the text comes from the nested exception instead.
			Address[] ads = sfe.getInvalidAddresses();
        	StringBuffer sb = new StringBuffer();
        	if(ads != null) {
        		for(int i=0; i<ads.length; i++) {
        			sb.append(ads[i].toString()+(i<ads.length-1?", ":""));    			    				
        		}
        	}
        	String errdesc = null;
        	if(sb.length() > 0) {
        		errdesc = "Error in delivering outbound email. The following address(es) have failed: "+sb.toString()+"  "+"Please check the transport email address(es) configured for this Trading Partner.";
        	}
        	else {
        		Exception nested_ex = sfe.getNextException();
        		if(nested_ex != null) {
        			String nested_ex_msg = nested_ex.getMessage();
        			if(nested_ex_msg != null) {
        				final String nested = "nested exception";
        				// Everything from "nested exception" onward is cut off, so "Could not
        				// connect; nested exception is ..." becomes "Could not connect; ". Without
        				// a nested message, the send exception's own message is used.
        				int idx = nested_ex_msg.indexOf(nested);
        				if(idx >= 0)
        					nested_ex_msg = nested_ex_msg.substring(0, idx);
        				errdesc = "Error in delivering outbound email: "+nested_ex_msg;
        			}
        			else {
        				errdesc = "Error in delivering outbound email: "+sfe.getMessage();
        			}
        		}
        		else {
        			errdesc = "Error in delivering outbound email: "+sfe.getMessage();
        		}
        	}
        	
        	if (mService != null) {
        		SyncReply reply = mService.createDefaultErrorSyncReply(errdesc, trace);
        		mService.proceedExecution(mExecID, 8, reply);
        	}
		} catch(Throwable e) {
			trace.error(e);
			/* SSL - SSL Exception does not wrap the root err
			 * Check the message after the start tls is attempted and fetch the root error 
			 * */
			Properties props = mSession != null ? mSession.getProperties() : null;
			if ( props != null && new Boolean(true).equals(props.get("mail.smtp.starttls.enable"))){	
				e = getRootErr(e);//check the root error msg only when start tls is attempted and fails.
			}
			if (mService != null) {
				SyncReply reply = mService.createDefaultErrorSyncReply("Error in sending outbound email: "+e.getMessage(), trace);
	        	mService.proceedExecution(mExecID, 8, reply);
			}
		} finally {
			// Runs after success and after both error paths, so the message and session are
			// released even when the reply itself fails.
			close(trace);
		}
	}
	
	/**
	 * Follows getCause to the innermost throwable and returns the given one when it has no cause.
	 */
	private Throwable getRootErr(Throwable e) {
		while(e.getCause() != null) {
			e = e.getCause();
		}
		return e;
	}

	public String getLastMessageID() {
		return lastMsgID;
	}

}
