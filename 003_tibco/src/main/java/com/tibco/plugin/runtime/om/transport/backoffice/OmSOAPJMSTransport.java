/*
 * Turns an incoming SOAP-over-JMS message into a map of values checked against a protocol schema.
 * init takes the ActivityOutput child from the raw XML node and pairs it with the raw body bytes
 * in a SOAPJMSMessageData. validate then runs convertFromSoap. It parses the bytes as SOAP, takes
 * the first body element, looks up its message info by local name and checks the JMS destination
 * suffix. It then re-parses the body against the protocol schema, and node2Map walks the schema
 * declaration and the body together. The static aeInfoMap supplies the filtered schema, the schema
 * source and the name lookups for each protocol, and the resulting map is stored back with
 * mPayload.setMessage.
 */
package com.tibco.plugin.runtime.om.transport.backoffice;

import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SOAPJMSMessageData;
import com.tibco.ax.fw.runtime.transport.AeInfoItem;
import com.tibco.ax.fw.runtime.transport.BoTransportException;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.soap.ISOAPJMSProperties;
import com.tibco.ax.fw.soap.SOAP;
import com.tibco.ax.fw.soap.SOAPFactory;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.xml5.BCXmlBuilder;
import com.tibco.util.Base64;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmMetaForeignAttribute;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmParticleTerm;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.flavor.XSDL;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;

import org.w3c.dom.Node;

public class OmSOAPJMSTransport extends OmJMSTransport implements ISOAPJMSProperties {
    
    /**
     * Creates an instance of the OmSOAPJMSTransport class
     * @param isRequest
     * @param rawMsg
     * @param messageBody
     * @param trace
     * @throws RuntimeTransportException
     */
    public OmSOAPJMSTransport(boolean isRequest, Object rawMsg, Serializable messageBody, BCTrace trace) throws RuntimeTransportException {
    	// init casts mRawMsg to XiNode and mMessageBody to byte[], so rawMsg and messageBody must
    	// have those types or a ClassCastException follows when init runs.
    	super(isRequest, rawMsg, messageBody, trace);
    }

    /* (non-Javadoc)
	 * @see com.tibco.plugin.runtime.om.transport.backoffice.OmJMSTransport#init(com.tibco.ax.fw.util.BCTrace)
	 */
	protected MessageData init(BCTrace trace) throws RuntimeTransportException {
        XiNode rootNode = (XiNode)mRawMsg;
        // The child is looked up in the JMS plugin namespace; the SOAPJMSMessageData built from it
        // also carries the raw SOAP bytes that convertFromSoap later parses.
        XiNode node = XiChild.getChild(rootNode, ExpandedName.makeName("http://www.tibco.com/namespaces/tnt/plugins/jms", "ActivityOutput"));            
        return new SOAPJMSMessageData(node,(byte [])mMessageBody);
    }
	
	/*
	 * SOAPJMS messages are always mapped to the EZComm business protocol.
	 */
	public String inferBusinessProtocol() throws BoTransportException {
		SOAPJMSMessageData payload = (SOAPJMSMessageData)mPayload;
		String requestIRI = payload.getRequestIRI();
		// The result is always "EZComm", whatever the payload holds.
		String protocol = "EZComm";
    	return protocol;
	}
    
