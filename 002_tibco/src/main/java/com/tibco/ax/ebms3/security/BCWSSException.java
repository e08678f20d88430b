/*
 * Carries a numeric status code, a message and an optional cause for a WS-Security failure, and
 * turns that code into the ebMS error fields a reply needs. The constructors store the code and
 * text as given, without checking that the code is one of the constants declared here. The get*
 * mapping methods then switch on the stored code to produce an internal code, a standard error
 * code, a short description, a severity and a category. Any code without its own case falls to the
 * default branch, which gives the same result as the unknown-error code. A static map, filled once
 * when the class loads, pairs WSS4J error names with readable messages.
 */
package com.tibco.ax.ebms3.security;

import java.util.HashMap;

public class BCWSSException extends Exception {

	private static final long serialVersionUID = 2941480708161405152L;
	/**
	 * Every mapping method switches on this value. No setter is declared, so outside this package
	 * it keeps the value the constructor gave it.
	 */
	int statusCode;
	String statusMessage;
	/**
	 * Null when the two-argument constructor is used. It is held only here and is not handed to
	 * Exception, so getCause() does not return it.
	 */
	Exception subException;
	
	/**
	 * Status codes run from 650 to 656, plus 659 for unknown errors and 661 further down. Several
	 * message constants share each code.
	 */
	public static final int SECURITY_ERR_CODE_ENCRYPTION_FAILED = 650;
	public static final String SECURITY_ERR_MSG_ENCRYPTION_FAILED = "Message encryption failed. ";
	public static final String SECURITY_ERR_MSG_ENCRYPT_CERTS_FETCH_FAILED = "The key/cert under Business Agreements is not configured - message cannot be encrypt,"+
										"Please check them under Document Security tab";
	public static final String SECURITY_ERR_MSG_ENC_ALGO_NOT_SUPPORTED = "Encryption Algorithm not supported: ";	
	
	public static final int SECURITY_ERR_CODE_SIG_FAILED = 651;
	public static final String SECURITY_ERR_MSG_SIG_FAILED = "Message signing failed. ";
	public static final String SECURITY_ERR_MSG_SIG_IDENTITY_FETCH_FAILED = "Failed to fetch identity for signature. ";
	public static final String SECURITY_ERR_MSG_SIG_ALGO_INFER_FAILED = "Failed to infer signing algorithm because of the unknown signing private key type. ";
	
	/**
	 * No code constant is declared beside this message.
	 */
	public static final String SECURITY_ERR_MSG_SIG_DIGEST_ALGO_NOT_RECOMMENDED = "Signature digest algorithm not recommended for WSSecurity: ";

	public static final int SECURITY_ERR_CODE_SIG_VERIFY_FAILED = 652;
	public static final String SECURITY_ERR_MSG_SIG_VERIFY_FAILED = "Signature verification failed. ";
	public static final String SECURITY_ERR_MSG_SIG_VERIFY_CERTS_FETCH_FAILED = "Failed to fetch certificates for signature verification";
	public static final int SECURITY_ERR_CODE_DECRYPTION_FAILED = 653;
	public static final String SECURITY_ERR_MSG_DECRYPTION_FAILED = "Message decryption failed. ";
	public static final String SECURITY_ERR_MSG_DECRYPT_IDENTITY_FETCH_FAILED = "The decryption key file was not configured under BA Document Security tab ";
	
	public static final int SECURITY_ERR_CODE_USRNMTKNAUTH_FAILED = 656;
	public static final String SECURITY_ERR_MSG_USRNMTKNAUTH_FAILED = "UserNameToken Authentication Failed ";
	
	public static final int SECURITY_ERR_CODE_WSS_PROCESS_FAILED = 654;
	public static final String SECURITY_ERR_MSG_WSS_PROCESS_FAILED = "WSSecurity process upon inbound message failed ";
	public static final int SECURITY_ERR_CODE_MISSING_CERT_FAILED = 655;
	public static final String SECURITY_ERR_MSG_MISSING_CERT_FAILED = "The partner key does not match,"+
										" Please check Document Security-Decryption Key setting in the Business Agreement.";
	
	public static final int SECURITY_ERR_CODE_UNKNOWN_ERROR = 659;
	public static final String SECURITY_ERR_MSG_UNKNOWN_ERROR = "Unknown error. Please check the sub-exceptions. ";
	
