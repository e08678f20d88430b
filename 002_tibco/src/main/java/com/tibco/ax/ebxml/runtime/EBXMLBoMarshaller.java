/*
 * Converts a Map of named values for one of seven message types into either a TIBCO Rendezvous
 * message or an XML string, picking the type by an exact string match. On the Rendezvous path,
 * encodeTibrv calls a tibrv_encode method that wraps a typed data sub-message in a fixed envelope
 * with a prefix list. Per-type helpers add one field for each key that is present, turn nested
 * Maps into TradingPartner or Attachment sub-messages, and wrap byte arrays in binary
 * sub-messages. On the XML path, encodeJms calls a jms_encode method that opens a root element
 * declaring the ns0 prefix and appends child elements built by matching jms helpers. These helpers
 * escape text values and Base64-encode byte arrays. No state is kept: every method is static,
 * builds a new message or buffer on each call and only reads the input maps.
 */
package com.tibco.ax.ebxml.runtime;

import com.tibco.ax.fw.xml5.XmlParserUtil;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.util.Base64;

import java.util.Iterator;
import java.util.Map;

/**
 * EBXMLBoMarshaller
 *
 * This class marshals ebXML business object values into a TibrvMsg
 * or into a JMS XML string
 */

public class EBXMLBoMarshaller 
{
	/**
	 * Private so this class always remains "static"
	 */
	private EBXMLBoMarshaller() 
	{
		// nothing
	}

	/**
	 * @param xmlType - the message type e.g. "ResponderRequest"
	 * @param map - a Map of field names to values for that message type
	 * @return a TibrvMsg representing the message, or null for an unknown type
	 * @throws TibrvException
	 */
	public static TibrvMsg encodeTibrv(String xmlType, Map map) throws com.tibco.tibrv.TibrvException
	{
		// Matching is exact and case-sensitive. Because equals is called on the literal, a null
		// xmlType falls through every branch to the null return instead of throwing. For example
		// "Advisory" reaches tibrv_encodeAdvisory, while "advisory" or " Advisory" returns null.
		if ("ResponderRequest".equals(xmlType))
		{
			return tibrv_encodeResponderRequest( map);
		}
		else if ("Advisory".equals(xmlType))
		{
			return tibrv_encodeAdvisory( map);
		}
		else if ("ResponderResponse".equals(xmlType))
		{
			return tibrv_encodeResponderResponse( map);
		}
		else if ("InitiatorRequest".equals(xmlType))
		{
			return tibrv_encodeInitiatorRequest( map);
		}
		else if ("InitiatorAck".equals(xmlType))
		{
			return tibrv_encodeInitiatorAck( map);
		}
		else if ("ResponderAck".equals(xmlType))
		{
			return tibrv_encodeResponderAck( map);
		}
		else if ("InitiatorResponse".equals(xmlType))
		{
			return tibrv_encodeInitiatorResponse( map);
		}
		else
		{
			// No exception signals an unrecognised type, so callers must test for null themselves;
			// a misspelled type name produces no message at all.
			return null;
		}
	}

	/**
	 * Builds the whole ResponderRequest message: three header fields, a prefix list and the data
	 * sub-message from tibrvResponderRequestData. The ^idx^ numbers that helper and its nested
	 * helpers write line up with this list's keys: 1 for the data class, 2 for the attachment
	 * sequence, and 3 for each attachment and each trading-partner record.
	 */
	public static TibrvMsg tibrv_encodeResponderRequest(Map map) throws TibrvException 
	{
		TibrvMsg m;
		TibrvMsg aeMsg = new TibrvMsg();
		// These three header values are the same fixed Short constants in all seven tibrv_encode
		// methods, so envelopes for different types differ only in their prefix list and data.
		aeMsg.add("^pfmt^", new Short((short) 10));
		aeMsg.add("^ver^", new Short((short) 30));
		aeMsg.add("^type^", new Short((short) 1));
		// The prefix list maps "default" and numbered string keys to path strings. Here key 2 is
		// the sequence path and key 3 the class path. ResponderResponse and InitiatorRequest swap
		// these two, so each helper's ^idx^ number only matches the list built by the method that
		// calls it.
		TibrvMsg prefixList = new TibrvMsg();
		m = prefixList;
		m.add("default", "/tibco/public/scalar/ae");
		m.add("1", "/tibco/public/class/ae/ebXML");
		m.add("2", "/tibco/public/sequence/ae/BC");
		m.add("3", "/tibco/public/class/ae/BC");
		// Key 4 repeats the path under "default", so the highest numbered key and "default"
		// resolve to the same string in every list built here.
		m.add("4", "/tibco/public/scalar/ae");
		aeMsg.add("^prefixList^", prefixList);
		// The data sub-message is built in full and then nested under ^data^. A TibrvException
		// raised by any field add inside it leaves this method before aeMsg is returned, so a
		// partly built message is never handed back.
		aeMsg.add("^data^", tibrvResponderRequestData(map));
		return aeMsg;
	}

	/**
	 * Advisory data carries no attachment list, so its list has no sequence entry. Key 2 is the
	 * class path that tibrvAdvisoryHost and tibrvAdvisoryTradingPartner refer to through ^idx^ 2,
	 * and key 3 repeats the default path.
	 */
	public static TibrvMsg tibrv_encodeAdvisory(Map map) throws TibrvException 
	{
		TibrvMsg m;
		TibrvMsg aeMsg = new TibrvMsg();
		aeMsg.add("^pfmt^", new Short((short) 10));
		aeMsg.add("^ver^", new Short((short) 30));
		aeMsg.add("^type^", new Short((short) 1));
		TibrvMsg prefixList = new TibrvMsg();
		m = prefixList;
		m.add("default", "/tibco/public/scalar/ae");
		m.add("1", "/tibco/public/class/ae/ebXML");
		m.add("2", "/tibco/public/class/ae/BC");
		m.add("3", "/tibco/public/scalar/ae");
		aeMsg.add("^prefixList^", prefixList);
		aeMsg.add("^data^", tibrvAdvisoryData(map));
		return aeMsg;
	}

	/**
	 * Same envelope as tibrv_encodeResponderRequest, but keys 2 and 3 are swapped. Key 2 is now
	 * the class path and key 3 the sequence path, matching tibrvResponseAttachment (^idx^ 2) and
	 * tibrvResponseAttachments (^idx^ 3).
	 */
	public static TibrvMsg tibrv_encodeResponderResponse(Map map) throws TibrvException 
	{
		TibrvMsg m;
		TibrvMsg aeMsg = new TibrvMsg();
		aeMsg.add("^pfmt^", new Short((short) 10));
		aeMsg.add("^ver^", new Short((short) 30));
		aeMsg.add("^type^", new Short((short) 1));
		TibrvMsg prefixList = new TibrvMsg();
		m = prefixList;
		m.add("default", "/tibco/public/scalar/ae");
		m.add("1", "/tibco/public/class/ae/ebXML");
		m.add("2", "/tibco/public/class/ae/BC");
		m.add("3", "/tibco/public/sequence/ae/BC");
		m.add("4", "/tibco/public/scalar/ae");
		aeMsg.add("^prefixList^", prefixList);
		aeMsg.add("^data^", tibrvResponderResponseData(map));
		return aeMsg;
	}

	/**
	 * The prefix list is identical to the ResponderResponse one. tibrvInitiatorRequestAttachments
	 * writes ^idx^ 3 for the sequence and tibrvInitiatorRequestAttachment writes ^idx^ 2 for each
	 * element; this data has no nested trading-partner record.
	 */
	public static TibrvMsg tibrv_encodeInitiatorRequest(Map map) throws TibrvException 
	{
		TibrvMsg m;
		TibrvMsg aeMsg = new TibrvMsg();
		aeMsg.add("^pfmt^", new Short((short) 10));
		aeMsg.add("^ver^", new Short((short) 30));
		aeMsg.add("^type^", new Short((short) 1));
		TibrvMsg prefixList = new TibrvMsg();
		m = prefixList;
		m.add("default", "/tibco/public/scalar/ae");
		m.add("1", "/tibco/public/class/ae/ebXML");
		m.add("2", "/tibco/public/class/ae/BC");
		m.add("3", "/tibco/public/sequence/ae/BC");
		m.add("4", "/tibco/public/scalar/ae");
		aeMsg.add("^prefixList^", prefixList);
		aeMsg.add("^data^", tibrvInitiatorRequestData(map));
		return aeMsg;
	}

	/**
	 * Uses the four-entry list, like Advisory, because InitiatorAck data nests host and
	 * trading-partner records at ^idx^ 2 but has no attachments.
	 */
	public static TibrvMsg tibrv_encodeInitiatorAck(Map map) throws TibrvException 
	{
		TibrvMsg m;
		TibrvMsg aeMsg = new TibrvMsg();
		aeMsg.add("^pfmt^", new Short((short) 10));
		aeMsg.add("^ver^", new Short((short) 30));
		aeMsg.add("^type^", new Short((short) 1));
		TibrvMsg prefixList = new TibrvMsg();
		m = prefixList;
		m.add("default", "/tibco/public/scalar/ae");
		m.add("1", "/tibco/public/class/ae/ebXML");
		m.add("2", "/tibco/public/class/ae/BC");
		m.add("3", "/tibco/public/scalar/ae");
		aeMsg.add("^prefixList^", prefixList);
		aeMsg.add("^data^", tibrvInitiatorAckData(map));
		return aeMsg;
	}

