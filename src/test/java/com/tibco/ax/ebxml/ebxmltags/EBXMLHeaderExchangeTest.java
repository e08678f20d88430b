/*
 * Round-trips ebXML message-service header elements through a JAXB context built on the ebxmltags
 * package. marshal adds EBXMLMSNamespacePrefixMapper so that output uses the eb prefix, and
 * unmarshal parses bytes back into the package's classes. Each test builds an element, writes it,
 * checks its text, then reads it back and compares fields. An ErrorList from a partner is parsed
 * directly to check its summary accessors, and an unknown element name must be rejected with
 * UnmarshalException.
 */
package com.tibco.ax.ebxml.ebxmltags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMSNamespacePrefixMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.UnmarshalException;
import javax.xml.datatype.DatatypeFactory;

import org.junit.Test;

/**
 * The ebXML 2.0 header elements as the outbound side writes them (the program's JAXB
 * context of the package and its prefix mapper) and the inbound side reads them back.
 */
public class EBXMLHeaderExchangeTest {

	/**
	 * The ebXML namespace URI, used both to check the xmlns declaration in output and to build
	 * input documents.
	 */
	private static final String EB = EBXMLTagDefs.NAMESPACE_EBXML_URI;

	private static byte[] marshal(Object tag) throws java.lang.Exception {
		// A new context is built for each call; its path is the package name, so any class
		// registered in that package can be written.
		Marshaller m = JAXBContext.newInstance("com.tibco.ax.ebxml.ebxmltags").createMarshaller();
		// This property name belongs to the JAXB reference implementation; a provider that does
		// not recognise it throws PropertyException.
		m.setProperty("com.sun.xml.bind.namespacePrefixMapper", new EBXMLMSNamespacePrefixMapper());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		m.marshal(tag, baos);
		return baos.toByteArray();
	}

	private static Object unmarshal(byte[] xml) throws java.lang.Exception {
		// Returns whichever root element the bytes hold, and callers cast it to the type they
		// expect.
		return JAXBContext.newInstance("com.tibco.ax.ebxml.ebxmltags").createUnmarshaller()
				.unmarshal(new ByteArrayInputStream(xml));
	}

