/*
 * Turns message data held in nested Maps into either a TIBCO Rendezvous TibrvMsg or an XML string,
 * for seven kinds of message: ResponderRequest, Advisory, ResponderResponse, InitiatorRequest,
 * InitiatorAck, ResponderAck and InitiatorResponse. encodeTibrv and encodeJms take a type name and
 * pass the map to that type's public encoder. For Rendezvous, the encoder wraps a body built by a
 * private builder in a header and prefixList envelope; for XML, it wraps the builder's child
 * elements in a namespaced root element. Each builder reads a fixed list of keys in a fixed order
 * and skips absent ones. Nested Maps go to helper builders for trading partners, attachments,
 * message properties and payload info. All methods are static and keep no state between calls.
 */
package com.tibco.ax.ebms3.runtime;

import com.tibco.ax.fw.xml5.XmlParserUtil;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.util.Base64;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static members. Each Rendezvous builder has an XML twin further down that reads the
 * same keys in the same order. The differences are in the attachment, property and payload-info
 * helpers and in the InitiatorRequest token fields, each noted where it occurs.
 */
public class EBMS3BoMarshaller {

    /**
     * Private so no instance can be created; every entry point is a static method.
     */
    private EBMS3BoMarshaller(){}
 
    /**
     * Encode the given map for the specified request type into a TIBRV message.
     * 
     * @param reqType   the request type.
     * @param values  the data.
     * @return  A TIBRV message containing the encoded data, or null for an unknown request type.
     * @throws TibrvException
     */    
    public static TibrvMsg encodeTibrv(String reqType, Map values) throws TibrvException {

        // The constant is on the left of equals, so a null reqType matches no branch and the
        // method returns null instead of throwing. The comparison is case-sensitive, so
        // "responderRequest" also returns null. The values map is not checked here; a null map
        // fails with NullPointerException on the first get inside the chosen builder.
        if ("ResponderRequest".equals(reqType)) {
            return EBMS3BoMarshaller.tibrv_encodeResponderRequest(values);
        }
        else if ("Advisory".equals(reqType)) {
            return EBMS3BoMarshaller.tibrv_encodeAdvisory(values);
        }
        else if ("ResponderResponse".equals(reqType)) {
            return EBMS3BoMarshaller.tibrv_encodeResponderResponse(values);
        }
        else if ("InitiatorRequest".equals(reqType)) {
            return EBMS3BoMarshaller.tibrv_encodeInitiatorRequest(values);
        }
        else if ("InitiatorAck".equals(reqType)) {
            return EBMS3BoMarshaller.tibrv_encodeInitiatorAck(values);
        }
        else if ("ResponderAck".equals(reqType)) {
            return EBMS3BoMarshaller.tibrv_encodeResponderAck(values);
        }
        else if ("InitiatorResponse".equals(reqType)) {
            return EBMS3BoMarshaller.tibrv_encodeInitiatorResponse(values);
        }
        else return null;
    }


    // Tibrv encoders
    public static TibrvMsg tibrv_encodeResponderRequest(Map values) throws TibrvException {

        // Builds the outer message in three parts: three Short header fields, a prefixList
        // sub-message, and the body under ^data^. The header values 10, 30 and 1 are the same in
        // all seven Rendezvous encoders; only the prefixList entries and the body builder differ
        // from one encoder to the next.
        TibrvMsg aeMsg = new TibrvMsg();
        aeMsg.add("^pfmt^",new Short((short)10));
        aeMsg.add("^ver^", new Short((short)30));
        aeMsg.add("^type^", new Short ((short)1));
        // The ^idx^ numbers written by the body builders match keys in this list. The
        // ResponderRequest body writes 1, which matches the ebXML class path. The list from
        // buildAttachments writes 2, which matches the sequence path. Each attachment and each
        // TradingPartner (buildFromTp, buildHostTp) writes 3, which matches the BC class path.
        // Reordering these entries changes that pairing for every nested part.
        TibrvMsg prefixList = new TibrvMsg();
        prefixList.add("default", "/tibco/public/scalar/ae");
        prefixList.add("1","/tibco/public/class/ae/ebXML");
        prefixList.add("2","/tibco/public/sequence/ae/BC");
        prefixList.add("3","/tibco/public/class/ae/BC");
        // Key 4 and the default entry name the same scalar path.
        prefixList.add("4","/tibco/public/scalar/ae");
        aeMsg.add("^prefixList^", prefixList);
        // The whole body is built before it is added. A TibrvException or ClassCastException from
        // any nested builder therefore reaches the caller, and no partially filled envelope is
        // returned.
        aeMsg.add("^data^", EBMS3BoMarshaller.buildResponderRequest(values));
        return aeMsg;
    }

    public static TibrvMsg tibrv_encodeAdvisory(Map values) throws TibrvException {

        TibrvMsg aeMsg = new TibrvMsg();
        aeMsg.add("^pfmt^",new Short((short)10));
        aeMsg.add("^ver^", new Short((short)30));
        aeMsg.add("^type^", new Short ((short)1));
        // The Advisory list has no sequence entry, and buildAdvisory writes no attachment list.
        // Its host and tradingPartner sub-messages write ^idx^ 2, which matches the BC class path
        // at key 2 here.
        TibrvMsg prefixList = new TibrvMsg();
        prefixList.add("default", "/tibco/public/scalar/ae");
        prefixList.add("1","/tibco/public/class/ae/ebXML");
        prefixList.add("2","/tibco/public/class/ae/BC");
        prefixList.add("3","/tibco/public/scalar/ae");
        aeMsg.add("^prefixList^", prefixList);
        aeMsg.add("^data^", EBMS3BoMarshaller.buildAdvisory(values));
        return aeMsg;
    }

    public static TibrvMsg tibrv_encodeResponderResponse(Map values) throws TibrvException {

        TibrvMsg aeMsg = new TibrvMsg();
        aeMsg.add("^pfmt^",new Short((short)10));
        aeMsg.add("^ver^", new Short((short)30));
        aeMsg.add("^type^", new Short ((short)1));
        // Keys 2 and 3 are swapped compared with ResponderRequest: here 2 is the BC class path and
        // 3 the sequence path. buildResponderResponseAttachments writes ^idx^ 3 and each
        // attachment writes ^idx^ 2 to match. Reusing buildAttachments here would pair the list
        // with the class path and each attachment with the sequence path.
        TibrvMsg prefixList = new TibrvMsg();
        prefixList.add("default", "/tibco/public/scalar/ae");
        prefixList.add("1","/tibco/public/class/ae/ebXML");
        prefixList.add("2","/tibco/public/class/ae/BC");
        prefixList.add("3","/tibco/public/sequence/ae/BC");
        prefixList.add("4","/tibco/public/scalar/ae");
        aeMsg.add("^prefixList^", prefixList);
        aeMsg.add("^data^", EBMS3BoMarshaller.buildResponderResponse(values));
        return aeMsg;
    }

    public static TibrvMsg tibrv_encodeInitiatorRequest(Map values) throws TibrvException {

        TibrvMsg aeMsg = new TibrvMsg();
        aeMsg.add("^pfmt^",new Short((short)10));
        aeMsg.add("^ver^", new Short((short)30));
        aeMsg.add("^type^", new Short ((short)1));
        // Same layout as ResponderResponse: buildInitiatorRequestAttachments writes ^idx^ 3
        // (sequence) and each attachment writes 2 (BC class). The two token builders write ^idx^
        // 4, which matches the scalar path at key 4.
        TibrvMsg prefixList = new TibrvMsg();
        prefixList.add("default", "/tibco/public/scalar/ae");
        prefixList.add("1","/tibco/public/class/ae/ebXML");
        prefixList.add("2","/tibco/public/class/ae/BC");
        prefixList.add("3","/tibco/public/sequence/ae/BC");
        prefixList.add("4","/tibco/public/scalar/ae");
        aeMsg.add("^prefixList^", prefixList);
        aeMsg.add("^data^", EBMS3BoMarshaller.buildInitiatorRequest(values));
        return aeMsg;
    }

    public static TibrvMsg tibrv_encodeInitiatorAck(Map values) throws TibrvException {

        TibrvMsg aeMsg = new TibrvMsg();
        aeMsg.add("^pfmt^",new Short((short)10));
        aeMsg.add("^ver^", new Short((short)30));
        aeMsg.add("^type^", new Short ((short)1));
        // Same four entries as the Advisory list. The InitiatorAck host and tradingPartner helpers
        // write ^idx^ 2, matching the BC class path.
        TibrvMsg prefixList = new TibrvMsg();
        prefixList.add("default", "/tibco/public/scalar/ae");
        prefixList.add("1","/tibco/public/class/ae/ebXML");
        prefixList.add("2","/tibco/public/class/ae/BC");
        prefixList.add("3","/tibco/public/scalar/ae");
        aeMsg.add("^prefixList^", prefixList);
        aeMsg.add("^data^", EBMS3BoMarshaller.buildInitiatorAck(values));
        return aeMsg;
    }

    public static TibrvMsg tibrv_encodeResponderAck(Map values) throws TibrvException {

        TibrvMsg aeMsg = new TibrvMsg();
        aeMsg.add("^pfmt^",new Short((short)10));
        aeMsg.add("^ver^", new Short((short)30));
        aeMsg.add("^type^", new Short ((short)1));
        // Same four entries as InitiatorAck. buildResponderAckHost and
        // buildResponderAckTradingPartner write ^idx^ 2 for the BC class path.
        TibrvMsg prefixList = new TibrvMsg();
        prefixList.add("default", "/tibco/public/scalar/ae");
        prefixList.add("1","/tibco/public/class/ae/ebXML");
        prefixList.add("2","/tibco/public/class/ae/BC");
        prefixList.add("3","/tibco/public/scalar/ae");
        aeMsg.add("^prefixList^", prefixList);
        // Adds the body in the same way as the other encoders; the ResponderAck body carries no
        // nested lists, only its host and tradingPartner sub-messages.
        aeMsg.add("^data^", EBMS3BoMarshaller.buildResponderAck(values));

        return aeMsg;
    }

    public static TibrvMsg tibrv_encodeInitiatorResponse(Map values) throws TibrvException {

        TibrvMsg aeMsg = new TibrvMsg();
        aeMsg.add("^pfmt^",new Short((short)10));
        aeMsg.add("^ver^", new Short((short)30));
        aeMsg.add("^type^", new Short ((short)1));
        // Same layout as ResponderRequest: 2 is the sequence path, matching
        // buildInitiatorResponseAttachments. 3 is the BC class path, matching each attachment and
        // the fromTP and host sub-messages.
        TibrvMsg prefixList = new TibrvMsg();
        prefixList.add("default", "/tibco/public/scalar/ae");
        prefixList.add("1","/tibco/public/class/ae/ebXML");
        prefixList.add("2","/tibco/public/sequence/ae/BC");
        prefixList.add("3","/tibco/public/class/ae/BC");
        prefixList.add("4","/tibco/public/scalar/ae");
        aeMsg.add("^prefixList^", prefixList);
        aeMsg.add("^data^", EBMS3BoMarshaller.buildInitiatorResponse(values));
        return aeMsg;
    }