	/*
	 * Validate the SOAPJMS message. This is done using the protocol schema
	 */
    public void validate() {
        // Any failure of the conversion, checked or not, leaves validate as an unchecked
        // RuntimeException with the original as cause.
        try {
			convertFromSoap();
		}
        catch (BoTransportException bote) {
            throw new RuntimeException(bote);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
    
    protected void traceTransportMsg(String ttype, Object transportData, BCTrace trace) {
        // Tracing is disabled for SOAPJMS messages
    }
    
    /**
     * Converts and validates XML message to the goods e.g. Map of canonical objects
     */
    private void convertFromSoap() throws BoTransportException {
		// The cast requires the message data to be a SOAPJMSMessageData, as init builds it.
		SOAPJMSMessageData msgdata = (SOAPJMSMessageData)getMessage();
		Object msgObj = msgdata.getMessage();
		// Only a raw byte array is converted; any other message object ends in "Payload type
		// invalid".
		if (msgObj instanceof byte[]) {
			byte[] soapmsg = (byte[])msgObj;
			// aeInfoMap is keyed by protocol name; with no entry for getBusinessProtocol, info is
			// null and the next call throws a NullPointerException outside the try, which validate
			// wraps like any other exception.
			AeInfoItem info = (AeInfoItem)aeInfoMap.get(getBusinessProtocol());
			SmSchema schema = info.getFilteredAeSchema();
			try {
				// Null MIME headers: the envelope is parsed from the bytes alone.
				SOAP msg = SOAPFactory.parseSOAP((MimeHeaders)null, new ByteArrayInputStream(soapmsg));
				Iterator it = msg.getBodyElements();
				// Only the first body element is converted; any further body elements are ignored.
				SOAPElement body = it.hasNext() ? (SOAPElement)it.next() : null;
                if (body == null)
                	throw new BoTransportException("Body must not be empty");
				Name name = body.getElementName();
				String rootName = name.getLocalName();
				IPrivProcMessageInfo mi = null;
				// The element's local name, without namespace, selects the message info; an
				// unknown name stops the conversion.
				if ((mi = (IPrivProcMessageInfo)info.getNameMap().get(rootName)) == null) {
					throw new BoTransportException("Message type cannot be identified");
				}
				// The root declaration is fetched from the filtered schema by the same local name
				// and later guides node2Map.
				SmElement rootElem = (SmElement)schema.getComponent(1, rootName);

				String expectedSuffix = mi.getRVSubjectPartSuffixOnly();
                // The destination must end with the message's configured suffix. For example,
                // suffix ".Order" on destination "x.Invoice" is rejected even though the element
                // name is known.
                if (!msgdata.getDestinationName().endsWith(expectedSuffix)) {
                    throw new BoTransportException("Unexpected message type: '"+rootName+"' on destination '"+msgdata.getDestinationName()+"'");
                }				
				
				// Validate the body against the protocol schema
				BCXmlBuilder builder = new BCXmlBuilder();
				// The body is reserialized and parsed against the protocol schema. getBytes() encodes
				// it as UTF-8.
				builder.init(new ByteArrayInputStream(body.toString().getBytes("UTF-8")), null, info.getSchemaAsInputSource(), null);
				// Any exception from parse is caught below, so the map is built only after the
				// schema parse succeeds.
				builder.parse();
				// The map is built from the SOAP element tree, not from the builder, with the root
				// element's declaration as guide.
				Map map = node2Map(rootElem, body);
				this.mPayload.setMessage(map);
			}
			catch (Exception e) {
				// Every exception inside, including the BoTransportExceptions thrown above, is
				// rewrapped under this one message with the original kept as cause.
				throw new BoTransportException("SOAPJMS message validation failed", e);
			}
		}
		else {
			throw new BoTransportException("Payload type invalid");
		}
    }
    
    /** 
     * Converts recursively queried XML node to a canonical Object
     */
    private Map node2Map(SmElement sme, SOAPElement node) throws Exception {
    	// Keys are child local names. Children are visited in the order of the content-model
    	// particles, not in document order. An element with no type or no content model yields an
    	// empty map.
    	HashMap m = new HashMap();
    	SmType type = sme.getType();
    	SmModelGroup smg = type == null ? null : type.getContentModel();
        Iterator elems = smg == null ? null : smg.getParticles();
        while (elems != null && elems.hasNext()) {
        	SmParticle p = (SmParticle)elems.next();
        	SmParticleTerm pt = p.getTerm();
        	// Particles whose term is not an SmElement are skipped, so their children never reach
        	// the map.
        	SmElement currsme = pt instanceof SmElement ? (SmElement)pt : null;
            if (currsme == null) {
                continue;
            }
            SOAPElement n = null;
            // Each child matching this particle is taken in turn, starting after the previous one,
            // so later same-named siblings are reached too.
            while ((n = getNextSOAPElementChild(node, n, currsme)) != null) {
            	String name = n.getElementName().getLocalName();
                // A child with child nodes is converted recursively, and a leaf's value is taken
                // directly. A child whose type yields no particles comes back as an empty map and
                // is turned into a leaf value below.
                Object value = n.hasChildNodes() ? node2Map(currsme, n) : n.getValue();
                // Types are compared by identity with the XSDL constants. Malformed numbers throw
                // NumberFormatException, which convertFromSoap wraps. Boolean is true only for
                // "1" or "true" in any case.
                if (value instanceof Map && ((Map) value).isEmpty()) {
                    // Worst case, get value and convert to leaf object
                    if (currsme.getType() == XSDL.BASE64_BINARY) {
						value = Base64.decode(n.getValue());
                    }
                    else if (currsme.getType() == XSDL.INTEGER || currsme.getType() == XSDL.INT) {
                        try {
                            // For example, "42" becomes Integer 42. "99999999999" overflows int:
                            // for xs:integer it falls back to BigInteger, and for xs:int the
                            // exception is rethrown.
                            value = new Integer(n.getValue());
                        }
                        catch (NumberFormatException nfe) {
                            if (currsme.getType() != XSDL.INTEGER) {
                                throw nfe;
                            }
                            value = new BigInteger(n.getValue());
                        }
                    }
                    else if (currsme.getType() == XSDL.BOOLEAN) {
                        // "1" and "true" in any case give true; "0", "yes" or empty give false.
                        value = "1".equals(n.getValue()) ? Boolean.TRUE : new Boolean(n.getValue());
                    }
                    else if (currsme.getType() == XSDL.LONG) {
                        value = new Long(n.getValue());
                    }                    
                    else if (currsme.getType() == XSDL.DOUBLE) {
                        value = new Double(n.getValue());
                    }                    
                    else {
                        // Plain string for now
                        value = n.getValue();
                    }
                }
                boolean isseq = false;
                // The sequenceGN foreign attribute on the declaration decides whether repeated
                // children are kept; the first attribute with that name decides.
                Iterator fm = (Iterator)currsme.getMetaForeignAttributes();
                while (fm != null && fm.hasNext()) {
                    SmMetaForeignAttribute fma = (SmMetaForeignAttribute)fm.next();
                    if ("sequenceGN".equals(fma.getName())) {
                        isseq = Boolean.valueOf(fma.getValue()).booleanValue();
                        break;
                    }
                }
                // Without the flag a repeated child overwrites the previous value, so only the
                // last occurrence survives.
                if (!isseq) {
                    m.put(name, value);
                }
                else {
                    Map mo;
                    // With the flag, values go into a nested map keyed by 1-based Integer
                    // position. For example, three "Line" children give Line -> {1: first, 2:
                    // second, 3: third}.
                    if ((mo = (Map)m.get(name)) != null) {
                        mo.put(new Integer(mo.size()+1), value);
                    }
                    else {
                        m.put(name, mo = new HashMap());
                        mo.put(new Integer(1), value);
                    }
                }
            }
        }
        return m;    	
    }
    
    /** 
     * Pick next SOAP Element according to SME (Schema part in this case)
     */
    private SOAPElement getNextSOAPElementChild(Node parent, Node node, SmElement sme) {
        // With no previous node the first match is returned; otherwise matching starts only after
        // the scan passes the previous node. A match needs the declaration's local name and
        // namespace.
        boolean foundLast = false;
        if (node == null) {
            foundLast = true;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (foundLast
                    && sme.getExpandedName().getLocalName().equals(n.getLocalName())
                    && sme.getNamespace().equals(n.getNamespaceURI())
                    && n instanceof SOAPElement) {
                return (SOAPElement)n;
            }
            // If the previous node is not found among the children, the result is null, which ends
            // the caller's loop.
            if (!foundLast && n == node && n instanceof SOAPElement) {
                foundLast = true;
            }
        }
        return null;        
    }

	/**
	 * An unknown protocol gives a NullPointerException; an unknown element name gives null.
	 */
	public static IPrivProcMessageInfo getMessageInfoForName(String protocol, String name) {
		AeInfoItem aei = (AeInfoItem)aeInfoMap.get(protocol);
        return (IPrivProcMessageInfo)aei.getNameMap().get(name);
	}
}