	@Test
	public void messageHeaderSentIsReadBack() throws java.lang.Exception {
		MessageHeader header = new MessageHeader();
		header.setMustUnderstand(Boolean.TRUE);
		header.setVersion("2.0");
		From from = new From();
		PartyId host = new PartyId();
		host.setType("DUNS");
		host.setValue("123456789");
		from.getPartyId().add(host);
		from.setRole("Buyer");
		header.setFrom(from);
		To to = new To();
		PartyId tp = new PartyId();
		tp.setValue("partner");
		to.getPartyId().add(tp);
		header.setTo(to);
		header.setCPAId("cpa-1");
		header.setConversationId("conv-1");
		Service service = new Service();
		service.setValue("urn:services:PurchaseOrder");
		header.setService(service);
		header.setAction("Request");
		MessageData data = new MessageData();
		data.setMessageId("msg-1@host");
		data.setTimestamp(DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-12-17T01:02:03Z"));
		header.setMessageData(data);
		// An empty string, not null, makes JAXB write the element; a null value would leave it
		// out.
		header.setDuplicateElimination("");

		byte[] xml = marshal(header);
		String text = new String(xml, "UTF-8");
		// The prefix mapper took effect only if the element carries the eb prefix bound to the
		// ebXML namespace.
		assertTrue(text, text.contains("<eb:MessageHeader") && text.contains("xmlns:eb=\"" + EB + "\""));
		// version is a namespace-qualified attribute, so it is written as eb:version.
		assertTrue(text, text.contains("eb:version=\"2.0\""));

		MessageHeader read = (MessageHeader) unmarshal(xml);
		assertEquals("2.0", read.getVersion());
		assertEquals("DUNS", read.getFrom().getPartyId().get(0).getType());
		assertEquals("123456789", read.getFrom().getPartyId().get(0).getValue());
		assertEquals("Buyer", read.getFrom().getRole());
		// The To party id was given no type, so its type reads back as null rather than as an
		// empty string.
		assertNull(read.getTo().getPartyId().get(0).getType());
		assertEquals("cpa-1", read.getCPAId());
		assertEquals("conv-1", read.getConversationId());
		assertEquals("urn:services:PurchaseOrder", read.getService().getValue());
		assertEquals("Request", read.getAction());
		assertEquals("msg-1@host", read.getMessageData().getMessageId());
		// toXMLFormat keeps the Z zone, so the timestamp text comes back exactly as it was given.
		assertEquals("2026-12-17T01:02:03Z", read.getMessageData().getTimestamp().toXMLFormat());
		// Duplicate elimination is asked for by the presence of the empty element.
		assertNotNull(read.getDuplicateElimination());
	}

	@Test
	public void reliabilityOrderAndStatusElementsRoundTrip() throws java.lang.Exception {
		AckRequested ack = new AckRequested();
		ack.setVersion("2.0");
		ack.setSigned(true);
		ack.setActor(EBXMLTagDefs.ACTOR_TO_PARTY_MSH);
		// After the round trip only the signed flag is compared; version and actor are written but
		// not checked.
		assertTrue(((AckRequested) unmarshal(marshal(ack))).isSigned());

		MessageOrder order = new MessageOrder();
		order.setVersion("2.0");
		SequenceNumberType seq = new SequenceNumberType();
		seq.setValue(BigInteger.valueOf(7));
		order.setSequenceNumber(seq);
		// The sequence number is a BigInteger wrapped in SequenceNumberType, and 7 must come back
		// equal.
		assertEquals(BigInteger.valueOf(7), ((MessageOrder) unmarshal(marshal(order))).getSequenceNumber().getValue());

		StatusResponse status = new StatusResponse();
		status.setVersion("2.0");
		status.setRefToMessageId("msg-1@host");
		// fromValue maps the schema text NotRecognized to the constant NOT_RECOGNIZED, which is
		// checked after reading back.
		status.setMessageStatus(MessageStatusType.fromValue("NotRecognized"));
		byte[] xml = marshal(status);
		// messageStatus has no eb prefix, so it is written as an unqualified attribute.
		assertTrue(new String(xml, "UTF-8").contains("messageStatus=\"NotRecognized\""));
		StatusResponse read = (StatusResponse) unmarshal(xml);
		assertEquals(MessageStatusType.NOT_RECOGNIZED, read.getMessageStatus());
		assertEquals("msg-1@host", read.getRefToMessageId());
	}

	@Test
	public void errorListFromPartnerGivesSeverityAndFirstCode() throws java.lang.Exception {
		String xml = "<eb:ErrorList xmlns:eb=\"" + EB + "\" eb:version=\"2.0\" highestSeverity=\"Error\">"
				+ "<eb:Error errorCode=\"SecurityFailure\" severity=\"Error\"/>"
				+ "<eb:Error errorCode=\"Inconsistent\" severity=\"Warning\"/></eb:ErrorList>";
		ErrorList list = (ErrorList) unmarshal(xml.getBytes("UTF-8"));
		// getSeverity gives the highestSeverity value Error, and getFirstErrorCode gives
		// SecurityFailure from the first Error child, not Inconsistent from the second.
		assertEquals("Error", list.getSeverity());
		assertEquals("SecurityFailure", list.getFirstErrorCode());
	}

	@Test
	public void malformedHeaderIsRefused() throws java.lang.Exception {
		// MessageHeaderX is in the ebXML namespace but is not a known element, so unmarshal must
		// refuse it.
		String xml = "<eb:MessageHeaderX xmlns:eb=\"" + EB + "\" eb:version=\"2.0\"/>";
		try {
			unmarshal(xml.getBytes("UTF-8"));
			fail("an unknown ebXML header element was read");
		} catch (UnmarshalException expected) {
			// the inbound parser turns this into an EBXMLParseException
		}
	}
}