	/**
	 * Same four-entry prefix list as InitiatorAck. tibrvResponderAckHost and
	 * tibrvResponderAckTradingPartner both refer to key 2.
	 */
	public static TibrvMsg tibrv_encodeResponderAck(Map map) throws TibrvException 
	{
		TibrvMsg m;
		TibrvMsg aeMsg = new TibrvMsg();
		aeMsg.add("^pfmt^", new Short((short) 10));
		aeMsg.add("^ver^", new Short((short) 30));
		aeMsg.add("^type^", new Short((short) 1));
		TibrvMsg prefixList = new TibrvMsg();
		m = prefixList;
		m.add("default", "/tibco/public/scalar/ae");
		m.add("1", "/tibco/public/class/ae/ebXML");
		m.add("2", "/tibco/public/class/ae/BC");
		m.add("3", "/tibco/public/scalar/ae");
		aeMsg.add("^prefixList^", prefixList);
		aeMsg.add("^data^", tibrvResponderAckData(map));
		return aeMsg;
	}

	/**
	 * The key order matches ResponderRequest. Key 2 is the sequence path used by
	 * tibrvInitiatorResponseAttachments, and key 3 is the class path used by each attachment and
	 * by the fromTP and host records.
	 */
	public static TibrvMsg tibrv_encodeInitiatorResponse(Map map) throws TibrvException 
	{
		TibrvMsg m;
		TibrvMsg aeMsg = new TibrvMsg();
		aeMsg.add("^pfmt^", new Short((short) 10));
		aeMsg.add("^ver^", new Short((short) 30));
		aeMsg.add("^type^", new Short((short) 1));
		TibrvMsg prefixList = new TibrvMsg();
		m = prefixList;
		m.add("default", "/tibco/public/scalar/ae");
		m.add("1", "/tibco/public/class/ae/ebXML");
		m.add("2", "/tibco/public/sequence/ae/BC");
		m.add("3", "/tibco/public/class/ae/BC");
		m.add("4", "/tibco/public/scalar/ae");
		aeMsg.add("^prefixList^", prefixList);
		aeMsg.add("^data^", tibrvInitiatorResponseData(map));
		return aeMsg;
	}