	/**
	 * Exception's no-argument constructor runs implicitly, so getMessage() and getCause() return
	 * null; the text is reachable only through getStatusMessage().
	 */
	public BCWSSException(int statusCode, String statusMessage){
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}
	
	/**
	 * Passing a null cause leaves the object the same as the two-argument form would.
	 */
	public BCWSSException(int statusCode, String statusMessage, Exception subException){
		this(statusCode,statusMessage);
		this.subException = subException;
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public Exception getSubException() {
		return subException;
	}
	
	
	/**
	 * Signing and verification failures share one identifier. Process failures, unknown errors and
	 * every code without a case share the default. For example, 655 and 661 match no case and
	 * return the same string as 659.
	 */
	public String getInternalErrCode(){
		String code;
		switch(statusCode){
			case SECURITY_ERR_CODE_ENCRYPTION_FAILED:
				code = "EBMS3-1735021"; 
				break;
			case SECURITY_ERR_CODE_DECRYPTION_FAILED:
				code = "EBMS3-173503";
				break;
			case SECURITY_ERR_CODE_WSS_PROCESS_FAILED:
				code = "EBMS3-173509";
				break;
			case SECURITY_ERR_CODE_SIG_FAILED:
			case SECURITY_ERR_CODE_SIG_VERIFY_FAILED:
				code = "EBMS3-173505";
				break;
			case SECURITY_ERR_CODE_USRNMTKNAUTH_FAILED:
				code = "EBMS3-173508";
				break;
			case SECURITY_ERR_CODE_UNKNOWN_ERROR:
				code = "EBMS3-173509";
				break;
			default:
				code ="EBMS3-173509"; 
				break;	
		}
		return code;
	}
	
	/**
	 * Codes fall into three groups: encryption and decryption; signing, verification and
	 * username-token authentication; and everything else, including codes without a case. For
	 * example, 655 reaches the default and gets EBMS:0103.
	 */
	public String getStdErrCode(){
		String code;
		switch(statusCode){
			case SECURITY_ERR_CODE_ENCRYPTION_FAILED:
			case SECURITY_ERR_CODE_DECRYPTION_FAILED:
				code = "EBMS:0102"; 
				break;
			case SECURITY_ERR_CODE_SIG_FAILED:
			case SECURITY_ERR_CODE_SIG_VERIFY_FAILED:
			case SECURITY_ERR_CODE_USRNMTKNAUTH_FAILED:
				code = "EBMS:0101";
				break;
			case SECURITY_ERR_CODE_WSS_PROCESS_FAILED:
			case SECURITY_ERR_CODE_UNKNOWN_ERROR:
				code = "EBMS:0103";
				break;
			default:
				code ="EBMS:0103"; 
				break;	
		}
		return code;
	}
	
	/**
	 * Uses the same three groups as getStdErrCode, so the two stay paired. For example, 656 gives
	 * EBMS:0101 there and FailedAuthentication here.
	 */
	public String getStdShortDes(){
		String code;
		switch(statusCode){
			case SECURITY_ERR_CODE_ENCRYPTION_FAILED:
			case SECURITY_ERR_CODE_DECRYPTION_FAILED:
				code = "FailedDecryption"; 
				break;
			case SECURITY_ERR_CODE_SIG_FAILED:
			case SECURITY_ERR_CODE_SIG_VERIFY_FAILED:
			case SECURITY_ERR_CODE_USRNMTKNAUTH_FAILED:
				code = "FailedAuthentication";
				break;
			case SECURITY_ERR_CODE_WSS_PROCESS_FAILED:
			case SECURITY_ERR_CODE_UNKNOWN_ERROR:
				code = "PolicyNoncompliance";
				break;
			default:
				code ="PolicyNoncompliance"; 
				break;	
		}
		return code;
	}
	
	/**
	 * Every branch, the default included, yields "failure", so the result does not depend on the
	 * status code.
	 */
	public String getStdErrSev(){
		String code;
		switch(statusCode){
			case SECURITY_ERR_CODE_ENCRYPTION_FAILED:
			case SECURITY_ERR_CODE_DECRYPTION_FAILED:
				code = "failure"; 
				break;
			case SECURITY_ERR_CODE_SIG_FAILED:
			case SECURITY_ERR_CODE_SIG_VERIFY_FAILED:
			case SECURITY_ERR_CODE_USRNMTKNAUTH_FAILED:
				code = "failure";
				break;
			case SECURITY_ERR_CODE_WSS_PROCESS_FAILED:
			case SECURITY_ERR_CODE_UNKNOWN_ERROR:
				code = "failure";
				break;
			default:
				code ="failure"; 
				break;	
		}
		return code;
	}
	
	/**
	 * Every branch, the default included, yields "Processing", whatever the status code.
	 */
	public String getStdErrCategory(){
		String code;
		switch(statusCode){
			case SECURITY_ERR_CODE_ENCRYPTION_FAILED:
			case SECURITY_ERR_CODE_DECRYPTION_FAILED:
				code = "Processing"; 
				break;
			case SECURITY_ERR_CODE_SIG_FAILED:
			case SECURITY_ERR_CODE_SIG_VERIFY_FAILED:
			case SECURITY_ERR_CODE_USRNMTKNAUTH_FAILED:
				code = "Processing";
				break;
			case SECURITY_ERR_CODE_WSS_PROCESS_FAILED:
			case SECURITY_ERR_CODE_UNKNOWN_ERROR:
				code = "Processing";
				break;
			default:
				code ="Processing"; 
				break;	
		}
		return code;
	}
	
	/**
	 * A single static map shared by all users of the class and filled by the static block below.
	 * Keys are WSS4J error names and values are the readable texts. Looking up a name that was
	 * never put here returns null.
	 */
	public static HashMap<String,String> wss4jError = new HashMap<String,String>();
	/**
	 * No mapping method above has a case for 661, so an exception built with it gets the default
	 * results everywhere.
	 */
	public static final int SECURITY_ERR_CODE_WSS4J201_ERROR = 661;
	
	public static final String SECURITY_ERR_MSG_UNSUPPORTED_SECURITY_TOKEN = "An unsupported token was provided ";
	public static final String SECURITY_ERR_MSG_UNSUPPORTED_ALGORITHM = "An unsupported signature or encryption algorithm was used ";
	public static final String SECURITY_ERR_MSG_INVALID_SECURITY = "An error was discovered processing the <wsse:Security> header ";
	public static final String SECURITY_ERR_MSG_INVALID_SECURITY_TOKEN = "An invalid security token was provided ";
	public static final String SECURITY_ERR_MSG_FAILED_AUTHENTICATION = "The security token could not be authenticated or authorized ";
	public static final String SECURITY_ERR_MSG_FAILED_CHECK = "The signature or decryption was invalid ";
	public static final String SECURITY_ERR_MSG_SECURITY_TOKEN_UNAVAILABLE = "Referenced security token could not be retrieved ";
	public static final String SECURITY_ERR_MSG_MESSAGE_EXPIRED = "The message has expired ";
	public static final String SECURITY_ERR_MSG_FAILED_ENCRYPTION = "Failed on encryption ";
	public static final String SECURITY_ERR_MSG_FAILED_SIGNATURE = "Failed in signature ";
	public static final String SECURITY_ERR_MSG_FAILURE = "Failed ";
	
	static{
		//WSS4J201
		wss4jError.put("FAILURE", SECURITY_ERR_MSG_FAILURE);
		wss4jError.put("UNSUPPORTED_SECURITY_TOKEN", SECURITY_ERR_MSG_UNSUPPORTED_SECURITY_TOKEN);
		wss4jError.put("UNSUPPORTED_ALGORITHM", SECURITY_ERR_MSG_UNSUPPORTED_ALGORITHM);
		wss4jError.put("INVALID_SECURITY", SECURITY_ERR_MSG_INVALID_SECURITY);
		wss4jError.put("INVALID_SECURITY_TOKEN", SECURITY_ERR_MSG_INVALID_SECURITY_TOKEN);
		wss4jError.put("FAILED_AUTHENTICATION", SECURITY_ERR_MSG_FAILED_AUTHENTICATION);
		wss4jError.put("FAILED_CHECK", SECURITY_ERR_MSG_FAILED_CHECK);
		wss4jError.put("SECURITY_TOKEN_UNAVAILABLE", SECURITY_ERR_MSG_SECURITY_TOKEN_UNAVAILABLE);
		wss4jError.put("MESSAGE_EXPIRED", SECURITY_ERR_MSG_MESSAGE_EXPIRED);
		
		//for message failure when using WSS4J to encrypt/decrypt/sign/verify
		wss4jError.put("FAILED_ENCRYPTION", SECURITY_ERR_MSG_FAILED_ENCRYPTION);
		wss4jError.put("FAILED_SIGNATURE", SECURITY_ERR_MSG_FAILED_SIGNATURE);
	}
}