    // private builders
    private static TibrvMsg buildFromTp(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "TradingPartner");
        msg.add("^idx^", new Integer(3));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("domain");
        if(obj != null) {
            msg.add("domain",obj);
        }
        obj = values.get("id");
        if(obj != null) {
            msg.add("id",obj);
        }
        return msg;
    }

    /**
     * Gives exactly the output of buildFromTp for the same map; buildResponderRequest uses it for
     * the host entry, and a change to one method does not reach the other.
     */
    private static TibrvMsg buildHostTp(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "TradingPartner");
        msg.add("^idx^", new Integer(3));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("domain");
        if(obj != null) {
            msg.add("domain",obj);
        }
        obj = values.get("id");
        if(obj != null) {
            msg.add("id",obj);
        }
        return msg;
    }

    /**
     * Builds one attachment sub-message. Its ^idx^ 3 matches the BC class path of the
     * ResponderRequest prefixList. name, content-type, content-id and fileReference are copied as
     * given when not null.
     */
    private static TibrvMsg buildAttachment(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "Attachment");
        msg.add("^idx^", new Integer(3));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("content-type");
        if(obj != null) {
            msg.add("content-type",obj);
        }
        obj = values.get("content-id");
        if(obj != null) {
            msg.add("content-id",obj);
        }
        obj = values.get("content");
        // content is written only for a byte[] of at least one byte; a zero-length array, a String
        // or any other type is dropped without error. The bytes sit inside a nested message tagged
        // binary whose ^idx^ is the String "default", not one of the Integer indexes used
        // elsewhere.
        if(obj instanceof byte[] && ((byte[]) obj).length > 0) {
            TibrvMsg binaryMsg = new TibrvMsg();
            binaryMsg.add("^class^", "binary");
            binaryMsg.add("^idx^", "default");
            binaryMsg.add("^value^", obj);
            msg.add("content",binaryMsg);
        }
        obj = values.get("fileReference");
        if(obj != null) {
            msg.add("fileReference",obj);
        }
        // PartInfo is cast to Map without a type test, so a non-Map value throws
        // ClassCastException. Inside getPartInfo, by contrast, Schema and PartProperties are
        // checked with instanceof and skipped when they are not Maps.
        obj = values.get("PartInfo");
        if(obj != null) {
            msg.add("PartInfo", EBMS3BoMarshaller.getPartInfo((Map) obj));
        }
        return msg;

    }

    /**
     * Only the map's values are used; its keys are dropped and replaced by a counter. The list's
     * ^idx^ 2 matches the sequence path of the ResponderRequest prefixList.
     */
    private static TibrvMsg buildAttachments(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "Attachment");
        msg.add("^idx^", new Integer(2));
        int j = 0;
        // Numbering follows the map's iteration order. For a map holding attachments a, b and c,
        // the fields ^1^, ^2^ and ^3^ get them in whatever order the Map yields them; an ordered
        // map gives a stable numbering. Each value is cast to Map, so a non-Map throws
        // ClassCastException, and a null value fails on the first get in buildAttachment.
        for (Iterator it = values.values().iterator(); it.hasNext();) {
            Object obj = it.next();
            j++;
            msg.add("^"      //index start from 1
                    + String.valueOf(j) + "^", EBMS3BoMarshaller.buildAttachment((Map) obj));
        }
        return msg;
    }

    /**
     * Always returns a MessageProperties sub-message; when Property is missing or not a Map it
     * holds only its marker fields. The four builders that accept MessageProperties share it, so
     * its ^idx^ 5 is the same for every request type.
     */
    private static TibrvMsg getMessageProperties(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "MessageProperties");
        msg.add("^idx^", new Integer(5));
        Object obj = values.get("Property");
        if (obj != null && obj instanceof Map) {
            msg.add("Property", EBMS3BoMarshaller.getProperties((Map) obj));
        }
        return msg;
    }

    /**
     * Reads only the PartInfo key; other entries are ignored. A PartInfo that is absent or not a
     * Map leaves a PayloadInfo with just its marker fields. The XML helper jmsGetPayloadInfo also
     * accepts part maps stored directly under other keys, so the two forms can differ for the same
     * input.
     */
    private static TibrvMsg getPayloadInfo(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "PayloadInfo");
        msg.add("^idx^", new Integer(2));
        Object partInfosObj = values.get("PartInfo");
        if(partInfosObj instanceof Map) {
            Map partInfos = (Map)partInfosObj;
            msg.add("PartInfo", getPartInfos(partInfos));
        }
        return msg;
    }

    /**
     * Each original key is kept in the field name, so a key of 1 gives ^1^ and a key "a" gives
     * ^a^. Non-Map values are skipped rather than failing. Entries follow the map's iteration
     * order.
     */
    private static TibrvMsg getPartInfos(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "PartInfo");
        msg.add("^idx^", new Integer(3));

        for (Iterator iter = values.keySet().iterator();iter.hasNext();) {
            Object key = iter.next();
            Object partInfoMapObj = values.get(key);
            if(partInfoMapObj instanceof Map) {
                // Builds the part entry from the value found under this key.
                msg.add("^" + key + "^",getPartInfo((Map)partInfoMapObj));
            }
        }
        return msg;
    }

    /**
     * href and Description are cast to String before the blank test, so a non-String value throws
     * ClassCastException. Null, empty and whitespace-only strings are left out, following
     * StringUtils.isNotBlank. Schema and PartProperties are added only when they are Maps, so a
     * wrong type is skipped silently. Fields are written in the order href, Description, Schema,
     * PartProperties.
     */
    private static TibrvMsg getPartInfo(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "PartInfo");
        msg.add("^idx^", new Integer(4));
        Object partProp = values.get("PartProperties");
        Object schema = values.get("Schema");
        String href = (String)values.get("href");
        String des = (String)values.get("Description");
        if(StringUtils.isNotBlank(href)) {
            msg.add("href", href);
        }
        if(StringUtils.isNotBlank(des)) {
            msg.add("Description", des);
        }
        if (schema != null && schema instanceof Map) {
            Map schmap = (Map)schema;
            msg.add("Schema", getSchema(schmap));
        }
        if(partProp instanceof Map) {
            Map propMap = (Map)partProp;
            msg.add("PartProperties", getPartProps(propMap));
        }
        return msg;
    }

    /**
     * Each of location, version and namespace must be a String or absent; any other type throws
     * ClassCastException at the cast. Blank ones are skipped, so a map holding only blanks yields
     * a Schema with just its marker fields.
     */
    private static TibrvMsg getSchema(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "Schema");
        msg.add("^idx^",new Integer(5));
        String location = (String) values.get("location");
        String version = (String) values.get("version");
        String namespace = (String) values.get("namespace");
        if(StringUtils.isNotBlank(location))
            msg.add("location",location);
        if(StringUtils.isNotBlank(version))
            msg.add("version",version);
        if(StringUtils.isNotBlank(namespace))
            msg.add("namespace",namespace);
        return msg;
    }

    /**
     * Works like getMessageProperties under a PartProperties tag. Both delegate to getProperties,
     * so a Property list is built the same way whether it belongs to the message or to a part.
     */
    private static TibrvMsg getPartProps(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "PartProperties");
        msg.add("^idx^", new Integer(5));
        Object obj = values.get("Property");
        if (obj != null && obj instanceof Map) {
            msg.add("Property", EBMS3BoMarshaller.getProperties((Map)obj));
        }
        return msg;
    }

    /**
     * Expects Integer keys and Map values. Any other key type throws ClassCastException at the
     * cast, and a null value throws NullPointerException at prop.get. Each entry becomes a
     * sub-message named ^key^; for example, key 2 mapped to name "x" and value "y" gives field ^2^
     * holding name x and value y.
     */
    private static TibrvMsg getProperties(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "Property");
        msg.add("^idx^", new Integer(6));
        // Entries follow the map's iteration order, and each key appears verbatim in its field
        // name.
        for(Iterator iter= values.keySet().iterator();iter.hasNext();) {
            Integer key = (Integer)iter.next();
            Map prop = (Map)values.get(key);
            TibrvMsg kvmsg = new TibrvMsg();
            kvmsg.add("^class^", "Property");
            kvmsg.add("^idx^",new Integer(7));
            // The name is cast to String, so a non-String name throws ClassCastException; a blank
            // name is left out of the entry.
            if (StringUtils.isNotBlank((String)prop.get("name"))) {
                kvmsg.add("name", prop.get("name"));
            }
            // A whitespace-only value such as "  " fails the blank test and is written as an empty
            // string.
            if (StringUtils.isNotBlank((String)prop.get("value"))) {
                kvmsg.add("value", prop.get("value"));
            } else {
                kvmsg.add("value",""); // a value field is always written
            }
            msg.add("^" + key + "^", kvmsg);
        }
        return msg;
    }

    /**
     * Writes each key that is present, in this fixed order, whatever order the map holds them in.
     * Scalar values go in as given, so TibrvMsg picks each field's type from the value's Java
     * class; an Integer and a String for the same key give different field types. Nested maps go
     * to the helpers above.
     */
    private static TibrvMsg buildResponderRequest( Map values) throws TibrvException {

        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "ResponderRequest");
        msg.add("^idx^", new Integer(1));
        Object obj = values.get("originalMessage");
        if(obj != null) {
            msg.add("originalMessage",obj);
        }
        obj = values.get("resendCount");
        if(obj != null) {
            msg.add("resendCount",obj);
        }
        obj = values.get("resend");
        if(obj != null) {
            msg.add("resend",obj);
        }
        obj = values.get("standardID");
        if(obj != null) {
            msg.add("standardID",obj);
        }
        // fromTP and host are nested only when they are Maps, and any other non-null value is
        // dropped. Plain keys such as fromRole accept any non-null value.
        obj = values.get("fromTP");
        if(obj instanceof Map) {
            msg.add("fromTP", EBMS3BoMarshaller.buildFromTp((Map)obj));
        }
        obj = values.get("fromRole");
        if(obj != null) {
            msg.add("fromRole",obj);
        }
        obj = values.get("host");
        if(obj instanceof Map) {
            msg.add("host", EBMS3BoMarshaller.buildHostTp((Map)obj));
        }
        obj = values.get("toRole");
        if(obj != null) {
            msg.add("toRole",obj);
        }
        obj = values.get("operationID");
        if(obj != null) {
            msg.add("operationID",obj);
        }
        obj = values.get("organization");
        if(obj != null) {
            msg.add("organization",obj);
        }
        obj = values.get("businessProcess");
        if(obj != null) {
            msg.add("businessProcess",obj);
        }
        obj = values.get("businessProcessVersion");
        if(obj != null) {
            msg.add("businessProcessVersion",obj);
        }
        obj = values.get("transactionName");
        if(obj != null) {
            msg.add("transactionName",obj);
        }
        obj = values.get("service");
        if(obj != null) {
            msg.add("service",obj);
        }
        obj = values.get("serviceType");
        if(obj != null) {
            msg.add("serviceType",obj);
        }
        obj = values.get("action");
        if(obj != null) {
            msg.add("action",obj);
        }
        obj = values.get("request");
        if(obj != null) {
            msg.add("request",obj);
        }
        obj = values.get("requestFile");
        if(obj != null) {
            msg.add("requestFile",obj);
        }
        obj = values.get("mpc");
        if(obj != null) {
            msg.add("mpc",obj);
        }
        obj = values.get("timestamp");
        if(obj != null) {
            msg.add("timestamp",obj);
        }
        // binaryRequest accepts any byte[], including a zero-length one, unlike attachment
        // content, which needs at least one byte. Other types, such as a String, are dropped.
        obj = values.get("binaryRequest");
        if(obj instanceof byte[]) {
            TibrvMsg binaryMsg = new TibrvMsg();
            binaryMsg.add("^class^", "binary");
            binaryMsg.add("^idx^", "default");
            binaryMsg.add("^value^", obj);
            msg.add("binaryRequest",binaryMsg);
        }
        // attachment must be a Map whose values are attachment Maps; buildAttachments turns each
        // value into one numbered entry.
        obj = values.get("attachment");
        if(obj instanceof Map) {
            msg.add("attachment", EBMS3BoMarshaller.buildAttachments((Map)obj));
        }
        obj = values.get("MessageProperties");
        if(obj instanceof Map) {
            msg.add("MessageProperties", EBMS3BoMarshaller.getMessageProperties((Map)obj));
        }
        // Payload info is read only from the PartInfo key of this map, as getPayloadInfo shows.
        obj = values.get("PayloadInfo");
        if(obj instanceof Map) {
            msg.add("PayloadInfo", EBMS3BoMarshaller.getPayloadInfo((Map)obj));
        }
        obj = values.get("cpaID");
        if(obj != null) {
            msg.add("cpaID",obj);
        }
        obj = values.get("conversationID");
        if(obj != null) {
            msg.add("conversationID",obj);
        }
        obj = values.get("messageID");
        if(obj != null) {
            msg.add("messageID",obj);
        }
        obj = values.get("sequenceNo");
        if(obj != null) {
            msg.add("sequenceNo",obj);
        }
        // timeToLive is written only when it is a positive Integer: 30 is kept, while 0 and -5 are
        // dropped, as are a Long 30 and a String "30". A kept value goes in as the Integer object
        // itself.
        obj = values.get("timeToLive");
        if(obj != null && obj instanceof Integer) {
            Integer iob = (Integer)obj;
            if(iob.intValue()>0)
                msg.add("timeToLive",obj);
        }
        obj = values.get("closure");
        if(obj != null) {
            msg.add("closure",obj);
        }
        return msg;
    }

    /**
     * Same fields as buildFromTp, but with ^idx^ 2, which matches the BC class path at key 2 of
     * the Advisory prefixList.
     */
    private static TibrvMsg buildAdvisoryHost(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "TradingPartner");
        msg.add("^idx^", new Integer(2));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("domain");
        if(obj != null) {
            msg.add("domain",obj);
        }
        obj = values.get("id");
        if(obj != null) {
            msg.add("id",obj);
        }
        return msg;
    }

    /**
     * Gives the same output as buildAdvisoryHost for the same map; buildAdvisory uses it for
     * tradingPartner.
     */
    private static TibrvMsg buildAdvisoryTradingPartner(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "TradingPartner");
        msg.add("^idx^", new Integer(2));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("domain");
        if(obj != null) {
            msg.add("domain",obj);
        }
        obj = values.get("id");
        if(obj != null) {
            msg.add("id",obj);
        }
        return msg;
    }

    /**
     * Carries no attachment, binary or payload fields. Every key is copied as given except host
     * and tradingPartner, which must be Maps. tpName and the tradingPartner sub-message are read
     * independently, and neither is derived from the other.
     */
    private static TibrvMsg buildAdvisory(Map values) throws TibrvException {

        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "Advisory");
        msg.add("^idx^", new Integer(1));
        Object obj = values.get("standardID");
        if(obj != null) {
            msg.add("standardID",obj);
        }
        // A host that is not a Map is dropped silently.
        obj = values.get("host");
        if(obj instanceof Map) {
            msg.add("host", EBMS3BoMarshaller.buildAdvisoryHost((Map)obj));
        }
        obj = values.get("tpName");
        if(obj != null) {
            msg.add("tpName",obj);
        }
        obj = values.get("tradingPartner");
        if(obj instanceof Map) {
            msg.add("tradingPartner", EBMS3BoMarshaller.buildAdvisoryTradingPartner((Map)obj));
        }
        obj = values.get("operationID");
        if(obj != null) {
            msg.add("operationID",obj);
        }
        obj = values.get("transactionID");
        if(obj != null) {
            msg.add("transactionID",obj);
        }
        // statusCode and the other scalars keep their Java type in the field; nothing here
        // converts them to text.
        obj = values.get("statusCode");
        if(obj != null) {
            msg.add("statusCode",obj);
        }
        obj = values.get("statusMsg");
        if(obj != null) {
            msg.add("statusMsg",obj);
        }
        obj = values.get("details");
        if(obj != null) {
            msg.add("details",obj);
        }
        obj = values.get("extraInfo");
        if(obj != null) {
            msg.add("extraInfo",obj);
        }
        obj = values.get("closure");
        if(obj != null) {
            msg.add("closure",obj);
        }
        obj = values.get("organization");
        if(obj != null) {
            msg.add("organization",obj);
        }
        obj = values.get("businessProcess");
        if(obj != null) {
            msg.add("businessProcess",obj);
        }
        obj = values.get("businessProcessVersion");
        if(obj != null) {
            msg.add("businessProcessVersion",obj);
        }
        obj = values.get("transactionName");
        if(obj != null) {
            msg.add("transactionName",obj);
        }
        obj = values.get("service");
        if(obj != null) {
            msg.add("service",obj);
        }
        obj = values.get("serviceType");
        if(obj != null) {
            msg.add("serviceType",obj);
        }
        obj = values.get("action");
        if(obj != null) {
            msg.add("action",obj);
        }
        obj = values.get("cpaID");
        if(obj != null) {
            msg.add("cpaID",obj);
        }
        obj = values.get("conversationID");
        if(obj != null) {
            msg.add("conversationID",obj);
        }
        obj = values.get("messageID");
        if(obj != null) {
            msg.add("messageID",obj);
        }
        obj = values.get("sequenceNo");
        if(obj != null) {
            msg.add("sequenceNo",obj);
        }
        obj = values.get("trackingID");
        if(obj != null) {
            msg.add("trackingID",obj);
        }
        obj = values.get("messageType");
        if(obj != null) {
            msg.add("messageType",obj);
        }
        obj = values.get("transportType");
        if(obj != null) {
            msg.add("transportType",obj);
        }
        return msg;
    }

    /**
     * Same fields and rules as buildAttachment, but with ^idx^ 2 to match the BC class path at key
     * 2 of the ResponderResponse prefixList.
     */
    private static TibrvMsg buildResponderResponseAttachment(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "Attachment");
        msg.add("^idx^", new Integer(2));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("content-type");
        if(obj != null) {
            msg.add("content-type",obj);
        }
        obj = values.get("content-id");
        if(obj != null) {
            msg.add("content-id",obj);
        }
        obj = values.get("content");
        // As in buildAttachment, only a byte[] of one or more bytes is written; an empty array or
        // another type is dropped.
        if(obj instanceof byte[] && ((byte[]) obj).length > 0) {
            TibrvMsg binaryMsg = new TibrvMsg();
            binaryMsg.add("^class^", "binary");
            binaryMsg.add("^idx^", "default");
            binaryMsg.add("^value^", obj);
            msg.add("content",binaryMsg);
        }
        obj = values.get("fileReference");
        if(obj != null) {
            msg.add("fileReference",obj);
        }
        // Cast without a type test, so PartInfo must be a Map when present, or a
        // ClassCastException ends the whole encode.
        obj = values.get("PartInfo");
        if(obj != null) {
            msg.add("PartInfo", EBMS3BoMarshaller.getPartInfo((Map)obj));
        }
        return msg;
    }

    /**
     * Numbered from 1 in the map's iteration order, like buildAttachments, but with ^idx^ 3 to
     * match the sequence path of this type's prefixList. A non-Map value throws
     * ClassCastException.
     */
    private static TibrvMsg buildResponderResponseAttachments(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "Attachment");
        msg.add("^idx^", new Integer(3));
        int j = 0;
        for (Iterator it = values.values().iterator(); it.hasNext();) {
            Object obj = it.next();
            j++;
            msg.add("^"      //index start from 1
                    + j + "^", EBMS3BoMarshaller.buildResponderResponseAttachment((Map) obj));
        }
        return msg;
    }

    /**
     * Carries no trading-partner or role fields. Its nested parts are the binary response,
     * attachments, message properties and payload info; every other key is a plain copy in this
     * order.
     */
    private static TibrvMsg buildResponderResponse( Map values) throws TibrvException {

        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "ResponderResponse");
        msg.add("^idx^", new Integer(1));
        Object obj = values.get("standardID");
        if(obj != null) {
            msg.add("standardID",obj);
        }
        obj = values.get("statusCode");
        if(obj != null) {
            msg.add("statusCode",obj);
        }
        obj = values.get("statusMsg");
        if(obj != null) {
            msg.add("statusMsg",obj);
        }
        obj = values.get("response");
        if(obj != null) {
            msg.add("response",obj);
        }
        obj = values.get("responseFile");
        if(obj != null) {
            msg.add("responseFile",obj);
        }
        obj = values.get("mpc");
        if(obj != null) {
            msg.add("mpc",obj);
        }
        // Any byte[], including a zero-length one, is wrapped as binary; other types are dropped.
        obj = values.get("binaryResponse");
        if(obj instanceof byte[]) {
            TibrvMsg binaryMsg = new TibrvMsg();
            binaryMsg.add("^class^", "binary");
            binaryMsg.add("^idx^", "default");
            binaryMsg.add("^value^", obj);
            msg.add("binaryResponse",binaryMsg);
        }
        obj = values.get("attachment");
        if(obj instanceof Map) {
            msg.add("attachment", EBMS3BoMarshaller.buildResponderResponseAttachments((Map)obj));
        }
        obj = values.get("MessageProperties");
        if(obj instanceof Map) {
            msg.add("MessageProperties", EBMS3BoMarshaller.getMessageProperties((Map)obj));
        }
        obj = values.get("PayloadInfo");
        if(obj instanceof Map) {
            msg.add("PayloadInfo", EBMS3BoMarshaller.getPayloadInfo((Map)obj));
        }
        obj = values.get("closure");
        if(obj != null) {
            msg.add("closure",obj);
        }
        obj = values.get("businessDocumentName");
        if(obj != null) {
            msg.add("businessDocumentName",obj);
        }
        obj = values.get("messageID");
        if(obj != null) {
            msg.add("messageID",obj);
        }
        obj = values.get("dupElimination");
        if(obj != null) {
            msg.add("dupElimination",obj);
        }
        obj = values.get("ackRequested");
        if(obj != null) {
            msg.add("ackRequested",obj);
        }
        obj = values.get("ackSignatureRequested");
        if(obj != null) {
            msg.add("ackSignatureRequested",obj);
        }
        // Same positive-Integer rule as in buildResponderRequest: a value of 0 or a non-Integer
        // leaves timeToLive out.
        obj = values.get("timeToLive");
        if(obj != null && obj instanceof Integer) {
            Integer iob = (Integer)obj;
            if(iob.intValue()>0)
                msg.add("timeToLive",obj);
        }
        obj = values.get("trackingID");
        if(obj != null) {
            msg.add("trackingID",obj);
        }
        return msg;
    }

    /**
     * Same field rules as buildAttachment, but with ^idx^ 2 to match the BC class path at key 2 of
     * the InitiatorRequest prefixList.
     */
    private static TibrvMsg buildInitiatorRequestAttachment(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "Attachment");
        msg.add("^idx^", new Integer(2));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("content-type");
        if(obj != null) {
            msg.add("content-type",obj);
        }
        obj = values.get("content-id");
        if(obj != null) {
            msg.add("content-id",obj);
        }
        obj = values.get("content");
        // Requires a non-empty byte[]; anything else under content is left out.
        if(obj instanceof byte[] && ((byte[]) obj).length > 0) {
            TibrvMsg binaryMsg = new TibrvMsg();
            binaryMsg.add("^class^", "binary");
            binaryMsg.add("^idx^", "default");
            binaryMsg.add("^value^", obj);
            msg.add("content",binaryMsg);
        }
        obj = values.get("fileReference");
        if(obj != null) {
            msg.add("fileReference",obj);
        }
        obj = values.get("PartInfo");
        if(obj != null) {
            msg.add("PartInfo", EBMS3BoMarshaller.getPartInfo((Map)obj));
        }
        return msg;
    }

    /**
     * Numbered from 1 in iteration order, with ^idx^ 3 to match the sequence path of the
     * InitiatorRequest prefixList.
     */
    private static TibrvMsg buildInitiatorRequestAttachments(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "Attachment");
        msg.add("^idx^", new Integer(3));
        int j = 0;
        for (Iterator it = values.values().iterator(); it.hasNext();) {
            Object obj = it.next();
            j++;
            msg.add("^"      //index start from 1
                    + j + "^", EBMS3BoMarshaller.buildInitiatorRequestAttachment((Map) obj));
        }
        return msg;
    }

    /**
     * Copies userName and password as given and leaves out the missing ones. Its ^idx^ 4 matches
     * key 4, the scalar path, of the InitiatorRequest prefixList.
     */
    private static TibrvMsg buildAuthorizationToken(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "authorizationToken");
        msg.add("^idx^", new Integer(4));
        Object obj = values.get("userName");
        if(obj != null) {
            msg.add("userName",obj);
        }
        obj = values.get("password");
        if(obj != null) {
            msg.add("password",obj);
        }
        return msg;
    }

    /**
     * Same as buildAuthorizationToken except for the class tag authenticationToken.
     */
    private static TibrvMsg buildAuthenticationToken(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "authenticationToken");
        msg.add("^idx^", new Integer(4));
        Object obj = values.get("userName");
        if(obj != null) {
            msg.add("userName",obj);
        }
        obj = values.get("password");
        if(obj != null) {
            msg.add("password",obj);
        }
        return msg;
    }

    /**
     * Identifies parties through the flat fields hostDomain, hostID, tpName and tpDomain rather
     * than nested TradingPartner maps. It is the only builder that reads the two token maps and
     * HibernationID; the XML form of this type has no elements for them.
     */
    private static TibrvMsg buildInitiatorRequest(Map values) throws TibrvException {

        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "InitiatorRequest");
        msg.add("^idx^", new Integer(1));
        Object obj = values.get("originalMessage");
        if(obj != null) {
            msg.add("originalMessage",obj);
        }
        obj = values.get("resendCount");
        if(obj != null) {
            msg.add("resendCount",obj);
        }
        obj = values.get("resend");
        if(obj != null) {
            msg.add("resend",obj);
        }
        obj = values.get("standardID");
        if(obj != null) {
            msg.add("standardID",obj);
        }
        obj = values.get("hostDomain");
        if(obj != null) {
            msg.add("hostDomain",obj);
        }
        obj = values.get("hostID");
        if(obj != null) {
            msg.add("hostID",obj);
        }
        obj = values.get("tpName");
        if(obj != null) {
            msg.add("tpName",obj);
        }
        obj = values.get("tpDomain");
        if(obj != null) {
            msg.add("tpDomain",obj);
        }
        obj = values.get("operationID");
        if(obj != null) {
            msg.add("operationID",obj);
        }
        obj = values.get("organization");
        if(obj != null) {
            msg.add("organization",obj);
        }
        obj = values.get("businessProcess");
        if(obj != null) {
            msg.add("businessProcess",obj);
        }
        obj = values.get("businessProcessVersion");
        if(obj != null) {
            msg.add("businessProcessVersion",obj);
        }
        obj = values.get("transactionName");
        if(obj != null) {
            msg.add("transactionName",obj);
        }
        obj = values.get("request");
        if(obj != null) {
            msg.add("request",obj);
        }
        obj = values.get("requestFile");
        if(obj != null) {
            msg.add("requestFile",obj);
        }
        obj = values.get("mpc");
        if(obj != null) {
            msg.add("mpc",obj);
        }
        // A token is nested only when given as a Map; a token supplied as a String is dropped.
        obj = values.get("authorizationToken");
        if(obj != null && obj instanceof Map) {
            msg.add("authorizationToken", EBMS3BoMarshaller.buildAuthorizationToken((Map)obj));
        }
        obj = values.get("authenticationToken");
        if(obj != null && obj instanceof Map) {
            msg.add("authenticationToken",EBMS3BoMarshaller.buildAuthenticationToken((Map)obj));
        }
        obj = values.get("HibernationID");
        if(obj != null) {
            msg.add("HibernationID",obj);
        }
        // Any byte[] is wrapped, empty or not, exactly as in buildResponderRequest.
        obj = values.get("binaryRequest");
        if(obj instanceof byte[]) {
            TibrvMsg binaryMsg = new TibrvMsg();
            binaryMsg.add("^class^", "binary");
            binaryMsg.add("^idx^", "default");
            binaryMsg.add("^value^", obj);
            msg.add("binaryRequest",binaryMsg);
        }
        obj = values.get("attachment");
        if(obj instanceof Map) {
            msg.add("attachment", EBMS3BoMarshaller.buildInitiatorRequestAttachments((Map)obj));
        }
        obj = values.get("MessageProperties");
        if(obj instanceof Map) {
            msg.add("MessageProperties", EBMS3BoMarshaller.getMessageProperties((Map)obj));
        }
        obj = values.get("PayloadInfo");
        if(obj instanceof Map) {
            msg.add("PayloadInfo", EBMS3BoMarshaller.getPayloadInfo((Map)obj));
        }
        obj = values.get("conversationID");
        if(obj != null) {
            msg.add("conversationID",obj);
        }
        obj = values.get("messageID");
        if(obj != null) {
            msg.add("messageID",obj);
        }
        obj = values.get("dupElimination");
        if(obj != null) {
            msg.add("dupElimination",obj);
        }
        obj = values.get("ackRequested");
        if(obj != null) {
            msg.add("ackRequested",obj);
        }
        obj = values.get("ackSignatureRequested");
        if(obj != null) {
            msg.add("ackSignatureRequested",obj);
        }
        obj = values.get("sequenced");
        if(obj != null) {
            msg.add("sequenced",obj);
        }
        // timeToLive must be a positive Integer to be written.
        obj = values.get("timeToLive");
        if(obj != null && obj instanceof Integer) {
            Integer iob = (Integer)obj;
            if(iob.intValue()>0)
                msg.add("timeToLive",obj);
        }
        obj = values.get("closure");
        if(obj != null) {
            msg.add("closure",obj);
        }
        obj = values.get("trackingID");
        if(obj != null) {
            msg.add("trackingID",obj);
        }
        return msg;
    }

    /**
     * Its ^idx^ 2 matches the BC class path at key 2 of the InitiatorAck prefixList; it gives the
     * same output as buildAckTradingPartner for the same map.
     */
    private static TibrvMsg buildAckTradingPartnerHost(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "TradingPartner");
        msg.add("^idx^", new Integer(2));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("domain");
        if(obj != null) {
            msg.add("domain",obj);
        }
        obj = values.get("id");
        if(obj != null) {
            msg.add("id",obj);
        }
        return msg;
    }

    /**
     * Used by buildInitiatorAck for tradingPartner; same rules as the host helper above.
     */
    private static TibrvMsg buildAckTradingPartner(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "TradingPartner");
        msg.add("^idx^", new Integer(2));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("domain");
        if(obj != null) {
            msg.add("domain",obj);
        }
        obj = values.get("id");
        if(obj != null) {
            msg.add("id",obj);
        }
        return msg;
    }

    /**
     * Only host and tradingPartner are nested, and each must be a Map. Every other key is copied
     * as given, in this order. An ack carries no binary, attachment or property data.
     */
    private static TibrvMsg buildInitiatorAck(Map values) throws TibrvException {

        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "InitiatorAck");
        msg.add("^idx^", new Integer(1));
        Object obj = values.get("standardID");
        if(obj != null) {
            msg.add("standardID",obj);
        }
        obj = values.get("host");
        if(obj instanceof Map) {
            msg.add("host", EBMS3BoMarshaller.buildAckTradingPartnerHost((Map)obj));
        }
        obj = values.get("tradingPartner");
        if(obj instanceof Map) {
            msg.add("tradingPartner", EBMS3BoMarshaller.buildAckTradingPartner((Map)obj));
        }
        obj = values.get("tpName");
        if(obj != null) {
            msg.add("tpName",obj);
        }
        obj = values.get("operationID");
        if(obj != null) {
            msg.add("operationID",obj);
        }
        obj = values.get("organization");
        if(obj != null) {
            msg.add("organization",obj);
        }
        obj = values.get("businessProcess");
        if(obj != null) {
            msg.add("businessProcess",obj);
        }
        obj = values.get("businessProcessVersion");
        if(obj != null) {
            msg.add("businessProcessVersion",obj);
        }
        obj = values.get("transactionName");
        if(obj != null) {
            msg.add("transactionName",obj);
        }
        obj = values.get("cpaID");
        if(obj != null) {
            msg.add("cpaID",obj);
        }
        obj = values.get("conversationID");
        if(obj != null) {
            msg.add("conversationID",obj);
        }
        obj = values.get("messageID");
        if(obj != null) {
            msg.add("messageID",obj);
        }
        obj = values.get("sequenceNo");
        if(obj != null) {
            msg.add("sequenceNo",obj);
        }
        obj = values.get("closure");
        if(obj != null) {
            msg.add("closure",obj);
        }
        obj = values.get("trackingID");
        if(obj != null) {
            msg.add("trackingID",obj);
        }
        return msg;
    }

    /**
     * Its ^idx^ 2 matches the BC class path at key 2 of the ResponderAck prefixList;
     * buildResponderAck is its only caller.
     */
    private static TibrvMsg buildResponderAckHost(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "TradingPartner");
        msg.add("^idx^", new Integer(2));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("domain");
        if(obj != null) {
            msg.add("domain",obj);
        }
        obj = values.get("id");
        if(obj != null) {
            msg.add("id",obj);
        }
        return msg;
    }

    /**
     * Same output as buildResponderAckHost for the same map.
     */
    private static TibrvMsg buildResponderAckTradingPartner(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "TradingPartner");
        msg.add("^idx^", new Integer(2));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("domain");
        if(obj != null) {
            msg.add("domain",obj);
        }
        obj = values.get("id");
        if(obj != null) {
            msg.add("id",obj);
        }
        return msg;
    }

    /**
     * Compared with buildInitiatorAck, this adds statusCode, statusMsg and operationType and omits
     * tpName. It also writes closure straight after operationType rather than near the end.
     */
    private static TibrvMsg buildResponderAck(Map values) throws TibrvException {

        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "ResponderAck");
        msg.add("^idx^", new Integer(1));
        Object obj = values.get("standardID");
        if(obj != null) {
            msg.add("standardID",obj);
        }
        obj = values.get("statusCode");
        if(obj != null) {
            msg.add("statusCode",obj);
        }
        obj = values.get("statusMsg");
        if(obj != null) {
            msg.add("statusMsg",obj);
        }
        obj = values.get("host");
        if(obj instanceof Map) {
            msg.add("host", EBMS3BoMarshaller.buildResponderAckHost((Map)obj));
        }
        obj = values.get("tradingPartner");
        if(obj instanceof Map) {
            msg.add("tradingPartner", EBMS3BoMarshaller.buildResponderAckTradingPartner((Map)obj));
        }
        obj = values.get("operationType");
        if(obj != null) {
            msg.add("operationType",obj);
        }
        obj = values.get("closure");
        if(obj != null) {
            msg.add("closure",obj);
        }
        obj = values.get("operationID");
        if(obj != null) {
            msg.add("operationID",obj);
        }
        obj = values.get("organization");
        if(obj != null) {
            msg.add("organization",obj);
        }
        obj = values.get("businessProcess");
        if(obj != null) {
            msg.add("businessProcess",obj);
        }
        obj = values.get("businessProcessVersion");
        if(obj != null) {
            msg.add("businessProcessVersion",obj);
        }
        obj = values.get("transactionName");
        if(obj != null) {
            msg.add("transactionName",obj);
        }
        obj = values.get("cpaID");
        if(obj != null) {
            msg.add("cpaID",obj);
        }
        obj = values.get("conversationID");
        if(obj != null) {
            msg.add("conversationID",obj);
        }
        obj = values.get("messageID");
        if(obj != null) {
            msg.add("messageID",obj);
        }
        obj = values.get("sequenceNo");
        if(obj != null) {
            msg.add("sequenceNo",obj);
        }
        obj = values.get("trackingID");
        if(obj != null) {
            msg.add("trackingID",obj);
        }        
        return msg;
    }
    /**
     * Its ^idx^ 3 matches the BC class path, which the InitiatorResponse prefixList puts at key 3.
     * The output is identical to buildFromTp's for the same map.
     */
    private static TibrvMsg buildResponseFromTp(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "TradingPartner");
        msg.add("^idx^", new Integer(3));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("domain");
        if(obj != null) {
            msg.add("domain",obj);
        }
        obj = values.get("id");
        if(obj != null) {
            msg.add("id",obj);
        }
        return msg;
    }

    /**
     * Used for the host entry of InitiatorResponse; same fields and ^idx^ as buildResponseFromTp.
     */
    private static TibrvMsg buildResponseHost(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "TradingPartner");
        msg.add("^idx^", new Integer(3));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("domain");
        if(obj != null) {
            msg.add("domain",obj);
        }
        obj = values.get("id");
        if(obj != null) {
            msg.add("id",obj);
        }
        return msg;
    }


    /**
     * Its ^idx^ 3 matches the BC class path of the InitiatorResponse prefixList; otherwise it
     * follows buildAttachment's rules, including the non-empty content test and the unchecked
     * PartInfo cast.
     */
    private static TibrvMsg buildInitiatorResponseAttachment(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "Attachment");
        msg.add("^idx^", new Integer(3));
        Object obj = values.get("name");
        if(obj != null) {
            msg.add("name",obj);
        }
        obj = values.get("content-type");
        if(obj != null) {
            msg.add("content-type",obj);
        }
        obj = values.get("content-id");
        if(obj != null) {
            msg.add("content-id",obj);
        }
        obj = values.get("content");
        if(obj instanceof byte[] && ((byte[]) obj).length > 0) {
            TibrvMsg binaryMsg = new TibrvMsg();
            binaryMsg.add("^class^", "binary");
            binaryMsg.add("^idx^", "default");
            binaryMsg.add("^value^", obj);
            msg.add("content",binaryMsg);
        }
        obj = values.get("fileReference");
        if(obj != null) {
            msg.add("fileReference",obj);
        }
        obj = values.get("PartInfo");
        if(obj != null) {
            msg.add("PartInfo", EBMS3BoMarshaller.getPartInfo((Map)obj));
        }
        return msg;
    }

    /**
     * Its ^idx^ 2 matches the sequence path of the InitiatorResponse prefixList; entries are
     * numbered from 1 in the map's iteration order.
     */
    private static TibrvMsg buildInitiatorResponseAttachments(Map values) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "Attachment");
        msg.add("^idx^", new Integer(2));
        int j = 0;
        for (Iterator it = values.values().iterator(); it.hasNext();) {
            Object obj = it.next();
            j++;
            msg.add("^"      //index start from 1
                    + j + "^", EBMS3BoMarshaller.buildInitiatorResponseAttachment((Map) obj));
        }
        return msg;
    }

    /**
     * Combines response fields (statusCode, statusMsg, response, binaryResponse) with the routing
     * fields of ResponderRequest: fromTP, host and the two roles. Nested parts follow the same
     * type rules as the other builders.
     */
    private static TibrvMsg buildInitiatorResponse(Map values) throws TibrvException {

        TibrvMsg msg = new TibrvMsg();
        msg.add("^class^", "InitiatorResponse");
        msg.add("^idx^", new Integer(1));
        Object obj = values.get("standardID");
        if(obj != null) {
            msg.add("standardID",obj);
        }
        obj = values.get("fromTP");
        if(obj instanceof Map) {
            msg.add("fromTP", EBMS3BoMarshaller.buildResponseFromTp((Map)obj));
        }
        obj = values.get("host");
        if(obj instanceof Map) {
            msg.add("host", EBMS3BoMarshaller.buildResponseHost((Map)obj));
        }
        obj = values.get("fromRole");
        if(obj != null) {
            msg.add("fromRole",obj);
        }
        obj = values.get("toRole");
        if(obj != null) {
            msg.add("toRole",obj);
        }
        obj = values.get("operationID");
        if(obj != null) {
            msg.add("operationID",obj);
        }
        obj = values.get("organization");
        if(obj != null) {
            msg.add("organization",obj);
        }
        obj = values.get("businessProcess");
        if(obj != null) {
            msg.add("businessProcess",obj);
        }
        obj = values.get("businessProcessVersion");
        if(obj != null) {
            msg.add("businessProcessVersion",obj);
        }
        obj = values.get("transactionName");
        if(obj != null) {
            msg.add("transactionName",obj);
        }
        obj = values.get("statusCode");
        if(obj != null) {
            msg.add("statusCode",obj);
        }
        obj = values.get("statusMsg");
        if(obj != null) {
            msg.add("statusMsg",obj);
        }
        obj = values.get("response");
        if(obj != null) {
            msg.add("response",obj);
        }
        obj = values.get("responseFile");
        if(obj != null) {
            msg.add("responseFile",obj);
        }
        obj = values.get("mpc");
        if(obj != null) {
            msg.add("mpc",obj);
        }
        obj = values.get("timestamp");
        if(obj != null) {
            msg.add("timestamp",obj);
        }
        obj = values.get("binaryResponse");
        if(obj instanceof byte[]) {
            TibrvMsg binaryMsg = new TibrvMsg();
            binaryMsg.add("^class^", "binary");
            binaryMsg.add("^idx^", "default");
            binaryMsg.add("^value^", obj);
            msg.add("binaryResponse",binaryMsg);
        }
        obj = values.get("attachment");
        if(obj instanceof Map) {
            msg.add("attachment", EBMS3BoMarshaller.buildInitiatorResponseAttachments((Map)obj));
        }
        obj = values.get("MessageProperties");
        if(obj instanceof Map) {
            msg.add("MessageProperties", EBMS3BoMarshaller.getMessageProperties((Map)obj));
        }
        obj = values.get("PayloadInfo");
        if(obj instanceof Map) {
            msg.add("PayloadInfo", EBMS3BoMarshaller.getPayloadInfo((Map)obj));
        }
        obj = values.get("cpaID");
        if(obj != null) {
            msg.add("cpaID",obj);
        }
        obj = values.get("conversationID");
        if(obj != null) {
            msg.add("conversationID",obj);
        }
        obj = values.get("messageID");
        if(obj != null) {
            msg.add("messageID",obj);
        }
        obj = values.get("sequenceNo");
        if(obj != null) {
            msg.add("sequenceNo",obj);
        }
        obj = values.get("businessDocumentName");
        if(obj != null) {
            msg.add("businessDocumentName",obj);
        }
        // Only a positive Integer timeToLive is written.
        obj = values.get("timeToLive");
        if(obj != null && obj instanceof Integer) {
            Integer iob = (Integer)obj;
            if(iob.intValue()>0)
                msg.add("timeToLive",obj);
        }
        obj = values.get("closure");
        if(obj != null) {
            msg.add("closure",obj);
        }
        obj = values.get("trackingID");
        if(obj != null) {
            msg.add("trackingID",obj);
        }        
        return msg;
    }

    // jms encoders
    /**
     * Encode the given map for the specified request type into XML format.
     *
     * @param reqType   The request type.
     * @param values  data.
     * @return String of the encoded XML, or null for an unknown request type.
     * @throws Exception
     */
    public static String encodeJms(String reqType, Map values) throws Exception {

        // Same dispatch as encodeTibrv: a null or unknown reqType gives null. A null map fails
        // with NullPointerException inside the chosen builder.
        if ("ResponderRequest".equals(reqType)) {
            return EBMS3BoMarshaller.jms_encodeResponderRequest(values);
        }
        else if ("Advisory".equals(reqType)) {
            return EBMS3BoMarshaller.jms_encodeAdvisory(values);
        }
        else if ("ResponderResponse".equals(reqType)) {
            return EBMS3BoMarshaller.jms_encodeResponderResponse(values);
        }
        else if ("InitiatorRequest".equals(reqType)) {
            return EBMS3BoMarshaller.jms_encodeInitiatorRequest(values);
        }
        else if ("InitiatorAck".equals(reqType)) {
            return EBMS3BoMarshaller.jms_encodeInitiatorAck(values);
        }
        else if ("ResponderAck".equals(reqType)) {
            return EBMS3BoMarshaller.jms_encodeResponderAck(values);
        }
        else if ("InitiatorResponse".equals(reqType)) {
            return EBMS3BoMarshaller.jms_encodeInitiatorResponse(values);
        }
        else return null;
    }

    public static String jms_encodeResponderRequest( Map values) throws Exception {

        // The root element binds the ns0 prefix to the schema namespace, and every child a builder
        // writes uses a literal ns0: prefix, so the prefix here and in the builders must match.
        // 10240 is only the starting capacity; the buffer grows past it for large messages.
        StringBuffer buf = new StringBuffer(10240);
        buf.append("<").append("ns0:ResponderRequest ");
        buf.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
        buf.append(EBMS3BoMarshaller.jmsBuildResponderRequest(values));
        buf.append("</ns0:ResponderRequest>");
        return buf.toString();
    }

    public static String jms_encodeAdvisory( Map values) throws Exception {
        // Same wrapping as the other XML encoders, around the Advisory children.
        StringBuffer buf = new StringBuffer(10240);
        buf.append("<").append("ns0:Advisory ");
        buf.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
        buf.append(EBMS3BoMarshaller.jmsBuildAdvisory(values));
        buf.append("</ns0:Advisory>");
        return buf.toString();

    }

    public static String jms_encodeResponderResponse( Map values) throws Exception {

        // Wraps the ResponderResponse children in their ns0 root element.
        StringBuffer buf = new StringBuffer(10240);
        buf.append("<").append("ns0:ResponderResponse ");
        buf.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
        buf.append(EBMS3BoMarshaller.jmsBuildResponderResponse(values));
        buf.append("</ns0:ResponderResponse>");
        return buf.toString();
    }

    public static String jms_encodeInitiatorRequest( Map values) throws Exception {

        // Wraps the InitiatorRequest children in their ns0 root element.
        StringBuffer buf = new StringBuffer(10240);
        buf.append("<").append("ns0:InitiatorRequest ");
        buf.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
        buf.append(EBMS3BoMarshaller.jmsBuildInitiatorRequest(values));
        buf.append("</ns0:InitiatorRequest>");
        return buf.toString();
    }

    public static String jms_encodeInitiatorAck( Map values) throws Exception {
        
        // Wraps the InitiatorAck children in their ns0 root element.
        StringBuffer buf = new StringBuffer(10240);
        buf.append("<").append("ns0:InitiatorAck ");
        buf.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
        buf.append(EBMS3BoMarshaller.jmsBuildInitiatorAck(values));
        buf.append("</ns0:InitiatorAck>");
        return buf.toString();
    }

    public static String jms_encodeResponderAck( Map values) throws Exception {

        // Wraps the ResponderAck children in their ns0 root element.
        StringBuffer buf = new StringBuffer(10240);
        buf.append("<").append("ns0:ResponderAck ");
        buf.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
        buf.append(EBMS3BoMarshaller.jmsBuildResponderAck(values));
        buf.append("</ns0:ResponderAck>");
        return buf.toString();
    }

    public static String jms_encodeInitiatorResponse( Map values) throws Exception {

        // Wraps the InitiatorResponse children in their ns0 root element.
        StringBuffer buf = new StringBuffer(10240);
        buf.append("<").append("ns0:InitiatorResponse ");
        buf.append("xmlns:ns0=\"http://www.tibco.com/ns/ax/bc/ebXML/2002/10/aeschema\">");
        buf.append(EBMS3BoMarshaller.jmsBuildInitiatorResponse(values));
        buf.append("</ns0:InitiatorResponse>");
        return buf.toString();
    }

    // private builders
    private static StringBuffer jmsFromTp(Map values) throws Exception {
        // Always writes the fromTP element, so an empty map yields <ns0:fromTP></ns0:fromTP>. Each
        // value is turned into text with toString and passed through XmlParserUtil.entityEscape
        // before it goes between its tags.
        StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:fromTP>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("domain");
        if (obj != null) {
            buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
        }
        obj = values.get("id");
        if (obj != null) {
            buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
        }
        buf.append("</ns0:fromTP>");
        return buf;
    }

    /**
     * Same children as jmsFromTp inside a host element.
     */
    private static StringBuffer jmsHost(Map values) throws Exception {
                StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:host>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("domain");
        if (obj != null) {
            buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
        }
        obj = values.get("id");
        if (obj != null) {
            buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
        }
        buf.append("</ns0:host>");
        return buf;
    }

    /**
     * Writes one attachment element. Text fields pass through entityEscape, while content bytes
     * are written as the output of Base64.encode with no escaping.
     */
    private static StringBuffer jmsAttachment(Map values) throws Exception {
        StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:attachment>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("content-type");
        if (obj != null) {
            buf.append("<ns0:content-type>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-type>");
        }
        obj = values.get("content-id");
        if (obj != null) {
            buf.append("<ns0:content-id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-id>");
        }
        obj = values.get("content");
        // Only a byte[] of one or more bytes produces a content element; an empty array or another
        // type is dropped.
        if (obj instanceof byte[] && ((byte[]) obj).length > 0) {
            buf.append("<ns0:content>").append(Base64.encode((byte[])obj)).append("</ns0:content>");
        }
        obj = values.get("fileReference");
        if (obj != null) {
            buf.append("<ns0:fileReference>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:fileReference>");
        }
        obj = values.get("PartInfo");
        // PartInfo is cast to Map with no type test, so a non-Map value throws ClassCastException.
        // The nested output is one PartInfo element, not a PayloadInfo wrapper.
        if (obj != null) {
            buf.append(EBMS3BoMarshaller.jmsGetPartInfo((Map)obj));
        }
        buf.append("</ns0:attachment>");
        return buf;
    }

    /**
     * Unlike the numbered Rendezvous list, the attachments are written back to back in map
     * iteration order, with no wrapping element and no index. Non-Map values are skipped instead
     * of failing, and an empty map adds nothing.
     */
    private static StringBuffer jmsAttachments(Map values) throws Exception {
        StringBuffer buf = new StringBuffer();
        for (Iterator it = values.values().iterator(); it.hasNext();) {
            Object obj = it.next();
            if (obj instanceof Map) {
                buf.append(EBMS3BoMarshaller.jmsAttachment((Map) obj));
            }
        }

        return buf;
    }
    
    /**
     * The wrapper is always written; without a Property map it is the empty pair
     * <ns0:MessageProperties></ns0:MessageProperties>.
     */
    private static StringBuffer jmsGetMessageProperties(Map values) throws Exception {
        StringBuffer partProps = new StringBuffer();
        partProps.append("<ns0:MessageProperties>");
        Object obj = values.get("Property");
        if (obj != null && obj instanceof Map) {
            partProps.append(EBMS3BoMarshaller.jmsGetProperties((Map)obj));
        }
        partProps.append("</ns0:MessageProperties>");
        return partProps;
    }

    /**
     * Each Map value of the given map becomes one <ns0:PartInfo> written straight into
     * PayloadInfo, with no per-key wrapper. Keys may be any type. A Map stored under the key
     * "PartInfo", as getPayloadInfo reads it, has each of its Map values written the same way.
     * Non-Map values are skipped, leaving an empty PayloadInfo if none remain.
     */
    private static StringBuffer jmsGetPayloadInfo(Map values) throws Exception {
        StringBuffer payloadInfo = new StringBuffer();
        payloadInfo.append("<ns0:PayloadInfo>");

        for (Iterator iter = values.keySet().iterator();iter.hasNext();) {
            Object key = iter.next();
            Object partInfoMapObj = values.get(key);
            // The key test is "PartInfo".equals(key), so a null key falls to the else branch
            // without error. For example, {PartInfo: {1: p1, 2: p2}, x: p3} gives three PartInfo
            // elements, with p1 before p2 and p3 placed by the outer map's iteration order.
            if ("PartInfo".equals(key) && partInfoMapObj instanceof Map) {
                for (Iterator it = ((Map)partInfoMapObj).values().iterator(); it.hasNext();) {
                    Object partInfo = it.next();
                    if (partInfo instanceof Map) {
                        payloadInfo.append(jmsGetPartInfo((Map)partInfo));
                    }
                }
            } else if(partInfoMapObj instanceof Map) {
                payloadInfo.append(jmsGetPartInfo((Map)partInfoMapObj));
            }
        }
        payloadInfo.append("</ns0:PayloadInfo>");
        return payloadInfo;
    }

    /**
     * href and Description are cast to String, so other types throw ClassCastException, and blank
     * strings are skipped. Schema and PartProperties follow only when they are Maps. The child
     * order href, Description, Schema, PartProperties is fixed whatever the map order.
     */
    private static StringBuffer jmsGetPartInfo(Map values) throws Exception {
        StringBuffer partInfo = new StringBuffer();
        partInfo.append("<ns0:PartInfo>");
        String href = (String)values.get("href");
        String des = (String)values.get("Description");
        Object schema = values.get("Schema");
        Object partProp = values.get("PartProperties");
        if (StringUtils.isNotBlank(href)) {
            partInfo.append("<ns0:href>" + XmlParserUtil.entityEscape(href) + "</ns0:href>");
        }
        if (StringUtils.isNotBlank(des)) {
            partInfo.append("<ns0:Description>" + XmlParserUtil.entityEscape(des) + "</ns0:Description>");
        }

        if (schema instanceof Map) {
            partInfo.append(jmsGetSchema((Map)schema));
        } 
        if(partProp instanceof Map) {
            partInfo.append(jmsGetPartProps((Map)partProp));
        }
        partInfo.append("</ns0:PartInfo>");
        return partInfo;
    }

    /**
     * Always writes the Schema element. Each of location, version and namespace appears only when
     * it is a non-blank String, escaped by entityEscape.
     */
    private static StringBuffer jmsGetSchema(Map values) throws Exception {
        StringBuffer schBuf = new StringBuffer();
        schBuf.append("<ns0:Schema>");
        String location = (String) values.get("location");
        String version = (String) values.get("version");
        String namespace = (String) values.get("namespace");
        if (StringUtils.isNotBlank(location))
            schBuf.append("<ns0:location>" + XmlParserUtil.entityEscape(location) + "</ns0:location>");
        if (StringUtils.isNotBlank(version))
            schBuf.append("<ns0:version>" + XmlParserUtil.entityEscape(version) + "</ns0:version>");
        if (StringUtils.isNotBlank(namespace))
            schBuf.append("<ns0:namespace>" + XmlParserUtil.entityEscape(namespace) + "</ns0:namespace>");
        schBuf.append("</ns0:Schema>");
        return schBuf;
    }

    /**
     * Always writes the PartProperties wrapper; its Property children come from jmsGetProperties,
     * so they follow the XML rules rather than the Rendezvous ones.
     */
    private static StringBuffer jmsGetPartProps(Map values) throws Exception {
        StringBuffer partProps = new StringBuffer();
        partProps.append("<ns0:PartProperties>");
        Object obj = values.get("Property");
        if (obj != null && obj instanceof Map) {
            partProps.append(EBMS3BoMarshaller.jmsGetProperties((Map)obj));
        }
        partProps.append("</ns0:PartProperties>");
        return partProps;
    }

    /**
     * Unlike getProperties, keys of any type are accepted and otherwise ignored, and each entry
     * becomes a sibling <ns0:Property> with no numbering. The opening tag is written before the
     * value is checked, so a null or non-Map value still yields an empty
     * <ns0:Property></ns0:Property>.
     */
    private static StringBuffer jmsGetProperties(Map values) {

        StringBuffer props = new StringBuffer();
        
        for(Iterator iter = values.keySet().iterator();iter.hasNext();) {
            props.append("<ns0:Property>");
            Object key = iter.next();
            Object propObj = values.get(key);
            if(propObj != null && propObj instanceof Map) {
                Map propMap  =(Map) propObj;
                // Neither field gets the blank test used on the Rendezvous side. A missing name or
                // value reaches entityEscape as null, and a whitespace-only value is kept as it
                // is. Both are cast to String, so other types throw ClassCastException.
                String name = (String)propMap.get("name");
                String value = (String)propMap.get("value");
                props.append("<ns0:name>"+XmlParserUtil.entityEscape(name)+"</ns0:name>");
                props.append("<ns0:value>"+XmlParserUtil.entityEscape(value)+"</ns0:value>");
            }
            props.append("</ns0:Property>");
        }
        return props;
    }

    /**
     * Returns only the child elements; jms_encodeResponderRequest adds the root. Each present key
     * becomes <ns0:key>escaped text</ns0:key> in the same order as buildResponderRequest. Values
     * become text through toString, so Boolean.TRUE gives true and an Integer gives its decimal
     * digits.
     */
    private static StringBuffer jmsBuildResponderRequest( Map values) throws Exception {

        StringBuffer buf = new StringBuffer(512);
        Object obj = values.get("originalMessage");
        if (obj != null) {
            buf.append("<ns0:originalMessage>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:originalMessage>");
        }
        obj = values.get("resendCount");
        if (obj != null) {
            buf.append("<ns0:resendCount>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:resendCount>");
        }
        obj = values.get("resend");
        if (obj != null) {
            buf.append("<ns0:resend>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:resend>");
        }
        obj = values.get("standardID");
        if (obj != null) {
            buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
        }
        // fromTP and host are written only when they are Maps; other values are dropped.
        obj = values.get("fromTP");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsFromTp((Map) obj));
        }
        obj = values.get("fromRole");
        if (obj != null) {
            buf.append("<ns0:fromRole>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:fromRole>");
        }
        obj = values.get("host");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsHost((Map) obj));
        }
        obj = values.get("toRole");
        if (obj != null) {
            buf.append("<ns0:toRole>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:toRole>");
        }
        obj = values.get("operationID");
        if (obj != null) {
            buf.append("<ns0:operationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationID>");
        }
        obj = values.get("organization");
        if (obj != null) {
            buf.append("<ns0:organization>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:organization>");
        }
        obj = values.get("businessProcess");
        if (obj != null) {
            buf.append("<ns0:businessProcess>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcess>");
        }
        obj = values.get("businessProcessVersion");
        if (obj != null) {
            buf.append("<ns0:businessProcessVersion>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcessVersion>");
        }
        obj = values.get("transactionName");
        if (obj != null) {
            buf.append("<ns0:transactionName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionName>");
        }
        obj = values.get("service");
        if (obj != null) {
            buf.append("<ns0:service>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:service>");
        }
        obj = values.get("serviceType");
        if (obj != null) {
            buf.append("<ns0:serviceType>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:serviceType>");
        }
        obj = values.get("action");
        if (obj != null) {
            buf.append("<ns0:action>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:action>");
        }
        obj = values.get("request");
        if (obj != null) {
            buf.append("<ns0:request>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:request>");
        }
        obj = values.get("requestFile");
        if (obj != null) {
            buf.append("<ns0:requestFile>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:requestFile>");
        }
        obj = values.get("mpc");
        if (obj != null) {
            buf.append("<ns0:mpc>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:mpc>");
        }
        obj = values.get("timestamp");
        if (obj != null) {
            buf.append("<ns0:timestamp>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:timestamp>");
        }
        obj = values.get("binaryRequest");
        // binaryRequest is written for any byte[], even an empty one, through Base64.encode rather
        // than entityEscape.
        if (obj instanceof byte[]) {
            buf.append("<ns0:binaryRequest>").append(Base64.encode((byte[])obj)).append("</ns0:binaryRequest>");
        }
        // The attachments are appended directly at this point among the children, with no element
        // of their own.
        obj = values.get("attachment");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsAttachments((Map) obj));
        }
        obj = values.get("MessageProperties");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsGetMessageProperties((Map)obj));
        }
        obj = values.get("PayloadInfo");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsGetPayloadInfo((Map)obj));
        }
        obj = values.get("cpaID");
        if (obj != null) {
            buf.append("<ns0:cpaID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:cpaID>");
        }
        obj = values.get("conversationID");
        if (obj != null) {
            buf.append("<ns0:conversationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:conversationID>");
        }
        obj = values.get("messageID");
        if (obj != null) {
            buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
        }
        obj = values.get("sequenceNo");
        if (obj != null) {
            buf.append("<ns0:sequenceNo>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:sequenceNo>");
        }
        // Same positive-Integer rule as on the Rendezvous path: 30 gives
        // <ns0:timeToLive>30</ns0:timeToLive>, while 0 or the String "30" writes nothing.
        obj = values.get("timeToLive");
        if (obj != null && obj instanceof Integer) {
            Integer iob = (Integer)obj;
            if (iob.intValue() > 0) {
                buf.append("<ns0:timeToLive>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:timeToLive>");
            }
        }
        obj = values.get("closure");
        if (obj != null) {
            buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
        }
        return buf;
    }

    /**
     * Same output as jmsHost for the same map; the element is always written, even when empty.
     */
    private static StringBuffer jmsAdvisoryHost(Map values) throws Exception {

        StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:host>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("domain");
        if (obj != null) {
            buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
        }
        obj = values.get("id");
        if (obj != null) {
            buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
        }
        buf.append("</ns0:host>");
        return buf;
    }

    /**
     * Same children as the host element, under a tradingPartner element name.
     */
    private static StringBuffer jmsAdvisoryTradingPartner(Map values) throws Exception {

        StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:tradingPartner>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("domain");
        if (obj != null) {
            buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
        }
        obj = values.get("id");
        if (obj != null) {
            buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
        }
        buf.append("</ns0:tradingPartner>");
        return buf;
    }

    /**
     * Same keys in the same order as buildAdvisory. Nothing here is binary, so every value passes
     * through toString and entityEscape.
     */
    private static StringBuffer jmsBuildAdvisory(Map values) throws Exception {
        
        StringBuffer buf = new StringBuffer(512);
        Object obj = values.get("standardID");
        if (obj != null) {
            buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
        }
        obj = values.get("host");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsAdvisoryHost((Map) obj));
        }
        obj = values.get("tpName");
        if (obj != null) {
            buf.append("<ns0:tpName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:tpName>");
        }
        obj = values.get("tradingPartner");
        // tradingPartner must be a Map; any other value is dropped.
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsAdvisoryTradingPartner((Map) obj));
        }
        obj = values.get("operationID");
        if (obj != null) {
            buf.append("<ns0:operationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationID>");
        }
        obj = values.get("transactionID");
        if (obj != null) {
            buf.append("<ns0:transactionID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionID>");
        }
        obj = values.get("statusCode");
        if (obj != null) {
            buf.append("<ns0:statusCode>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusCode>");
        }
        obj = values.get("statusMsg");
        if (obj != null) {
            buf.append("<ns0:statusMsg>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusMsg>");
        }
        obj = values.get("details");
        if (obj != null) {
            buf.append("<ns0:details>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:details>");
        }
        obj = values.get("extraInfo");
        if (obj != null) {
            buf.append("<ns0:extraInfo>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:extraInfo>");
        }
        obj = values.get("closure");
        if (obj != null) {
            buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
        }
        obj = values.get("organization");
        if (obj != null) {
            buf.append("<ns0:organization>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:organization>");
        }
        obj = values.get("businessProcess");
        if (obj != null) {
            buf.append("<ns0:businessProcess>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcess>");
        }
        obj = values.get("businessProcessVersion");
        if (obj != null) {
            buf.append("<ns0:businessProcessVersion>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcessVersion>");
        }
        obj = values.get("transactionName");
        if (obj != null) {
            buf.append("<ns0:transactionName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionName>");
        }
        obj = values.get("service");
        if (obj != null) {
            buf.append("<ns0:service>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:service>");
        }
        obj = values.get("serviceType");
        if (obj != null) {
            buf.append("<ns0:serviceType>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:serviceType>");
        }
        obj = values.get("action");
        if (obj != null) {
            buf.append("<ns0:action>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:action>");
        }
        obj = values.get("cpaID");
        if (obj != null) {
            buf.append("<ns0:cpaID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:cpaID>");
        }
        obj = values.get("conversationID");
        if (obj != null) {
            buf.append("<ns0:conversationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:conversationID>");
        }
        obj = values.get("messageID");
        if (obj != null) {
            buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
        }
        obj = values.get("sequenceNo");
        if (obj != null) {
            buf.append("<ns0:sequenceNo>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:sequenceNo>");
        }
        obj = values.get("trackingID");
        if (obj != null) {
            buf.append("<ns0:trackingID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:trackingID>");
        }
        obj = values.get("messageType");
        if (obj != null) {
            buf.append("<ns0:messageType>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageType>");
        }
        obj = values.get("transportType");
        if (obj != null) {
            buf.append("<ns0:transportType>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transportType>");
        }
        return buf;
    }

    /**
     * Same output as jmsAttachment for the same map, including the non-empty content rule and the
     * unchecked PartInfo cast.
     */
    private static StringBuffer jmsResponderResponseAttachment(Map values) throws Exception {
        StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:attachment>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("content-type");
        if (obj != null) {
            buf.append("<ns0:content-type>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-type>");
        }
        obj = values.get("content-id");
        if (obj != null) {
            buf.append("<ns0:content-id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-id>");
        }
        obj = values.get("content");
        if (obj instanceof byte[] && ((byte[]) obj).length > 0) {
            buf.append("<ns0:content>").append(Base64.encode((byte[]) obj)).append("</ns0:content>");
        }
        obj = values.get("fileReference");
        if (obj != null) {
            buf.append("<ns0:fileReference>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:fileReference>");
        }
        obj = values.get("PartInfo");
        if (obj != null) {
            buf.append(EBMS3BoMarshaller.jmsGetPartInfo((Map)obj));
        }
        buf.append("</ns0:attachment>");
        return buf;
    }

    /**
     * Skips non-Map values and writes the rest back to back in iteration order, as jmsAttachments
     * does.
     */
    private static StringBuffer jmsResponderResponseAttachments(Map values) throws Exception {
        StringBuffer buf = new StringBuffer();
        for (Iterator it = values.values().iterator(); it.hasNext();) {
            Object obj = it.next();
            if (obj instanceof Map) {
                buf.append(EBMS3BoMarshaller.jmsResponderResponseAttachment((Map) obj));
            }
        }

        return buf;
    }

    /**
     * Same keys and order as buildResponderResponse; only binaryResponse bypasses entityEscape.
     */
    private static StringBuffer jmsBuildResponderResponse( Map values) throws Exception {
        
        StringBuffer buf = new StringBuffer(512);
        Object obj = values.get("standardID");
        if (obj != null) {
            buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
        }
        obj = values.get("statusCode");
        if (obj != null) {
            buf.append("<ns0:statusCode>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusCode>");
        }
        obj = values.get("statusMsg");
        if (obj != null) {
            buf.append("<ns0:statusMsg>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusMsg>");
        }
        obj = values.get("response");
        if (obj != null) {
            buf.append("<ns0:response>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:response>");
        }
        obj = values.get("responseFile");
        if (obj != null) {
            buf.append("<ns0:responseFile>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:responseFile>");
        }
        obj = values.get("mpc");
        if (obj != null) {
            buf.append("<ns0:mpc>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:mpc>");
        }
        obj = values.get("binaryResponse");
        // Any byte[] is written, including a zero-length one.
        if (obj instanceof byte[]) {
            buf.append("<ns0:binaryResponse>").append(Base64.encode((byte[])obj)).append("</ns0:binaryResponse>");
        }
        obj = values.get("attachment");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsResponderResponseAttachments((Map) obj));
        }
        obj = values.get("MessageProperties");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsGetMessageProperties((Map)obj));
        }
        obj = values.get("PayloadInfo");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsGetPayloadInfo((Map)obj));
        }
        obj = values.get("closure");
        if (obj != null) {
            buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
        }
        obj = values.get("businessDocumentName");
        if (obj != null) {
            buf.append("<ns0:businessDocumentName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessDocumentName>");
        }
        obj = values.get("messageID");
        if (obj != null) {
            buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
        }
        obj = values.get("dupElimination");
        if (obj != null) {
            buf.append("<ns0:dupElimination>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:dupElimination>");
        }
        obj = values.get("ackRequested");
        if (obj != null) {
            buf.append("<ns0:ackRequested>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:ackRequested>");
        }
        obj = values.get("ackSignatureRequested");
        if (obj != null) {
            buf.append("<ns0:ackSignatureRequested>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:ackSignatureRequested>");
        }
        // Only a positive Integer timeToLive produces an element.
        obj = values.get("timeToLive");
        if (obj != null && obj instanceof Integer) {
            Integer iob = (Integer)obj;
            if (iob.intValue() > 0) {
                buf.append("<ns0:timeToLive>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:timeToLive>");
            }
        }
        obj = values.get("trackingID");
        if (obj != null) {
            buf.append("<ns0:trackingID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:trackingID>");
        }
        return buf;
    }

    /**
     * Same output as jmsAttachment for the same map.
     */
    private static StringBuffer jmsInitiatorRequestAttachment(Map values) throws Exception {
        StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:attachment>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("content-type");
        if (obj != null) {
            buf.append("<ns0:content-type>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-type>");
        }
        obj = values.get("content-id");
        if (obj != null) {
            buf.append("<ns0:content-id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-id>");
        }
        obj = values.get("content");
        if (obj instanceof byte[] && ((byte[]) obj).length > 0) {
            buf.append("<ns0:content>").append(Base64.encode((byte[]) obj)).append("</ns0:content>");
        }
        obj = values.get("fileReference");
        if (obj != null) {
            buf.append("<ns0:fileReference>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:fileReference>");
        }
        obj = values.get("PartInfo");
        if (obj != null) {
            buf.append(EBMS3BoMarshaller.jmsGetPartInfo((Map)obj));
        }
        buf.append("</ns0:attachment>");
        return buf;
    }

    /**
     * Same loop rules as jmsAttachments: non-Map values are skipped and there is no wrapper or
     * index.
     */
    private static StringBuffer jmsInitiatorRequestAttachments(Map values) throws Exception {
        StringBuffer buf = new StringBuffer();
        for (Iterator it = values.values().iterator(); it.hasNext();) {
            Object obj = it.next();
            if (obj instanceof Map) {
                buf.append(EBMS3BoMarshaller.jmsInitiatorRequestAttachment((Map) obj));
            }
        }
        return buf;
    }

    /**
     * Follows buildInitiatorRequest's order but has no elements for authorizationToken,
     * authenticationToken or HibernationID, so those keys appear only in the Rendezvous form.
     */
    private static StringBuffer jmsBuildInitiatorRequest( Map values) throws Exception {
        
        StringBuffer buf = new StringBuffer(512);
        Object obj = values.get("originalMessage");
        if (obj != null) {
            buf.append("<ns0:originalMessage>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:originalMessage>");
        }
        obj = values.get("resendCount");
        if (obj != null) {
            buf.append("<ns0:resendCount>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:resendCount>");

        }
        obj = values.get("resend");
        if (obj != null) {
            buf.append("<ns0:resend>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:resend>");
        }
        obj = values.get("standardID");
        if (obj != null) {
            buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
        }
        obj = values.get("hostDomain");
        if (obj != null) {
            buf.append("<ns0:hostDomain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:hostDomain>");
        }
        obj = values.get("hostID");
        if (obj != null) {
            buf.append("<ns0:hostID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:hostID>");
        }
        obj = values.get("tpName");
        if (obj != null) {
            buf.append("<ns0:tpName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:tpName>");
        }
        obj = values.get("tpDomain");
        if (obj != null) {
            buf.append("<ns0:tpDomain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:tpDomain>");
        }
        obj = values.get("operationID");
        if (obj != null) {
            buf.append("<ns0:operationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationID>");
        }
        obj = values.get("organization");
        if (obj != null) {
            buf.append("<ns0:organization>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:organization>");
        }
        obj = values.get("businessProcess");
        if (obj != null) {
            buf.append("<ns0:businessProcess>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcess>");
        }
        obj = values.get("businessProcessVersion");
        if (obj != null) {
            buf.append("<ns0:businessProcessVersion>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcessVersion>");
        }
        obj = values.get("transactionName");
        if (obj != null) {
            buf.append("<ns0:transactionName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionName>");
        }
        obj = values.get("request");
        if (obj != null) {
            buf.append("<ns0:request>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:request>");
        }
        obj = values.get("requestFile");
        if (obj != null) {
            buf.append("<ns0:requestFile>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:requestFile>");
        }
        obj = values.get("mpc");
        if (obj != null) {
            buf.append("<ns0:mpc>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:mpc>");

        }
        // Any byte[] goes through Base64.encode; other types are dropped.
        obj = values.get("binaryRequest");
        if (obj instanceof byte[]) {
            buf.append("<ns0:binaryRequest>").append(Base64.encode((byte[])obj)).append("</ns0:binaryRequest>");

        }
        obj = values.get("attachment");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsInitiatorRequestAttachments((Map) obj));
        }
        obj = values.get("MessageProperties");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsGetMessageProperties((Map)obj));
        }
        obj = values.get("PayloadInfo");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsGetPayloadInfo((Map)obj));
        }
        obj = values.get("conversationID");
        if (obj != null) {
            buf.append("<ns0:conversationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:conversationID>");
        }
        obj = values.get("messageID");
        if (obj != null) {
            buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
        }
        obj = values.get("dupElimination");
        if (obj != null) {
            buf.append("<ns0:dupElimination>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:dupElimination>");
        }
        obj = values.get("ackRequested");
        if (obj != null) {
            buf.append("<ns0:ackRequested>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:ackRequested>");
        }
        obj = values.get("ackSignatureRequested");
        if (obj != null) {
            buf.append("<ns0:ackSignatureRequested>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:ackSignatureRequested>");
        }
        obj = values.get("sequenced");
        if (obj != null) {
            buf.append("<ns0:sequenced>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:sequenced>");
        }
        // timeToLive must be a positive Integer to appear.
        obj = values.get("timeToLive");
        if (obj != null && obj instanceof Integer) {
            Integer iob = (Integer)obj;
            if (iob.intValue() > 0) {
                buf.append("<ns0:timeToLive>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:timeToLive>");
            }
        }
        obj = values.get("closure");
        if (obj != null) {
            buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
        }
        obj = values.get("trackingID");
        if (obj != null) {
            buf.append("<ns0:trackingID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:trackingID>");

        }
        return buf;
    }

    /**
     * Always writes the host element with whichever of name, domain and id are present.
     */
    private static StringBuffer jmsAckHost(Map values) throws Exception {
        
        StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:host>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("domain");
        if (obj != null) {
            buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
        }
        obj = values.get("id");
        if (obj != null) {
            buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
        }
        buf.append("</ns0:host>");
        return buf;
    }

    /**
     * Same children as jmsAckHost under a tradingPartner element name.
     */
    private static StringBuffer jmsAckTradingPartner(Map values) throws Exception {
        
        StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:tradingPartner>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("domain");
        if (obj != null) {
            buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
        }
        obj = values.get("id");
        if (obj != null) {
            buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
        }
        buf.append("</ns0:tradingPartner>");
        return buf;
    }

    /**
     * Same keys and order as buildInitiatorAck. host and tradingPartner must be Maps; all other
     * values are written as escaped text.
     */
    private static StringBuffer jmsBuildInitiatorAck(Map values) throws Exception {
        
        StringBuffer buf = new StringBuffer(512);
        Object obj = values.get("standardID");
        if (obj != null) {
            buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
        }
        obj = values.get("host");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsAckHost((Map) obj));
        }
        obj = values.get("tradingPartner");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsAckTradingPartner((Map) obj));
        }
        obj = values.get("tpName");
        if (obj != null) {
            buf.append("<ns0:tpName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:tpName>");
        }
        obj = values.get("operationID");
        if (obj != null) {
            buf.append("<ns0:operationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationID>");
        }
        obj = values.get("organization");
        if (obj != null) {
            buf.append("<ns0:organization>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:organization>");
        }
        obj = values.get("businessProcess");
        if (obj != null) {
            buf.append("<ns0:businessProcess>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcess>");
        }
        obj = values.get("businessProcessVersion");
        if (obj != null) {
            buf.append("<ns0:businessProcessVersion>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcessVersion>");
       }
        obj = values.get("transactionName");
        if (obj != null) {
            buf.append("<ns0:transactionName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionName>");
        }
        obj = values.get("cpaID");
        if (obj != null) {
            buf.append("<ns0:cpaID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:cpaID>");
        }
        obj = values.get("conversationID");
        if (obj != null) {
            buf.append("<ns0:conversationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:conversationID>");
        }
        obj = values.get("messageID");
        if (obj != null) {
            buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
        }
        obj = values.get("sequenceNo");
        if (obj != null) {
            buf.append("<ns0:sequenceNo>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:sequenceNo>");
        }
        obj = values.get("closure");
        if (obj != null) {
            buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
        }
        obj = values.get("trackingID");
        if (obj != null) {
            buf.append("<ns0:trackingID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:trackingID>");
        }
        return buf;
    }

    /**
     * Same output as jmsAckHost for the same map; only jmsBuildResponderAck calls it.
     */
    private static StringBuffer jmsResponderAckHost(Map values) throws Exception {
        
        StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:host>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("domain");
        if (obj != null) {
            buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
        }
        obj = values.get("id");
        if (obj != null) {
            buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
        }
        buf.append("</ns0:host>");
        return buf;
    }

    /**
     * Same output as jmsAckTradingPartner for the same map.
     */
    private static StringBuffer jmsResponderAckTradingPartner(Map values) throws Exception {
        
        StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:tradingPartner>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("domain");
        if (obj != null) {
            buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
        }
        obj = values.get("id");
        if (obj != null) {
            buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
        }
        buf.append("</ns0:tradingPartner>");
        return buf;
    }

    /**
     * Same keys and order as buildResponderAck, including closure straight after operationType.
     */
    private static StringBuffer jmsBuildResponderAck(Map values) throws Exception {
        
        StringBuffer buf = new StringBuffer(512);
        Object obj = values.get("standardID");
        if (obj != null) {
            buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
        }
        obj = values.get("statusCode");
        if (obj != null) {
            buf.append("<ns0:statusCode>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusCode>");
        }
        obj = values.get("statusMsg");
        if (obj != null) {
            buf.append("<ns0:statusMsg>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusMsg>");
        }
        obj = values.get("host");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsResponderAckHost((Map) obj));
        }
        obj = values.get("tradingPartner");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsResponderAckTradingPartner((Map) obj));
        }
        obj = values.get("operationType");
        if (obj != null) {
            buf.append("<ns0:operationType>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationType>");
        }
        obj = values.get("closure");
        if (obj != null) {
            buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
        }
        obj = values.get("operationID");
        if (obj != null) {
            buf.append("<ns0:operationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationID>");
        }
        obj = values.get("organization");
        if (obj != null) {
            buf.append("<ns0:organization>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:organization>");
        }
        obj = values.get("businessProcess");
        if (obj != null) {
            buf.append("<ns0:businessProcess>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcess>");
        }
        obj = values.get("businessProcessVersion");
        if (obj != null) {
            buf.append("<ns0:businessProcessVersion>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcessVersion>");
        }
        obj = values.get("transactionName");
        if (obj != null) {
            buf.append("<ns0:transactionName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionName>");
        }
        obj = values.get("cpaID");
        if (obj != null) {
            buf.append("<ns0:cpaID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:cpaID>");
        }
        obj = values.get("conversationID");
        if (obj != null) {
            buf.append("<ns0:conversationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:conversationID>");
        }
        obj = values.get("messageID");
        if (obj != null) {
            buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
        }
        obj = values.get("sequenceNo");
        if (obj != null) {
            buf.append("<ns0:sequenceNo>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:sequenceNo>");
        }
        obj = values.get("trackingID");
        if (obj != null) {
            buf.append("<ns0:trackingID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:trackingID>");
        }        
        return buf;
    }

    /**
     * Same output as jmsFromTp for the same map; used by jmsBuildInitiatorResponse.
     */
    private static StringBuffer jmsResponseFromTp(Map values) throws Exception {
        
        StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:fromTP>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("domain");
        if (obj != null) {
            buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
        }
        obj = values.get("id");
        if (obj != null) {
            buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
        }
        buf.append("</ns0:fromTP>");
        return buf;
    }

    /**
     * Same output as jmsHost for the same map.
     */
    private static StringBuffer jmsResponseHost(Map values) throws Exception {
        
        StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:host>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("domain");
        if (obj != null) {
            buf.append("<ns0:domain>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:domain>");
        }
        obj = values.get("id");
        if (obj != null) {
            buf.append("<ns0:id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:id>");
        }
        buf.append("</ns0:host>");
        return buf;
    }

    /**
     * Same output as jmsAttachment for the same map.
     */
    private static StringBuffer jmsInitiatorResponseAttachment( Map values) throws Exception {
        
        StringBuffer buf = new StringBuffer(512);
        buf.append("<ns0:attachment>");
        Object obj = values.get("name");
        if (obj != null) {
            buf.append("<ns0:name>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:name>");
        }
        obj = values.get("content-type");
        if (obj != null) {
            buf.append("<ns0:content-type>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-type>");
        }
        obj = values.get("content-id");
        if (obj != null) {
            buf.append("<ns0:content-id>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:content-id>");
        }
        obj = values.get("content");
        if (obj instanceof byte[] && ((byte[]) obj).length > 0) {
            buf.append("<ns0:content>").append(Base64.encode((byte[]) obj)).append("</ns0:content>");
        }
        obj = values.get("fileReference");
        if (obj != null) {
            buf.append("<ns0:fileReference>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:fileReference>");
        }
        obj = values.get("PartInfo");
        if (obj != null) {
            buf.append(EBMS3BoMarshaller.jmsGetPartInfo((Map)obj));
        }
        buf.append("</ns0:attachment>");
        return buf;

    }

    /**
     * Same loop rules as jmsAttachments.
     */
    private static StringBuffer jmsInitiatorResponseAttachments(Map values) throws Exception {
        StringBuffer buf = new StringBuffer();
        for (Iterator it = values.values().iterator(); it.hasNext();) {
            Object obj = it.next();
            if (obj instanceof Map) {
                buf.append(EBMS3BoMarshaller.jmsInitiatorResponseAttachment((Map) obj));
            }
        }

        return buf;
    }


    /**
     * Same keys and order as buildInitiatorResponse. fromTP and host must be Maps, binaryResponse
     * goes through Base64.encode, and everything else is escaped text.
     */
    private static StringBuffer jmsBuildInitiatorResponse( Map values) throws Exception {
        
        StringBuffer buf = new StringBuffer(512);
        Object obj = values.get("standardID");
        if (obj != null) {
            buf.append("<ns0:standardID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:standardID>");
        }
        obj = values.get("fromTP");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsResponseFromTp((Map) obj));
        }
        obj = values.get("host");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsResponseHost((Map) obj));
        }
        obj = values.get("fromRole");
        if (obj != null) {
            buf.append("<ns0:fromRole>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:fromRole>");
        }
        obj = values.get("toRole");
        if (obj != null) {
            buf.append("<ns0:toRole>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:toRole>");
        }
        obj = values.get("operationID");
        if (obj != null) {
            buf.append("<ns0:operationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:operationID>");
        }
        obj = values.get("organization");
        if (obj != null) {
            buf.append("<ns0:organization>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:organization>");
        }
        obj = values.get("businessProcess");
        if (obj != null) {
            buf.append("<ns0:businessProcess>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcess>");
        }
        obj = values.get("businessProcessVersion");
        if (obj != null) {
            buf.append("<ns0:businessProcessVersion>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessProcessVersion>");
        }
        obj = values.get("transactionName");
        if (obj != null) {
            buf.append("<ns0:transactionName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:transactionName>");
        }
        obj = values.get("statusCode");
        if (obj != null) {
            buf.append("<ns0:statusCode>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusCode>");
        }
        obj = values.get("statusMsg");
        if (obj != null) {
            buf.append("<ns0:statusMsg>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:statusMsg>");
        }
        obj = values.get("response");
        if (obj != null) {
            buf.append("<ns0:response>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:response>");
        }
        obj = values.get("responseFile");
        if (obj != null) {
            buf.append("<ns0:responseFile>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:responseFile>");
        }
        obj = values.get("mpc");
        if (obj != null) {
            buf.append("<ns0:mpc>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:mpc>");
        }
        obj = values.get("timestamp");
        if (obj != null) {
            buf.append("<ns0:timestamp>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:timestamp>");
        }
        // Any byte[], empty or not, produces a binaryResponse element.
        obj = values.get("binaryResponse");
        if (obj instanceof byte[]) {
           buf.append("<ns0:binaryResponse>").append(Base64.encode((byte[])obj)).append("</ns0:binaryResponse>");
        }
        obj = values.get("attachment");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsInitiatorResponseAttachments((Map) obj));
        }
        obj = values.get("MessageProperties");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsGetMessageProperties((Map)obj));
        }
        obj = values.get("PayloadInfo");
        if (obj instanceof Map) {
            buf.append(EBMS3BoMarshaller.jmsGetPayloadInfo((Map)obj));
        }
        obj = values.get("cpaID");
        if (obj != null) {
            buf.append("<ns0:cpaID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:cpaID>");
        }
        obj = values.get("conversationID");
        if (obj != null) {
            buf.append("<ns0:conversationID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:conversationID>");
        }
        obj = values.get("messageID");
        if (obj != null) {
            buf.append("<ns0:messageID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:messageID>");
        }
        obj = values.get("sequenceNo");
        if (obj != null) {
            buf.append("<ns0:sequenceNo>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:sequenceNo>");
        }
        obj = values.get("businessDocumentName");
        if (obj != null) {
            buf.append("<ns0:businessDocumentName>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:businessDocumentName>");
        }
        // Only a positive Integer timeToLive is written; other values, such as 0, are dropped.
        obj = values.get("timeToLive");
        if (obj != null && obj instanceof Integer) {
            Integer iob = (Integer)obj;
            if (iob.intValue() > 0) {
                buf.append("<ns0:timeToLive>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:timeToLive>");
            }
        }
        obj = values.get("closure");
        if (obj != null) {
            buf.append("<ns0:closure>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:closure>");
        }
        obj = values.get("trackingID");
        if (obj != null) {
            buf.append("<ns0:trackingID>").append(XmlParserUtil.entityEscape(obj.toString())).append("</ns0:trackingID>");
        }        
        return buf;
    }

}