	/**
	 * Builds a TradingPartner sub-message from the name, domain and id entries of a nested map. A
	 * missing key or a null value is simply not added, so an empty map yields a message holding
	 * only ^class^ and ^idx^.
	 */
	private static TibrvMsg tibrvFromTradingPartner(Map map) throws TibrvException 
	{
		Object obj;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "TradingPartner");
		// Index 3 matches the class path in the ResponderRequest prefix list, which belongs to the
		// only caller of this method.
		m.add("^idx^", new Integer(3));
		// Each value is handed to add unchanged, so its field type follows the value's runtime
		// class. A value that add rejects ends the whole encode with TibrvException.
		obj = map.get("name");
		if (obj != null)
			m.add("name", obj);
		obj = map.get("domain");
		if (obj != null)
			m.add("domain", obj);
		obj = map.get("id");
		if (obj != null)
			m.add("id", obj);
		return msg;
	}

	/**
	 * Same body as tibrvFromTradingPartner. Only the field name chosen by
	 * tibrvResponderRequestData, host rather than fromTP, tells the two records apart.
	 */
	private static TibrvMsg tibrvHostTradingPartner(Map map) throws TibrvException 
	{
		Object obj;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "TradingPartner");
		m.add("^idx^", new Integer(3));
		obj = map.get("name");
		if (obj != null)
			m.add("name", obj);
		obj = map.get("domain");
		if (obj != null)
			m.add("domain", obj);
		obj = map.get("id");
		if (obj != null)
			m.add("id", obj);
		return msg;
	}

	/**
	 * Encodes one attachment map as an Attachment sub-message with ^idx^ 3. Text entries are
	 * copied whenever they are non-null, while content is copied only as a byte array and is
	 * wrapped in its own binary sub-message.
	 */
	private static TibrvMsg tibrvAttachment(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "Attachment");
		m.add("^idx^", new Integer(3));
		v = map.get("name");
		if (v != null)
			 m.add("name", v);
		v = map.get("content-type");
		if (v != null)
			 m.add("content-type", v);
		v = map.get("content-id");
		if (v != null)
			 m.add("content-id", v);
		v = map.get("content");
		// instanceof also rejects null. Content held as a String or any other non-byte[] object is
		// therefore dropped without error rather than added as text.
		if (v instanceof byte[]) {
			// The wrapper holds ^class^ "binary", a string ^idx^ of "default" rather than a
			// number, and the bytes under ^value^. Every binary field in this class uses the same
			// three-field shape.
			TibrvMsg m2 = new TibrvMsg();
			m2.add("^class^", "binary");
			m2.add("^idx^", "default");
			m2.add("^value^", v);
			m.add("content", m2);
		}
		v = map.get("fileReference");
		if (v != null)
			 m.add("fileReference", v);
		return msg;
	}

	/**
	 * Wraps a map of attachments in a list message whose ^idx^ 2 matches the ResponderRequest
	 * prefix list. Only the map's values are used and its keys are discarded, so the order of ^1^,
	 * ^2^ and so on follows the map's own iteration order.
	 */
	private static TibrvMsg tibrvAttachments(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "Attachment");
		m.add("^idx^", new Integer(2));
		Iterator it = map.values().iterator();
		int j = 0;
		while (it.hasNext()) {
			v = it.next();
			j++;
			// Each value is cast to Map without a check, unlike jmsAttachments, which skips
			// non-Map values. A String value here throws ClassCastException, and a null value
			// reaches map.get inside tibrvAttachment and throws NullPointerException. With two
			// entries the fields are named ^1^ and ^2^; an empty map leaves only ^class^ and
			// ^idx^.
			m.add("^" + j + "^", tibrvAttachment((Map) v));
		}
		return msg;
	}

	/**
	 * Produces the ResponderRequest data sub-message: ^class^ and ^idx^ 1 first, then one field
	 * per present key in the order of the add calls below. The map must not be null, because the
	 * first get would throw NullPointerException.
	 */
	private static TibrvMsg tibrvResponderRequestData(Map map) throws TibrvException
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "ResponderRequest");
		m.add("^idx^", new Integer(1));
		v = map.get("originalMessage");
		if (v != null)
			 m.add("originalMessage", v);
		v = map.get("resendCount");
		if (v != null)
			 m.add("resendCount", v);
		v = map.get("resend");
		if (v != null)
			 m.add("resend", v);
		v = map.get("standardID");
		if (v != null)
			 m.add("standardID", v);
		// A nested record is added only when its entry is a Map. Any other value, including a
		// String, is skipped rather than copied, so fromTP and host can only be supplied as maps.
		v = map.get("fromTP");
		if (v instanceof Map)
			 m.add("fromTP", tibrvFromTradingPartner((Map) v));
		v = map.get("fromRole");
		if (v != null)
			 m.add("fromRole", v);
		v = map.get("host");
		if (v instanceof Map)
			 m.add("host", tibrvHostTradingPartner((Map) v));
		v = map.get("toRole");
		if (v != null)
			 m.add("toRole", v);
		v = map.get("operationID");
		if (v != null)
			 m.add("operationID", v);
		v = map.get("organization");
		if (v != null)
			 m.add("organization", v);
		v = map.get("businessProcess");
		if (v != null)
			 m.add("businessProcess", v);
		v = map.get("businessProcessVersion");
		if (v != null)
			 m.add("businessProcessVersion", v);
		v = map.get("transactionName");
		if (v != null)
			 m.add("transactionName", v);
		v = map.get("service");
		if (v != null)
			 m.add("service", v);
		v = map.get("serviceType");
		if (v != null)
			 m.add("serviceType", v);
		v = map.get("action");
		if (v != null)
			 m.add("action", v);
		v = map.get("request");
		if (v != null)
			 m.add("request", v);
		// requestFile and binaryRequestFile get only the plain null test. Whatever object is
		// stored under them, string or otherwise, goes to add as-is, unlike binaryRequest.
		v = map.get("requestFile");
		if (v != null)
			 m.add("requestFile", v);
		// Only a byte array produces binaryRequest. The bytes are wrapped in a binary sub-message,
		// the same shape tibrvAttachment uses for content, instead of being added directly.
		v = map.get("binaryRequest");
		if (v instanceof byte[]) {
			TibrvMsg m2 = new TibrvMsg();
			m2.add("^class^", "binary");
			m2.add("^idx^", "default");
			m2.add("^value^", v);
			m.add("binaryRequest", m2);
		}
		v = map.get("binaryRequestFile");
		if (v != null)
			 m.add("binaryRequestFile", v);
		// The attachment entry must itself be a Map whose values are attachment maps; each value
		// becomes one numbered element of the list built by tibrvAttachments.
		v = map.get("attachment");
		if (v instanceof Map)
			 m.add("attachment", tibrvAttachments((Map) v));
		v = map.get("cpaID");
		if (v != null)
			 m.add("cpaID", v);
		v = map.get("conversationID");
		if (v != null)
			 m.add("conversationID", v);
		v = map.get("messageID");
		if (v != null)
			 m.add("messageID", v);
		v = map.get("sequenceNo");
		if (v != null)
			 m.add("sequenceNo", v);
		v = map.get("timeToLive");
		if (v != null)
			 m.add("timeToLive", v);
		// closure is added last here. Field order in the data message is simply the order of these
		// add calls, and it differs between types.
		v = map.get("closure");
		if (v != null)
			 m.add("closure", v);
		return msg;
	}

	/**
	 * Builds the host record for Advisory. It carries ^idx^ 2 because the Advisory prefix list
	 * puts the class path at key 2.
	 */
	private static TibrvMsg tibrvAdvisoryHost(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "TradingPartner");
		m.add("^idx^", new Integer(2));
		v = map.get("name");
		if (v != null)
			 m.add("name", v);
		v = map.get("domain");
		if (v != null)
			 m.add("domain", v);
		v = map.get("id");
		if (v != null)
			 m.add("id", v);
		return msg;
	}

	/**
	 * Same body as tibrvAdvisoryHost; the two differ only in the field name tibrvAdvisoryData
	 * gives them.
	 */
	private static TibrvMsg tibrvAdvisoryTradingPartner(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "TradingPartner");
		m.add("^idx^", new Integer(2));
		v = map.get("name");
		if (v != null)
			 m.add("name", v);
		v = map.get("domain");
		if (v != null)
			 m.add("domain", v);
		v = map.get("id");
		if (v != null)
			 m.add("id", v);
		return msg;
	}

	/**
	 * Advisory data has no binary or attachment fields. It carries transactionID, details,
	 * extraInfo, messageType and transportType, which no other Rendezvous data helper here reads.
	 */
	private static TibrvMsg tibrvAdvisoryData(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "Advisory");
		m.add("^idx^", new Integer(1));
		v = map.get("standardID");
		if (v != null)
			 m.add("standardID", v);
		v = map.get("host");
		if (v instanceof Map)
			 m.add("host", tibrvAdvisoryHost((Map) v));
		// tpName is a flat value added beside the nested tradingPartner record. Both can appear,
		// and neither is derived from the other.
		v = map.get("tpName");
		if (v != null)
			 m.add("tpName", v);
		v = map.get("tradingPartner");
		if (v instanceof Map)
			 m.add("tradingPartner", tibrvAdvisoryTradingPartner((Map) v));
		v = map.get("operationID");
		if (v != null)
			 m.add("operationID", v);
		v = map.get("transactionID");
		if (v != null)
			 m.add("transactionID", v);
		v = map.get("statusCode");
		if (v != null)
			 m.add("statusCode", v);
		v = map.get("statusMsg");
		if (v != null)
			 m.add("statusMsg", v);
		v = map.get("details");
		if (v != null)
			 m.add("details", v);
		v = map.get("extraInfo");
		if (v != null)
			 m.add("extraInfo", v);
		v = map.get("closure");
		if (v != null)
			 m.add("closure", v);
		v = map.get("organization");
		if (v != null)
			 m.add("organization", v);
		v = map.get("businessProcess");
		if (v != null)
			 m.add("businessProcess", v);
		v = map.get("businessProcessVersion");
		if (v != null)
			 m.add("businessProcessVersion", v);
		v = map.get("transactionName");
		if (v != null)
			 m.add("transactionName", v);
		v = map.get("service");
		if (v != null)
			 m.add("service", v);
		v = map.get("serviceType");
		if (v != null)
			 m.add("serviceType", v);
		v = map.get("action");
		if (v != null)
			 m.add("action", v);
		v = map.get("cpaID");
		if (v != null)
			 m.add("cpaID", v);
		v = map.get("conversationID");
		if (v != null)
			 m.add("conversationID", v);
		v = map.get("messageID");
		if (v != null)
			 m.add("messageID", v);
		v = map.get("sequenceNo");
		if (v != null)
			 m.add("sequenceNo", v);
		v = map.get("trackingID");
		if (v != null)
			 m.add("trackingID", v);
		v = map.get("messageType");
		if (v != null)
			 m.add("messageType", v);
		v = map.get("transportType");
		if (v != null)
			 m.add("transportType", v);
		return msg;
	}

	/**
	 * Attachment element for ResponderResponse. It uses ^idx^ 2 because this type's prefix list
	 * puts the class path at key 2; apart from that index, the body matches tibrvAttachment.
	 */
	private static TibrvMsg tibrvResponseAttachment(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "Attachment");
		m.add("^idx^", new Integer(2));
		v = map.get("name");
		if (v != null)
			 m.add("name", v);
		v = map.get("content-type");
		if (v != null)
			 m.add("content-type", v);
		v = map.get("content-id");
		if (v != null)
			 m.add("content-id", v);
		v = map.get("content");
		if (v instanceof byte[]) {
			TibrvMsg m2 = new TibrvMsg();
			m2.add("^class^", "binary");
			m2.add("^idx^", "default");
			m2.add("^value^", v);
			m.add("content", m2);
		}
		v = map.get("fileReference");
		if (v != null)
			 m.add("fileReference", v);
		return msg;
	}

	/**
	 * List wrapper for ResponderResponse attachments, with ^idx^ 3 matching key 3 of its prefix
	 * list. As in tibrvAttachments, each value is cast to Map without a check and named ^1^, ^2^
	 * and so on in iteration order.
	 */
	private static TibrvMsg tibrvResponseAttachments(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "Attachment");
		m.add("^idx^", new Integer(3));
		Iterator it = map.values().iterator();
		int j = 0;
		while (it.hasNext()) {
			v = it.next();
			j++;
			m.add("^" + j + "^", tibrvResponseAttachment((Map) v));
		}
		return msg;
	}
	/**
	 * ResponderResponse data carries status, a text or binary response, attachments and delivery
	 * flags such as dupElimination and ackRequested. It has no nested trading-partner record.
	 */
	private static TibrvMsg tibrvResponderResponseData(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "ResponderResponse");
		m.add("^idx^", new Integer(1));
		v = map.get("standardID");
		if (v != null)
			 m.add("standardID", v);
		v = map.get("statusCode");
		if (v != null)
			 m.add("statusCode", v);
		v = map.get("statusMsg");
		if (v != null)
			 m.add("statusMsg", v);
		// response and binaryResponse are read independently, so a map may produce either, both or
		// neither. binaryResponse is kept only when it is a byte array.
		v = map.get("response");
		if (v != null)
			 m.add("response", v);
		v = map.get("binaryResponse");
		if (v instanceof byte[]) {
			TibrvMsg m2 = new TibrvMsg();
			m2.add("^class^", "binary");
			m2.add("^idx^", "default");
			m2.add("^value^", v);
			m.add("binaryResponse", m2);
		}
		v = map.get("attachment");
		if (v instanceof Map)
			 m.add("attachment", tibrvResponseAttachments((Map) v));
		v = map.get("closure");
		if (v != null)
			 m.add("closure", v);
		v = map.get("businessDocumentName");
		if (v != null)
			 m.add("businessDocumentName", v);
		v = map.get("messageID");
		if (v != null)
			 m.add("messageID", v);
		// The flag values pass through untouched, so the field type is whatever the caller stored,
		// for example a Boolean or a String.
		v = map.get("dupElimination");
		if (v != null)
			 m.add("dupElimination", v);
		v = map.get("ackRequested");
		if (v != null)
			 m.add("ackRequested", v);
		v = map.get("ackSignatureRequested");
		if (v != null)
			 m.add("ackSignatureRequested", v);
		v = map.get("timeToLive");
		if (v != null)
			 m.add("timeToLive", v);
		v = map.get("trackingID");
		if (v != null)
			 m.add("trackingID", v);
		return msg;
	}

	/**
	 * Element builder for InitiatorRequest attachments; ^idx^ 2 is the class path in the
	 * InitiatorRequest prefix list.
	 */
	private static TibrvMsg tibrvInitiatorRequestAttachment(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "Attachment");
		m.add("^idx^", new Integer(2));
		v = map.get("name");
		if (v != null)
			 m.add("name", v);
		v = map.get("content-type");
		if (v != null)
			 m.add("content-type", v);
		v = map.get("content-id");
		if (v != null)
			 m.add("content-id", v);
		v = map.get("content");
		if (v instanceof byte[]) {
			TibrvMsg m2 = new TibrvMsg();
			m2.add("^class^", "binary");
			m2.add("^idx^", "default");
			m2.add("^value^", v);
			m.add("content", m2);
		}
		v = map.get("fileReference");
		if (v != null)
			 m.add("fileReference", v);
		return msg;
	}

	/**
	 * List wrapper with ^idx^ 3, the sequence key for InitiatorRequest. Values are cast to Map
	 * without a check and numbered from ^1^ in iteration order.
	 */
	private static TibrvMsg tibrvInitiatorRequestAttachments(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "Attachment");
		m.add("^idx^", new Integer(3));
		Iterator it = map.values().iterator();
		int j = 0;
		while (it.hasNext()) {
			v = it.next();
			j++;
			m.add("^" + j + "^", tibrvInitiatorRequestAttachment((Map) v));
		}
		return msg;
	}

	/**
	 * InitiatorRequest data names host and partner through the flat fields hostDomain, hostID,
	 * tpName and tpDomain instead of nested records. It has sequenced but no sequenceNo, and it
	 * reads no cpaID, service, serviceType or action.
	 */
	private static TibrvMsg tibrvInitiatorRequestData(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "InitiatorRequest");
		m.add("^idx^", new Integer(1));
		v = map.get("originalMessage");
		if (v != null)
			 m.add("originalMessage", v);
		v = map.get("resendCount");
		if (v != null)
			 m.add("resendCount", v);
		v = map.get("resend");
		if (v != null)
			 m.add("resend", v);
		v = map.get("standardID");
		if (v != null)
			 m.add("standardID", v);
		v = map.get("hostDomain");
		if (v != null)
			 m.add("hostDomain", v);
		v = map.get("hostID");
		if (v != null)
			 m.add("hostID", v);
		v = map.get("tpName");
		if (v != null)
			 m.add("tpName", v);
		v = map.get("tpDomain");
		if (v != null)
			 m.add("tpDomain", v);
		v = map.get("operationID");
		if (v != null)
			 m.add("operationID", v);
		v = map.get("organization");
		if (v != null)
			 m.add("organization", v);
		v = map.get("businessProcess");
		if (v != null)
			 m.add("businessProcess", v);
		v = map.get("businessProcessVersion");
		if (v != null)
			 m.add("businessProcessVersion", v);
		v = map.get("transactionName");
		if (v != null)
			 m.add("transactionName", v);
		v = map.get("request");
		if (v != null)
			 m.add("request", v);
		// binaryRequest goes through the same byte[]-only binary wrapper as in ResponderRequest.
		// This type has no requestFile or binaryRequestFile entry.
		v = map.get("binaryRequest");
		if (v instanceof byte[]) {
			TibrvMsg m2 = new TibrvMsg();
			m2.add("^class^", "binary");
			m2.add("^idx^", "default");
			m2.add("^value^", v);
			m.add("binaryRequest", m2);
		}
		v = map.get("attachment");
		if (v instanceof Map)
			 m.add("attachment", tibrvInitiatorRequestAttachments((Map) v));
		v = map.get("conversationID");
		if (v != null)
			 m.add("conversationID", v);
		v = map.get("messageID");
		if (v != null)
			 m.add("messageID", v);
		v = map.get("dupElimination");
		if (v != null)
			 m.add("dupElimination", v);
		v = map.get("ackRequested");
		if (v != null)
			 m.add("ackRequested", v);
		v = map.get("ackSignatureRequested");
		if (v != null)
			 m.add("ackSignatureRequested", v);
		v = map.get("sequenced");
		if (v != null)
			 m.add("sequenced", v);
		v = map.get("timeToLive");
		if (v != null)
			 m.add("timeToLive", v);
		v = map.get("closure");
		if (v != null)
			 m.add("closure", v);
		v = map.get("trackingID");
		if (v != null)
			 m.add("trackingID", v);
		return msg;
	}
	/**
	 * Host record for InitiatorAck, with ^idx^ 2 matching the class path at key 2 of its prefix
	 * list.
	 */
	private static TibrvMsg tibrvInitiatorAckHost(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "TradingPartner");
		m.add("^idx^", new Integer(2));
		v = map.get("name");
		if (v != null)
			 m.add("name", v);
		v = map.get("domain");
		if (v != null)
			 m.add("domain", v);
		v = map.get("id");
		if (v != null)
			 m.add("id", v);
		return msg;
	}

	/**
	 * Same body as tibrvInitiatorAckHost; tibrvInitiatorAckData adds it under tradingPartner.
	 */
	private static TibrvMsg tibrvInitiatorAckTradingPartner(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "TradingPartner");
		m.add("^idx^", new Integer(2));
		v = map.get("name");
		if (v != null)
			 m.add("name", v);
		v = map.get("domain");
		if (v != null)
			 m.add("domain", v);
		v = map.get("id");
		if (v != null)
			 m.add("id", v);
		return msg;
	}

	/**
	 * InitiatorAck data holds identifiers and process names but no status fields. host and
	 * tradingPartner are included only when they are supplied as maps.
	 */
	private static TibrvMsg tibrvInitiatorAckData(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "InitiatorAck");
		m.add("^idx^", new Integer(1));
		v = map.get("standardID");
		if (v != null)
			 m.add("standardID", v);
		v = map.get("host");
		if (v instanceof Map)
			 m.add("host", tibrvInitiatorAckHost((Map) v));
		v = map.get("tradingPartner");
		if (v instanceof Map)
			 m.add("tradingPartner", tibrvInitiatorAckTradingPartner((Map) v));
		v = map.get("tpName");
		if (v != null)
			 m.add("tpName", v);
		v = map.get("operationID");
		if (v != null)
			 m.add("operationID", v);
		v = map.get("organization");
		if (v != null)
			 m.add("organization", v);
		v = map.get("businessProcess");
		if (v != null)
			 m.add("businessProcess", v);
		v = map.get("businessProcessVersion");
		if (v != null)
			 m.add("businessProcessVersion", v);
		v = map.get("transactionName");
		if (v != null)
			 m.add("transactionName", v);
		v = map.get("cpaID");
		if (v != null)
			 m.add("cpaID", v);
		v = map.get("conversationID");
		if (v != null)
			 m.add("conversationID", v);
		v = map.get("messageID");
		if (v != null)
			 m.add("messageID", v);
		v = map.get("sequenceNo");
		if (v != null)
			 m.add("sequenceNo", v);
		v = map.get("closure");
		if (v != null)
			 m.add("closure", v);
		v = map.get("trackingID");
		if (v != null)
			 m.add("trackingID", v);
		return msg;
	}

	/**
	 * Host record for ResponderAck, with ^idx^ 2 as in that type's four-entry prefix list.
	 */
	private static TibrvMsg tibrvResponderAckHost(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "TradingPartner");
		m.add("^idx^", new Integer(2));
		v = map.get("name");
		if (v != null)
			 m.add("name", v);
		v = map.get("domain");
		if (v != null)
			 m.add("domain", v);
		v = map.get("id");
		if (v != null)
			 m.add("id", v);
		return msg;
	}

	/**
	 * Same body as tibrvResponderAckHost, added under tradingPartner.
	 */
	private static TibrvMsg tibrvResponderAckTradingPartner(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "TradingPartner");
		m.add("^idx^", new Integer(2));
		v = map.get("name");
		if (v != null)
			 m.add("name", v);
		v = map.get("domain");
		if (v != null)
			 m.add("domain", v);
		v = map.get("id");
		if (v != null)
			 m.add("id", v);
		return msg;
	}

	/**
	 * ResponderAck data is the only helper that reads operationType. Unlike InitiatorAck, it also
	 * carries statusCode and statusMsg.
	 */
	private static TibrvMsg tibrvResponderAckData(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "ResponderAck");
		m.add("^idx^", new Integer(1));
		v = map.get("standardID");
		if (v != null)
			 m.add("standardID", v);
		v = map.get("statusCode");
		if (v != null)
			 m.add("statusCode", v);
		v = map.get("statusMsg");
		if (v != null)
			 m.add("statusMsg", v);
		v = map.get("host");
		if (v instanceof Map)
			 m.add("host", tibrvResponderAckHost((Map) v));
		v = map.get("tradingPartner");
		if (v instanceof Map)
			 m.add("tradingPartner", tibrvResponderAckTradingPartner((Map) v));
		v = map.get("operationType");
		if (v != null)
			 m.add("operationType", v);
		v = map.get("closure");
		if (v != null)
			 m.add("closure", v);
		v = map.get("operationID");
		if (v != null)
			 m.add("operationID", v);
		v = map.get("organization");
		if (v != null)
			 m.add("organization", v);
		v = map.get("businessProcess");
		if (v != null)
			 m.add("businessProcess", v);
		v = map.get("businessProcessVersion");
		if (v != null)
			 m.add("businessProcessVersion", v);
		v = map.get("transactionName");
		if (v != null)
			 m.add("transactionName", v);
		v = map.get("cpaID");
		if (v != null)
			 m.add("cpaID", v);
		v = map.get("conversationID");
		if (v != null)
			 m.add("conversationID", v);
		v = map.get("messageID");
		if (v != null)
			 m.add("messageID", v);
		v = map.get("sequenceNo");
		if (v != null)
			 m.add("sequenceNo", v);
		v = map.get("trackingID");
		if (v != null)
			 m.add("trackingID", v);
		return msg;
	}

	/**
	 * fromTP record for InitiatorResponse, using ^idx^ 3, the class path in that type's prefix
	 * list. The local is named m2 but plays the same role as m in the other builders.
	 */
	private static TibrvMsg tibrvInitiatorResponseFromTP(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m2 = msg;
		m2.add("^class^", "TradingPartner");
		m2.add("^idx^", new Integer(3));
		v = map.get("name");
		if (v != null)
			 m2.add("name", v);
		v = map.get("domain");
		if (v != null)
			 m2.add("domain", v);
		v = map.get("id");
		if (v != null)
			 m2.add("id", v);
		return msg;
	}

	/**
	 * Same body as tibrvInitiatorResponseFromTP, added under host.
	 */
	private static TibrvMsg tibrvInitiatorResponseHost(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "TradingPartner");
		m.add("^idx^", new Integer(3));
		v = map.get("name");
		if (v != null)
			 m.add("name", v);
		v = map.get("domain");
		if (v != null)
			 m.add("domain", v);
		v = map.get("id");
		if (v != null)
			 m.add("id", v);
		return msg;
	}

	/**
	 * Attachment element with ^idx^ 3, since the InitiatorResponse prefix list puts the class path
	 * at key 3.
	 */
	private static TibrvMsg tibrvInitiatorResponseAttachment(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "Attachment");
		m.add("^idx^", new Integer(3));
		v = map.get("name");
		if (v != null)
			 m.add("name", v);
		v = map.get("content-type");
		if (v != null)
			 m.add("content-type", v);
		v = map.get("content-id");
		if (v != null)
			 m.add("content-id", v);
		v = map.get("content");
		if (v instanceof byte[]) {
			TibrvMsg m2 = new TibrvMsg();
			m2.add("^class^", "binary");
			m2.add("^idx^", "default");
			m2.add("^value^", v);
			m.add("content", m2);
		}
		v = map.get("fileReference");
		if (v != null)
			 m.add("fileReference", v);
		return msg;
	}

	/**
	 * List wrapper with ^idx^ 2, the sequence path in the InitiatorResponse prefix list. Values
	 * are cast to Map without a check and named ^1^, ^2^ and so on.
	 */
	private static TibrvMsg tibrvInitiatorResponseAttachments(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "Attachment");
		m.add("^idx^", new Integer(2));
		Iterator it = map.values().iterator();
		int j = 0;
		while (it.hasNext()) {
			v = it.next();
			j++;
			m.add("^" + j + "^", tibrvInitiatorResponseAttachment((Map) v));
		}
		return msg;
	}
	/**
	 * InitiatorResponse data combines the nested fromTP and host records of a request with the
	 * status, response, binary and attachment fields of a response.
	 */
	private static TibrvMsg tibrvInitiatorResponseData(Map map) throws TibrvException 
	{
		Object v;
		TibrvMsg msg = new TibrvMsg();

		TibrvMsg m = msg;
		m.add("^class^", "InitiatorResponse");
		m.add("^idx^", new Integer(1));
		v = map.get("standardID");
		if (v != null)
			 m.add("standardID", v);
		// fromTP and host come from separate helpers even though both produce the same
		// TradingPartner shape. A non-Map entry for either is left out without error.
		v = map.get("fromTP");
		if (v instanceof Map)
			 m.add("fromTP", tibrvInitiatorResponseFromTP((Map) v));
		v = map.get("host");
		if (v instanceof Map)
			 m.add("host", tibrvInitiatorResponseHost((Map) v));
		v = map.get("fromRole");
		if (v != null)
			 m.add("fromRole", v);
		v = map.get("toRole");
		if (v != null)
			 m.add("toRole", v);
		v = map.get("operationID");
		if (v != null)
			 m.add("operationID", v);
		v = map.get("organization");
		if (v != null)
			 m.add("organization", v);
		v = map.get("businessProcess");
		if (v != null)
			 m.add("businessProcess", v);
		v = map.get("businessProcessVersion");
		if (v != null)
			 m.add("businessProcessVersion", v);
		v = map.get("transactionName");
		if (v != null)
			 m.add("transactionName", v);
		v = map.get("statusCode");
		if (v != null)
			 m.add("statusCode", v);
		v = map.get("statusMsg");
		if (v != null)
			 m.add("statusMsg", v);
		v = map.get("response");
		if (v != null)
			 m.add("response", v);
		v = map.get("binaryResponse");
		if (v instanceof byte[]) {
			TibrvMsg m2 = new TibrvMsg();
			m2.add("^class^", "binary");
			m2.add("^idx^", "default");
			m2.add("^value^", v);
			m.add("binaryResponse", m2);
		}
		v = map.get("attachment");
		if (v instanceof Map)
			 m.add("attachment", tibrvInitiatorResponseAttachments((Map) v));
		v = map.get("cpaID");
		if (v != null)
			 m.add("cpaID", v);
		v = map.get("conversationID");
		if (v != null)
			 m.add("conversationID", v);
		v = map.get("messageID");
		if (v != null)
			 m.add("messageID", v);
		v = map.get("sequenceNo");
		if (v != null)
			 m.add("sequenceNo", v);
		v = map.get("businessDocumentName");
		if (v != null)
			 m.add("businessDocumentName", v);
		v = map.get("timeToLive");
		if (v != null)
			 m.add("timeToLive", v);
		v = map.get("closure");
		if (v != null)
			 m.add("closure", v);
		v = map.get("trackingID");
		if (v != null)
			 m.add("trackingID", v);
		return msg;
	}
	/**
	 * Same dispatch as encodeTibrv but returning XML text: matching is exact and case-sensitive,
	 * and a null or unknown type gives null. The broad throws clause passes on whatever the
	 * escaping or encoding helpers raise.
	 */
	public static String encodeJms(String xmlType, Map map) throws java.lang.Exception 
	{
		if ("ResponderRequest".equals(xmlType))
		{
			return jms_encodeResponderRequest( map);
		}
		else if ("Advisory".equals(xmlType))
		{
			return jms_encodeAdvisory( map);
		}
		else if ("ResponderResponse".equals(xmlType))
		{
			return jms_encodeResponderResponse( map);
		}
		else if ("InitiatorRequest".equals(xmlType))
		{
			return jms_encodeInitiatorRequest( map);
		}
		else if ("InitiatorAck".equals(xmlType))
		{
			return jms_encodeInitiatorAck( map);
		}
		else if ("ResponderAck".equals(xmlType))
		{
			return jms_encodeResponderAck( map);
		}
		else if ("InitiatorResponse".equals(xmlType))
		{
			return jms_encodeInitiatorResponse( map);
		}
		// Reached for a null or unrecognised type; no exception is thrown, so the caller must test
		// for null.
		return null;
	}

	/**
	 * Wraps the ResponderRequest children in a root element that declares the ns0 prefix itself,
	 * so every child tag written with ns0 resolves against that declaration. For example, a map
	 * holding only standardID "x" yields the root start tag, then
	 * <ns0:standardID>x</ns0:standardID>, then the closing root tag.
	 */
	public static String jms_encodeResponderRequest(Map map) throws java.lang.Exception 
	{
		// 10240 is only the starting capacity. StringBuffer grows past it, so large payloads are
		// not cut short.
		StringBuffer xml = new StringBuffer(10240);
		// The start tag is left open so the namespace attribute can follow; the closing tag
		// appended below must use the same qualified name.
		xml.append("<").append("ns0:ResponderRequest ");
		xml.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
		xml.append(jmsRequestData(map));
		xml.append("</ns0:ResponderRequest>");
		return xml.toString();
	}

	/**
	 * Advisory root. Its children come from jmsAdvisoryData, in the same field order as
	 * tibrvAdvisoryData.
	 */
	public static String jms_encodeAdvisory(Map map) throws java.lang.Exception 
	{
		StringBuffer xml = new StringBuffer(10240);
		xml.append("<").append("ns0:Advisory ");
		xml.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
		xml.append(jmsAdvisoryData(map));
		xml.append("</ns0:Advisory>");
		return xml.toString();
	}

	/**
	 * ResponderResponse root. Any attachments appear as repeated ns0:attachment children placed
	 * directly under this root.
	 */
	public static String jms_encodeResponderResponse(Map map) throws java.lang.Exception 
	{
		StringBuffer xml = new StringBuffer(10240);
		xml.append("<").append("ns0:ResponderResponse ");
		xml.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
		xml.append(jmsResponderResponseData(map));
		xml.append("</ns0:ResponderResponse>");
		return xml.toString();
	}

	/**
	 * InitiatorRequest root wrapping the escaped children from jmsInitiatorRequestData.
	 */
	public static String jms_encodeInitiatorRequest(Map map) throws java.lang.Exception 
	{
		StringBuffer xml = new StringBuffer(10240);
		xml.append("<").append("ns0:InitiatorRequest ");
		xml.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
		xml.append(jmsInitiatorRequestData(map));
		xml.append("</ns0:InitiatorRequest>");
		return xml.toString();
	}

	/**
	 * InitiatorAck root wrapping the output of jmsInitiatorAckData.
	 */
	public static String jms_encodeInitiatorAck(Map map) throws java.lang.Exception 
	{
		StringBuffer xml = new StringBuffer(10240);
		xml.append("<").append("ns0:InitiatorAck ");
		xml.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
		xml.append(jmsInitiatorAckData(map));
		xml.append("</ns0:InitiatorAck>");
		return xml.toString();
	}

	/**
	 * ResponderAck root wrapping the output of jmsResponderAckData.
	 */
	public static String jms_encodeResponderAck(Map map) throws java.lang.Exception 
	{
		StringBuffer xml = new StringBuffer(10240);
		xml.append("<").append("ns0:ResponderAck ");
		xml.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
		xml.append(jmsResponderAckData(map));
		xml.append("</ns0:ResponderAck>");
		return xml.toString();
	}

	/**
	 * InitiatorResponse root wrapping the output of jmsInitiatorResponseData.
	 */
	public static String jms_encodeInitiatorResponse(Map map) throws java.lang.Exception 
	{
		StringBuffer xml = new StringBuffer(10240);
		xml.append("<").append("ns0:InitiatorResponse ");
		xml.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
		xml.append(jmsInitiatorResponseData(map));
		xml.append("</ns0:InitiatorResponse>");
		return xml.toString();
	}

	/**
	 * Writes the fromTP element for a ResponderRequest. The enclosing tags are written even when
	 * name, domain and id are all absent, so an empty map still yields an empty fromTP element.
	 */
	private static StringBuffer jmsFromTradingPartner(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:fromTP>");
		obj = map.get("name");
		// The value is converted with toString and passed through XmlParserUtil.entityEscape
		// before it is placed between the tags; an Integer 7, for instance, becomes the text 7.
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("domain");
		if (obj != null)
			buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
		obj = map.get("id");
		if (obj != null)
			buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
		buf.append("</ns0:fromTP>");
		return buf;
	}

	/**
	 * Same as jmsFromTradingPartner but with host as the element name. The tag name in the XML
	 * comes from this method, not from the caller.
	 */
	private static StringBuffer jmsHostTradingPartner(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:host>");
		obj = map.get("name");
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("domain");
		if (obj != null)
			buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
		obj = map.get("id");
		if (obj != null)
			buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
		buf.append("</ns0:host>");
		return buf;
	}

	/**
	 * Writes one ns0:attachment element. Text entries are escaped, while content, when it is a
	 * byte array, is written as Base64.encode output without escaping.
	 */
	private static StringBuffer jmsAttachment(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:attachment>");
		obj = map.get("name");
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("content-type");
		if (obj != null)
			buf.append("<ns0:content-type>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-type>");
		obj = map.get("content-id");
		if (obj != null)
			buf.append("<ns0:content-id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-id>");
		obj = map.get("content");
		// A content value that is not a byte array, including a String, is left out entirely, as
		// in the Rendezvous attachment builders.
		if (obj instanceof byte[])
			buf.append("<ns0:content>").append(Base64.encode((byte[]) obj)).append("</ns0:content>");
		obj = map.get("fileReference");
		if (obj != null)
			buf.append("<ns0:fileReference>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:fileReference>");
		buf.append("</ns0:attachment>");
		return buf;
	}

	/**
	 * Unlike the Rendezvous path, attachments get no wrapping list element. Each Map value adds
	 * one ns0:attachment sibling, in the map's iteration order. Non-Map and null values are
	 * skipped, and an empty map appends nothing.
	 */
	private static StringBuffer jmsAttachments(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer();
		Object obj;
		Iterator it = map.values().iterator();
		while (it.hasNext()) {
			obj = it.next();
			if (obj instanceof Map)
				buf.append(jmsAttachment((Map) obj));
		}
		return buf;
	}

	/**
	 * Returns only the ResponderRequest children; jms_encodeResponderRequest supplies the root.
	 * Fields appear in the same order as in tibrvResponderRequestData, and a null value produces
	 * no element at all rather than an empty one.
	 */
	private static StringBuffer jmsRequestData(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		obj = map.get("originalMessage");
		if (obj != null)
			buf.append("<ns0:originalMessage>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:originalMessage>");
		obj = map.get("resendCount");
		if (obj != null)
			buf.append("<ns0:resendCount>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:resendCount>");
		obj = map.get("resend");
		if (obj != null)
			buf.append("<ns0:resend>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:resend>");
		obj = map.get("standardID");
		if (obj != null)
			buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
		obj = map.get("fromTP");
		// Nested records are written only when the entry is a Map. The child builder writes the
		// whole element, its own tags included.
		if (obj instanceof Map)
			buf.append(jmsFromTradingPartner((Map) obj));
		obj = map.get("fromRole");
		if (obj != null)
			buf.append("<ns0:fromRole>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:fromRole>");
		obj = map.get("host");
		if (obj instanceof Map)
			buf.append(jmsHostTradingPartner((Map) obj));
		obj = map.get("toRole");
		if (obj != null)
			buf.append("<ns0:toRole>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:toRole>");
		obj = map.get("operationID");
		if (obj != null)
			buf.append("<ns0:operationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationID>");
		obj = map.get("organization");
		if (obj != null)
			buf.append("<ns0:organization>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:organization>");
		obj = map.get("businessProcess");
		if (obj != null)
			buf.append("<ns0:businessProcess>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcess>");
		obj = map.get("businessProcessVersion");
		if (obj != null)
			buf.append("<ns0:businessProcessVersion>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcessVersion>");
		obj = map.get("transactionName");
		if (obj != null)
			buf.append("<ns0:transactionName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionName>");
		obj = map.get("service");
		if (obj != null)
			buf.append("<ns0:service>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:service>");
		obj = map.get("serviceType");
		if (obj != null)
			buf.append("<ns0:serviceType>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:serviceType>");
		obj = map.get("action");
		if (obj != null)
			buf.append("<ns0:action>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:action>");
		obj = map.get("request");
		if (obj != null)
			buf.append("<ns0:request>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:request>");
		obj = map.get("requestFile");
		if (obj != null)
			buf.append("<ns0:requestFile>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:requestFile>");
		obj = map.get("binaryRequest");
		// A binary field becomes Base64.encode text of the bytes; entity escaping is not applied
		// to it.
		if (obj instanceof byte[])
			buf.append("<ns0:binaryRequest>").append(Base64.encode((byte[]) obj)).append("</ns0:binaryRequest>");
		// binaryRequestFile is treated as text: only its toString result is written, whatever
		// object it holds.
		obj = map.get("binaryRequestFile");
		if (obj != null)
			buf.append("<ns0:binaryRequestFile>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:binaryRequestFile>");
		obj = map.get("attachment");
		// Attachment elements are spliced in here, so they appear between binaryRequestFile and
		// cpaID in the output.
		if (obj instanceof Map)
			buf.append(jmsAttachments((Map) obj));
		obj = map.get("cpaID");
		if (obj != null)
			buf.append("<ns0:cpaID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:cpaID>");
		obj = map.get("conversationID");
		if (obj != null)
			buf.append("<ns0:conversationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:conversationID>");
		obj = map.get("messageID");
		if (obj != null)
			buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
		obj = map.get("sequenceNo");
		if (obj != null)
			buf.append("<ns0:sequenceNo>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:sequenceNo>");
		obj = map.get("timeToLive");
		if (obj != null)
			buf.append("<ns0:timeToLive>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:timeToLive>");
		obj = map.get("closure");
		if (obj != null)
			buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
		return buf;
	}

	/**
	 * Host element for Advisory, with the same shape as jmsHostTradingPartner.
	 */
	private static StringBuffer jmsAdvisoryHost(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:host>");
		obj = map.get("name");
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("domain");
		if (obj != null)
			buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
		obj = map.get("id");
		if (obj != null)
			buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
		buf.append("</ns0:host>");
		return buf;
	}

	/**
	 * Writes tradingPartner with name, domain and id children; the enclosing tags are written even
	 * when the map holds none of them.
	 */
	private static StringBuffer jmsAdvisoryTradingPartner(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:tradingPartner>");
		obj = map.get("name");
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("domain");
		if (obj != null)
			buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
		obj = map.get("id");
		if (obj != null)
			buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
		buf.append("</ns0:tradingPartner>");
		return buf;
	}

	/**
	 * Advisory children, in the same order as tibrvAdvisoryData. If only statusCode 200 and
	 * statusMsg "OK" are present, the result is
	 * <ns0:statusCode>200</ns0:statusCode><ns0:statusMsg>OK</ns0:statusMsg>.
	 */
	private static StringBuffer jmsAdvisoryData(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		obj = map.get("standardID");
		if (obj != null)
			buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
		obj = map.get("host");
		if (obj instanceof Map)
			buf.append(jmsAdvisoryHost((Map) obj));
		obj = map.get("tpName");
		if (obj != null)
			buf.append("<ns0:tpName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:tpName>");
		obj = map.get("tradingPartner");
		if (obj instanceof Map)
			buf.append(jmsAdvisoryTradingPartner((Map) obj));
		obj = map.get("operationID");
		if (obj != null)
			buf.append("<ns0:operationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationID>");
		obj = map.get("transactionID");
		if (obj != null)
			buf.append("<ns0:transactionID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionID>");
		obj = map.get("statusCode");
		if (obj != null)
			buf.append("<ns0:statusCode>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusCode>");
		obj = map.get("statusMsg");
		if (obj != null)
			buf.append("<ns0:statusMsg>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusMsg>");
		obj = map.get("details");
		if (obj != null)
			buf.append("<ns0:details>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:details>");
		obj = map.get("extraInfo");
		if (obj != null)
			buf.append("<ns0:extraInfo>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:extraInfo>");
		obj = map.get("closure");
		if (obj != null)
			buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
		obj = map.get("organization");
		if (obj != null)
			buf.append("<ns0:organization>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:organization>");
		obj = map.get("businessProcess");
		if (obj != null)
			buf.append("<ns0:businessProcess>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcess>");
		obj = map.get("businessProcessVersion");
		if (obj != null)
			buf.append("<ns0:businessProcessVersion>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcessVersion>");
		obj = map.get("transactionName");
		if (obj != null)
			buf.append("<ns0:transactionName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionName>");
		obj = map.get("service");
		if (obj != null)
			buf.append("<ns0:service>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:service>");
		obj = map.get("serviceType");
		if (obj != null)
			buf.append("<ns0:serviceType>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:serviceType>");
		obj = map.get("action");
		if (obj != null)
			buf.append("<ns0:action>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:action>");
		obj = map.get("cpaID");
		if (obj != null)
			buf.append("<ns0:cpaID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:cpaID>");
		obj = map.get("conversationID");
		if (obj != null)
			buf.append("<ns0:conversationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:conversationID>");
		obj = map.get("messageID");
		if (obj != null)
			buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
		obj = map.get("sequenceNo");
		if (obj != null)
			buf.append("<ns0:sequenceNo>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:sequenceNo>");
		obj = map.get("trackingID");
		if (obj != null)
			buf.append("<ns0:trackingID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:trackingID>");
		obj = map.get("messageType");
		if (obj != null)
			buf.append("<ns0:messageType>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageType>");
		obj = map.get("transportType");
		if (obj != null)
			buf.append("<ns0:transportType>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transportType>");
		return buf;
	}

	/**
	 * Attachment element for ResponderResponse. Its output is identical to jmsAttachment, because
	 * the XML form carries no index that could differ between types.
	 */
	private static StringBuffer jmsResponseAttachment(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:attachment>");
		obj = map.get("name");
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("content-type");
		if (obj != null)
			buf.append("<ns0:content-type>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-type>");
		obj = map.get("content-id");
		if (obj != null)
			buf.append("<ns0:content-id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-id>");
		obj = map.get("content");
		if (obj instanceof byte[])
			buf.append("<ns0:content>").append(Base64.encode((byte[]) obj)).append("</ns0:content>");
		obj = map.get("fileReference");
		if (obj != null)
			buf.append("<ns0:fileReference>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:fileReference>");
		buf.append("</ns0:attachment>");
		return buf;
	}

	/**
	 * Appends one attachment element per Map value and skips anything else; nothing is appended
	 * for an empty map.
	 */
	private static StringBuffer jmsResponseAttachments(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer();
		Object obj;
		Iterator it = map.values().iterator();
		while (it.hasNext()) {
			obj = it.next();
			if (obj instanceof Map)
				buf.append(jmsResponseAttachment((Map) obj));
		}
		return buf;
	}
	/**
	 * ResponderResponse children in the same order as tibrvResponderResponseData; response and
	 * binaryResponse may both appear.
	 */
	private static StringBuffer jmsResponderResponseData(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		obj = map.get("standardID");
		if (obj != null)
			buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
		obj = map.get("statusCode");
		if (obj != null)
			buf.append("<ns0:statusCode>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusCode>");
		obj = map.get("statusMsg");
		if (obj != null)
			buf.append("<ns0:statusMsg>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusMsg>");
		obj = map.get("response");
		if (obj != null)
			buf.append("<ns0:response>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:response>");
		obj = map.get("binaryResponse");
		if (obj instanceof byte[])
			buf.append("<ns0:binaryResponse>").append(Base64.encode((byte[]) obj)).append("</ns0:binaryResponse>");
		obj = map.get("attachment");
		// Attachments follow binaryResponse and precede closure in the output.
		if (obj instanceof Map)
			buf.append(jmsResponseAttachments((Map) obj));
		obj = map.get("closure");
		if (obj != null)
			buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
		obj = map.get("businessDocumentName");
		if (obj != null)
			buf.append("<ns0:businessDocumentName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessDocumentName>");
		obj = map.get("messageID");
		if (obj != null)
			buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
		obj = map.get("dupElimination");
		if (obj != null)
			buf.append("<ns0:dupElimination>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:dupElimination>");
		obj = map.get("ackRequested");
		if (obj != null)
			buf.append("<ns0:ackRequested>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:ackRequested>");
		obj = map.get("ackSignatureRequested");
		if (obj != null)
			buf.append("<ns0:ackSignatureRequested>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:ackSignatureRequested>");
		obj = map.get("timeToLive");
		if (obj != null)
			buf.append("<ns0:timeToLive>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:timeToLive>");
		obj = map.get("trackingID");
		if (obj != null)
			buf.append("<ns0:trackingID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:trackingID>");
		return buf;
	}

	/**
	 * InitiatorRequest attachment element, with the same output shape as jmsAttachment.
	 */
	private static StringBuffer jmsInitiatorRequestAttachment(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:attachment>");
		obj = map.get("name");
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("content-type");
		if (obj != null)
			buf.append("<ns0:content-type>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-type>");
		obj = map.get("content-id");
		if (obj != null)
			buf.append("<ns0:content-id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-id>");
		obj = map.get("content");
		if (obj instanceof byte[])
			buf.append("<ns0:content>").append(Base64.encode((byte[]) obj)).append("</ns0:content>");
		obj = map.get("fileReference");
		if (obj != null)
			buf.append("<ns0:fileReference>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:fileReference>");
		buf.append("</ns0:attachment>");
		return buf;
	}

	/**
	 * Collects InitiatorRequest attachment elements in iteration order, skipping non-Map values.
	 */
	private static StringBuffer jmsInitiatorRequestAttachments(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer();
		Object obj;
		Iterator it = map.values().iterator();
		while (it.hasNext()) {
			obj = it.next();
			if (obj instanceof Map)
				buf.append(jmsInitiatorRequestAttachment((Map) obj));
		}
		return buf;
	}
	/**
	 * InitiatorRequest children. Host and partner appear as the flat elements hostDomain, hostID,
	 * tpName and tpDomain, not as nested host or fromTP elements.
	 */
	private static StringBuffer jmsInitiatorRequestData(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		obj = map.get("originalMessage");
		if (obj != null)
			buf.append("<ns0:originalMessage>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:originalMessage>");
		obj = map.get("resendCount");
		if (obj != null)
			buf.append("<ns0:resendCount>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:resendCount>");
		obj = map.get("resend");
		if (obj != null)
			buf.append("<ns0:resend>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:resend>");
		obj = map.get("standardID");
		if (obj != null)
			buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
		obj = map.get("hostDomain");
		if (obj != null)
			buf.append("<ns0:hostDomain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:hostDomain>");
		obj = map.get("hostID");
		if (obj != null)
			buf.append("<ns0:hostID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:hostID>");
		obj = map.get("tpName");
		if (obj != null)
			buf.append("<ns0:tpName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:tpName>");
		obj = map.get("tpDomain");
		if (obj != null)
			buf.append("<ns0:tpDomain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:tpDomain>");
		obj = map.get("operationID");
		if (obj != null)
			buf.append("<ns0:operationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationID>");
		obj = map.get("organization");
		if (obj != null)
			buf.append("<ns0:organization>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:organization>");
		obj = map.get("businessProcess");
		if (obj != null)
			buf.append("<ns0:businessProcess>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcess>");
		obj = map.get("businessProcessVersion");
		if (obj != null)
			buf.append("<ns0:businessProcessVersion>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcessVersion>");
		obj = map.get("transactionName");
		if (obj != null)
			buf.append("<ns0:transactionName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionName>");
		obj = map.get("request");
		if (obj != null)
			buf.append("<ns0:request>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:request>");
		obj = map.get("binaryRequest");
		if (obj instanceof byte[])
			buf.append("<ns0:binaryRequest>").append(Base64.encode((byte[]) obj)).append("</ns0:binaryRequest>");
		obj = map.get("attachment");
		if (obj instanceof Map)
			buf.append(jmsInitiatorRequestAttachments((Map) obj));
		obj = map.get("conversationID");
		if (obj != null)
			buf.append("<ns0:conversationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:conversationID>");
		obj = map.get("messageID");
		if (obj != null)
			buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
		obj = map.get("dupElimination");
		if (obj != null)
			buf.append("<ns0:dupElimination>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:dupElimination>");
		obj = map.get("ackRequested");
		if (obj != null)
			buf.append("<ns0:ackRequested>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:ackRequested>");
		obj = map.get("ackSignatureRequested");
		if (obj != null)
			buf.append("<ns0:ackSignatureRequested>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:ackSignatureRequested>");
		// InitiatorRequest is the only type here with a sequenced element, and it writes no
		// sequenceNo.
		obj = map.get("sequenced");
		if (obj != null)
			buf.append("<ns0:sequenced>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:sequenced>");
		obj = map.get("timeToLive");
		if (obj != null)
			buf.append("<ns0:timeToLive>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:timeToLive>");
		obj = map.get("closure");
		if (obj != null)
			buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
		obj = map.get("trackingID");
		if (obj != null)
			buf.append("<ns0:trackingID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:trackingID>");
		return buf;
	}

	/**
	 * Host element for InitiatorAck; the tags are written even for an empty map.
	 */
	private static StringBuffer jmsInitiatorAckHost(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:host>");
		obj = map.get("name");
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("domain");
		if (obj != null)
			buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
		obj = map.get("id");
		if (obj != null)
			buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
		buf.append("</ns0:host>");
		return buf;
	}

	/**
	 * tradingPartner element for InitiatorAck; the tags are written even if all three children are
	 * absent.
	 */
	private static StringBuffer jmsInitiatorAckTradingPartner(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:tradingPartner>");
		obj = map.get("name");
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("domain");
		if (obj != null)
			buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
		obj = map.get("id");
		if (obj != null)
			buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
		buf.append("</ns0:tradingPartner>");
		return buf;
	}

	/**
	 * InitiatorAck children, in the same order as tibrvInitiatorAckData, with no status or binary
	 * fields.
	 */
	private static StringBuffer jmsInitiatorAckData(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		obj = map.get("standardID");
		if (obj != null)
			buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
		obj = map.get("host");
		if (obj instanceof Map)
			buf.append(jmsInitiatorAckHost((Map) obj));
		obj = map.get("tradingPartner");
		if (obj instanceof Map)
			buf.append(jmsInitiatorAckTradingPartner((Map) obj));
		obj = map.get("tpName");
		if (obj != null)
			buf.append("<ns0:tpName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:tpName>");
		obj = map.get("operationID");
		if (obj != null)
			buf.append("<ns0:operationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationID>");
		obj = map.get("organization");
		if (obj != null)
			buf.append("<ns0:organization>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:organization>");
		obj = map.get("businessProcess");
		if (obj != null)
			buf.append("<ns0:businessProcess>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcess>");
		obj = map.get("businessProcessVersion");
		if (obj != null)
			buf.append("<ns0:businessProcessVersion>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcessVersion>");
		obj = map.get("transactionName");
		if (obj != null)
			buf.append("<ns0:transactionName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionName>");
		obj = map.get("cpaID");
		if (obj != null)
			buf.append("<ns0:cpaID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:cpaID>");
		obj = map.get("conversationID");
		if (obj != null)
			buf.append("<ns0:conversationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:conversationID>");
		obj = map.get("messageID");
		if (obj != null)
			buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
		obj = map.get("sequenceNo");
		if (obj != null)
			buf.append("<ns0:sequenceNo>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:sequenceNo>");
		obj = map.get("closure");
		if (obj != null)
			buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
		obj = map.get("trackingID");
		if (obj != null)
			buf.append("<ns0:trackingID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:trackingID>");
		return buf;
	}

	/**
	 * Host element for ResponderAck, with the same output shape as the other host builders.
	 */
	private static StringBuffer jmsResponderAckHost(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:host>");
		obj = map.get("name");
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("domain");
		if (obj != null)
			buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
		obj = map.get("id");
		if (obj != null)
			buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
		buf.append("</ns0:host>");
		return buf;
	}

	/**
	 * tradingPartner element for ResponderAck, written even when the map is empty.
	 */
	private static StringBuffer jmsResponderAckTradingPartner(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:tradingPartner>");
		obj = map.get("name");
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("domain");
		if (obj != null)
			buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
		obj = map.get("id");
		if (obj != null)
			buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
		buf.append("</ns0:tradingPartner>");
		return buf;
	}

	/**
	 * ResponderAck children. operationType appears only here, and closure comes before
	 * operationID, matching the Rendezvous helper.
	 */
	private static StringBuffer jmsResponderAckData(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		obj = map.get("standardID");
		if (obj != null)
			buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
		obj = map.get("statusCode");
		if (obj != null)
			buf.append("<ns0:statusCode>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusCode>");
		obj = map.get("statusMsg");
		if (obj != null)
			buf.append("<ns0:statusMsg>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusMsg>");
		obj = map.get("host");
		if (obj instanceof Map)
			buf.append(jmsResponderAckHost((Map) obj));
		obj = map.get("tradingPartner");
		if (obj instanceof Map)
			buf.append(jmsResponderAckTradingPartner((Map) obj));
		obj = map.get("operationType");
		if (obj != null)
			buf.append("<ns0:operationType>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationType>");
		obj = map.get("closure");
		if (obj != null)
			buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
		obj = map.get("operationID");
		if (obj != null)
			buf.append("<ns0:operationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationID>");
		obj = map.get("organization");
		if (obj != null)
			buf.append("<ns0:organization>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:organization>");
		obj = map.get("businessProcess");
		if (obj != null)
			buf.append("<ns0:businessProcess>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcess>");
		obj = map.get("businessProcessVersion");
		if (obj != null)
			buf.append("<ns0:businessProcessVersion>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcessVersion>");
		obj = map.get("transactionName");
		if (obj != null)
			buf.append("<ns0:transactionName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionName>");
		obj = map.get("cpaID");
		if (obj != null)
			buf.append("<ns0:cpaID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:cpaID>");
		obj = map.get("conversationID");
		if (obj != null)
			buf.append("<ns0:conversationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:conversationID>");
		obj = map.get("messageID");
		if (obj != null)
			buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
		obj = map.get("sequenceNo");
		if (obj != null)
			buf.append("<ns0:sequenceNo>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:sequenceNo>");
		obj = map.get("trackingID");
		if (obj != null)
			buf.append("<ns0:trackingID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:trackingID>");
		return buf;
	}

	/**
	 * fromTP element for InitiatorResponse, with the same output as jmsFromTradingPartner.
	 */
	private static StringBuffer jmsInitiatorResponseFromTP(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:fromTP>");
		obj = map.get("name");
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("domain");
		if (obj != null)
			buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
		obj = map.get("id");
		if (obj != null)
			buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
		buf.append("</ns0:fromTP>");
		return buf;
	}

	/**
	 * host element for InitiatorResponse, with the same output as jmsHostTradingPartner.
	 */
	private static StringBuffer jmsInitiatorResponseHost(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:host>");
		obj = map.get("name");
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("domain");
		if (obj != null)
			buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
		obj = map.get("id");
		if (obj != null)
			buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
		buf.append("</ns0:host>");
		return buf;
	}

	/**
	 * InitiatorResponse attachment element. content becomes Base64 text only when it is a byte
	 * array.
	 */
	private static StringBuffer jmsInitiatorResponseAttachment(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		buf.append("<ns0:attachment>");
		obj = map.get("name");
		if (obj != null)
			buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
		obj = map.get("content-type");
		if (obj != null)
			buf.append("<ns0:content-type>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-type>");
		obj = map.get("content-id");
		if (obj != null)
			buf.append("<ns0:content-id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-id>");
		obj = map.get("content");
		if (obj instanceof byte[])
			buf.append("<ns0:content>").append(Base64.encode((byte[]) obj)).append("</ns0:content>");
		obj = map.get("fileReference");
		if (obj != null)
			buf.append("<ns0:fileReference>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:fileReference>");
		buf.append("</ns0:attachment>");
		return buf;
	}

	/**
	 * Appends one attachment element per Map value, in iteration order.
	 */
	private static StringBuffer jmsInitiatorResponseAttachments(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer();
		Object obj;
		Iterator it = map.values().iterator();
		while (it.hasNext()) {
			obj = it.next();
			if (obj instanceof Map)
				buf.append(jmsInitiatorResponseAttachment((Map) obj));
		}
		return buf;
	}
	/**
	 * InitiatorResponse children, ordered as in tibrvInitiatorResponseData: nested fromTP and host
	 * first, then roles, process names, status, response and attachments, and finally identifiers
	 * and closure.
	 */
	private static StringBuffer jmsInitiatorResponseData(Map map) throws java.lang.Exception 
	{
		StringBuffer buf = new StringBuffer(512);
		Object obj;
		obj = map.get("standardID");
		if (obj != null)
			buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
		obj = map.get("fromTP");
		if (obj instanceof Map)
			buf.append(jmsInitiatorResponseFromTP((Map) obj));
		obj = map.get("host");
		if (obj instanceof Map)
			buf.append(jmsInitiatorResponseHost((Map) obj));
		obj = map.get("fromRole");
		if (obj != null)
			buf.append("<ns0:fromRole>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:fromRole>");
		obj = map.get("toRole");
		if (obj != null)
			buf.append("<ns0:toRole>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:toRole>");
		obj = map.get("operationID");
		if (obj != null)
			buf.append("<ns0:operationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationID>");
		obj = map.get("organization");
		if (obj != null)
			buf.append("<ns0:organization>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:organization>");
		obj = map.get("businessProcess");
		if (obj != null)
			buf.append("<ns0:businessProcess>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcess>");
		obj = map.get("businessProcessVersion");
		if (obj != null)
			buf.append("<ns0:businessProcessVersion>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcessVersion>");
		obj = map.get("transactionName");
		if (obj != null)
			buf.append("<ns0:transactionName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionName>");
		obj = map.get("statusCode");
		if (obj != null)
			buf.append("<ns0:statusCode>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusCode>");
		obj = map.get("statusMsg");
		if (obj != null)
			buf.append("<ns0:statusMsg>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusMsg>");
		obj = map.get("response");
		if (obj != null)
			buf.append("<ns0:response>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:response>");
		obj = map.get("binaryResponse");
		// binaryResponse is written as Base64 text and is not escaped.
		if (obj instanceof byte[])
			buf.append("<ns0:binaryResponse>").append(Base64.encode((byte[]) obj)).append("</ns0:binaryResponse>");
		obj = map.get("attachment");
		if (obj instanceof Map)
			buf.append(jmsInitiatorResponseAttachments((Map) obj));
		obj = map.get("cpaID");
		if (obj != null)
			buf.append("<ns0:cpaID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:cpaID>");
		obj = map.get("conversationID");
		if (obj != null)
			buf.append("<ns0:conversationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:conversationID>");
		obj = map.get("messageID");
		if (obj != null)
			buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
		obj = map.get("sequenceNo");
		if (obj != null)
			buf.append("<ns0:sequenceNo>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:sequenceNo>");
		obj = map.get("businessDocumentName");
		if (obj != null)
			buf.append("<ns0:businessDocumentName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessDocumentName>");
		obj = map.get("timeToLive");
		if (obj != null)
			buf.append("<ns0:timeToLive>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:timeToLive>");
		obj = map.get("closure");
		if (obj != null)
			buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
		obj = map.get("trackingID");
		if (obj != null)
			buf.append("<ns0:trackingID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:trackingID>");
		return buf;
	}
}
