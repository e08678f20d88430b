/*
 * Translates an audit state's short text into a numeric status code and into a display string,
 * using two static lookup tables. The first table turns short text into a code string, and the
 * second turns that code string into its text. Three static methods expose these lookups, one of
 * them parsing the code as an int with a fixed fallback. A protected instance method runs the same
 * lookup against any map a caller passes in. The remaining members are string constants whose
 * values, not their names, serve as the short-text keys.
 */
package com.tibco.ax.ebms3.runtime;

import com.tibco.ax.fw.util.MiscUtil;

import java.util.HashMap;
import java.util.Map;

/*
 * Maps local status text (i.e. of the state to an audit record)
 * to a BconsoleCode string, which is then used via the
 * BConsoleCodeResources.rcprop file to provide
 * the real user text.
 *
 * Mostly, the keys to this map
 * are also keys to the EBXMLStateMap class and its key map.
 */
public class EBMS3StateMap implements
                                     EBMS3Constants
{

/*
 * Get the state as a string for key shorttext
 * using the table defined in this file.
 */
public static String mapAuditStringByShortText(String shortText)
{
	// Chains two lookups: the short text goes through mapStatusCodeByShortText to get a code
	// string, and that string then becomes the key into s_bcCodes. Because the first result has
	// already passed through nullToBlank, an unknown short text reaches the second map as whatever
	// nullToBlank gives for a missing entry.
	return(MiscUtil.nullToBlank(s_bcCodes.get(mapStatusCodeByShortText(shortText))));
}



/*
 * Try to return the numeric code associated with this short text.
 * If none found, return an error code.
 */
public static int mapStatusCodeAsIntByShortText(String shortText)
{
	String toRet = mapStatusCodeByShortText(shortText);
	// This default stays in place when parsing fails, so the method returns 699 instead of
	// throwing.
	int iToRet = INTERNAL_SYSTEM_ERROR;
	try
	{
		// Any exception here is swallowed and the default is kept, such as a NumberFormatException
		// for a blank or non-numeric code; for example a code string "abc" gives 699, while "200"
		// gives 200.
		iToRet = Integer.parseInt(toRet);
	}  catch (Exception e)
	{;};
	return(iToRet);
	
}


/*
 * Map the short text key to numeric code,
 * as a string, ready for audit.
 */
public static String mapStatusCodeByShortText(String shortText)
{
	// HashMap accepts a null key, so a null shortText does an ordinary lookup here instead of
	// throwing.
	return(MiscUtil.nullToBlank(s_ebXML2bc.get(shortText)));
}

/*
 * Get the string represention directly by looking up in the supplied map.
 */
protected String mapString(Map theMap, String shortText)
{
	// Unlike the static lookups, this works on a caller-supplied map, so a null theMap throws
	// NullPointerException, and how a null shortText behaves depends on that map's implementation.
	return(MiscUtil.nullToBlank(theMap.get(shortText)));
}



/*
 * Map short text to its string key in s_bcCodes.
 */
private static Map s_ebXML2bc = new HashMap();

/*
 * Map short text to its string representation.
 */
private static Map s_bcCodes = new HashMap();


/**
 * Returned by mapStatusCodeAsIntByShortText whenever the mapped code cannot be parsed as an int.
 */
public static final int INTERNAL_SYSTEM_ERROR = 699;


/*
 * Complete set of private and public string constants used within the module, mapped to
 * a BConsole code.
 */
public static final String SMTP_FAILURE= "SMTP_FAILURE";
public static final String HTTP_FAILURE= "HTTP_FAILURE";
public static final String HTTP_FAILURE_END= "HTTP_FAILURE_END";

/**
 * The constant name and its string value differ here and in many entries below, so lookups must
 * use the value: SEND_TP_NOF looks up "INIT_TP_NOF", not "SEND_TP_NOF".
 */
public static final String SEND_TP_NOF					= "INIT_TP_NOF";

public static final String RECEIVED_PP_PUSH_MESSAGE     = "PUSH_MESSAGE_FROM_PP";
public static final String RECEIVED_PP_PULL_REQUEST     = "PULL_REQUEST_FROM_PP";
public static final String PULL_REQUEST_SENDING     = "PULL_REQUEST_SENDING";

/**
 * Each SEND_ constant in these pairs carries a PACKAGED_ value, while its SENT_ partner carries a
 * value ending in _SENT_TO_TP, so packaging a message and sending it are two distinct keys.
 */
public static final String SEND_TP_EXCEPTION		= "PACKAGED_EXCEPTION";
public static final String SENT_TP_EXCEPTION		= "EXCEPTION_SENT_TO_TP";

public static final String SEND_TP_REQUEST			= "PACKAGED_REQUEST";
public static final String SENT_TP_REQUEST			= "REQUEST_SENT_TO_TP";

public static final String SEND_TP_RECEIPT			= "PACKAGED_RECEIPT";
public static final String SENT_TP_RECEIPT			= "RECEIPT_SENT_TO_TP";

public static final String SEND_PP_REQUEST			= "REQUEST_TO_PP";
public static final String SENT_PP_REQUEST			= "REQUEST_SENT_TO_PP";

public static final String SEND_PP_RESPONSE			= "RESPONSE_TO_PP";
public static final String SENT_PP_RESPONSE			= "RESPONSE_SENT_TO_PP";

public static final String SECURITY_MESSAGE			="SECURITY_MESSAGE";
public static final String SECURITY_INFO			="SECURITY_INFO";
public static final String SECURITY_RECEIPT			="SECURITY_RECEIPT";
public static final String SECURITY_PROCESS			="SECURITY_PROCESSING";


public static final String SENT_PP_ADVISORY			= "ADVISORY_SENT_TO_PP";

public static final String SAVE_MSG_TO_SFWS			= "SAVE_MESSAGE_TO_SFWS";
/**
 * The name SAVE_STORE_FORWARD holds "MESSAGE_STORED", whereas AUDIT_STATE_EBMS3_SAVE_SWFS further
 * down holds the literal "SAVE_STORE_FORWARD"; the two are separate keys.
 */
public static final String SAVE_STORE_FORWARD		= "MESSAGE_STORED";

//	Response to request

public static final String SEND_TP_RESPONSE			= "PACKAGED_RESPONSE";
public static final String SENT_TP_RESPONSE			= "RESPONSE_SENT_TO_TP";

/**
 * Values of the RECEIVED_ constants name the partner side with a _FROM_TP or _FROM_PP ending
 * rather than with the RECEIVED_ word.
 */
public static final String RECEIVED_TP_RESPONSE		= "RESPONSE_FROM_TP";
public static final String RECEIVED_PULL_RESPONSE     = "PULL_RESPONSE_FROM_TP";
public static final String RECEIVED_PP_RESPONSE		= "RESPONSE_FROM_PP";

public static final String RESEND_PP_RESPONSE		= "RESEND_PP_RESPONSE";
public static final String FETCHED_PREVIOUS_PP_RESPONSE		= "FETCHED_PREVIOUS_PP_RESPONSE";

public static final String RECEIVED_PP_REQUEST		= "REQUEST_FROM_PP";
public static final String RECEIVED_TP_REQUEST		= "REQUEST_FROM_TP";

public static final String RECEIVED_TP_RECEIPT		= "RECEIPT_FROM_TP";

public static final String RECEIVED_TP_EXCEPTION	= "EXCEPTION_FROM_TP";
public static final String RECEIVED_PP_EXCEPTION	= "EXCEPTION_FROM_PP";

public static final String TIMEOUT_PP_RESPONSE 	= "TIMEOUT_PP_RESPONSE";

public static final String EBXML_COMPLETED			= "EBXML_COMPLETED";
public static final String EBXML_TERMINATED		= "EBXML_TERMINATED";
/**
 * Private, so only code inside this class can use this and EBXML_CANCELLED.
 */
private static final String EBXML_EXPIRED			= "EBXML_EXPIRED";
private static final String EBXML_CANCELLED			= "EBXML_CANCELLED";


public static final String FATAL_ERROR             = "FATAL_ERROR";
public static final String MESSAGE_ERROR             = "MESSAGE_ERROR";
public static final String DOCUMENT_ERROR             = "DOCUMENT_ERROR";
public static final String NON_REPUDIATION_ERROR             = "NON_REPUDIATION_ERROR";

public static final String RETRY_ATTEMPTS_EXCEEDED		= "RETRY_ATTEMPTS_EXCEEDED";



/**
 * The value contains a slash, which is kept as part of the key.
 */
public static final String RECEIVED_HTTPS_POST = "RECEIVED_HTTP/S_POST";
public static final String RESEND_TP_REQUEST = "RESEND_TP_REQUEST";
public static final String RESEND_TP_RESPONSE = "RESEND_TP_RESPONSE";

public static final String RECEIVED_OUT_OF_ORDER_RESPONSE = "RECEIVED_OUT_OF_ORDER_RESPONSE";
public static final String UNSUPPORTED_RESPONSE_TYPE = "UNSUPPORTED_RESPONSE_TYPE";
public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
public static final String SERVICE_CONTENT_ERROR = "SERVICE_CONTENT_ERROR";
public static final String NOT_MATCHED_TRANSACTION = "NOT_MATCHED_TRANSACTION";
public static final String RECEIVED_BADHOST_IDENTITY = "RECEIVED_BADHOST_IDENTITY";

public static final String RECEIVED_TP_ACK					= "ACK_FROM_TP";
public static final String SEND_TP_ACK						= "PACKAGED_ACK";
public static final String SENT_TP_ACK						= "ACK_SENT_TO_TP";
public static final String RECEIVED_TP_DUP_RESPONSE         = "DUP_RESPONSE_FROM_TP";
public static final String NO_DUP_RESPONSE_TO_TP 		    = "NO_DUP_RESPONSE_TO_TP";

public static final String RECEIVED_TP_DUP_REQUEST          = "DUP_REQUEST_FROM_TP";

public static final String SEND_TP_DUP_RESPONSE			    = "DUP_RESPONSE_TO_TP";

public static final String SEND_TP_DUP_ACK					= "DUP_ACK_TO_TP";

public static final String RECEIVED_TP_DUP_RECEIPT          = "DUP_RECEIPT_FROM_TP";

public static final String RECEIVED_TP_ERROR                = "ERROR_FROM_TP";

public static final String SENT_TP_ERROR                =  "ERROR_SENT_TO_TP";

public static final String SENT_PP_ERROR                  = "ERROR_SENT_TO_PP";

public static final String SEND_TP_ERROR                  = "PACKAGED_ERROR";

public static final String RECEIVED_PP_MESSAGE          = "MESSAGE_FROM_PP";

public static final String SEND_TP_MESSAGE              = "PACKAGED_MESSAGE";

public static final String SENT_TP_MESSAGE              = "MESSAGE_SENT_TO_TP";


public static final String WAIT_TP_RESPONSE                = "WAIT_TP_RESPONSE";

public static final String WAIT_PP_RESPONSE                = "WAIT_PP_RESPONSE";

public static final String WAIT_TP_RECEIPT                  = "WAIT_TP_RECEIPT";




/*
 * Succ/fail status for auditing.
 */
public static final String AUDIT_STATE_EBXML_ACK_TO_PP	= "ACK_TO_PP";
/**
 * The name says STATUS but the value is "COMPLETED_WITH_ERROR", and it is that value that serves
 * as the key.
 */
public static final String AUDIT_STATUS_EBXML_END_WITH_ERROR= "COMPLETED_WITH_ERROR";
/**
 * Prefix shared by resend states: "RESEND_" + "TP_REQUEST" equals the value of RESEND_TP_REQUEST,
 * and the same holds for RESEND_TP_RESPONSE and RESEND_PP_RESPONSE.
 */
public static final String AUDIT_STATE_EBXML_RESEND_PREFIX = "RESEND_";
public static final String AUDIT_STATE_EBXML_SAVE_TO_SWFS	= "SAVE_TO _SWFS";
public static final String AUDIT_STATE_EBMS3_SAVE_SWFS   = "SAVE_STORE_FORWARD";

public static final String RECEIVED_TP_DUP_ACK		        = "DUP_ACK_FROM_TP";

public static final String SEND_TP_DUP_REQUEST               = "DUP_REQUEST_TO_TP";
public static final String SEND_TP_DUP_RECEIPT               = "DUP_RECEIPT_TO_TP";
public static final String SEND_TP_DUP_MESSAGE               = "DUP_MESSAGE_SENT_TO_TP";
public static final String SEND_TP_DUP_EXCEPTION               = "DUP_EXCEPTION_TO_TP";
public static final String RECEIVED_TP_DUP_EXCEPTION        = "DUP_EXCEPTION_FROM_TP";


/**
 * Every constant named with DUP has a value starting with this prefix except
 * NO_DUP_RESPONSE_TO_TP, whose value starts with "NO_"; for example "DUP_" + "ACK_FROM_TP" gives
 * the value of RECEIVED_TP_DUP_ACK.
 */
public static final String AUDIT_STATE_EBXML_DUP_PREFIX	= "DUP_";


}
