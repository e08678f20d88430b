/*
 * Checks that the ebMS3 Messaging header classes survive a trip through JAXB. roundTrip marshals a
 * header with a namespace prefix mapper, asserts that the written text contains an expected
 * prefixed tag, and unmarshals the same bytes. The first test fills in every part of a user
 * message and reads the fields back. The second round-trips a pull request, then unmarshals a
 * hand-written receipt and checks which class its open content is bound to.
 */
package com.tibco.ax.ebms3.ebxmltags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3NamespacePrefixMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.junit.Test;

/**
 * The ebMS3 Messaging header of a user message, a pull request and a receipt, as the
 * outbound side writes it with the program's JAXB context and the inbound side reads it back.
 */
public class EBMS3MessagingExchangeTest {

	/**
	 * A new context is built from the package path on each call, which JAXB resolves through the
	 * package's ObjectFactory or jaxb.index.
	 */
	private static Messaging roundTrip(Messaging messaging, String mustContain) throws java.lang.Exception {
		JAXBContext jc = JAXBContext.newInstance("com.tibco.ax.ebms3.ebxmltags");
		Marshaller m = jc.createMarshaller();
		// This property name belongs to the JAXB reference implementation. The "eb:"-prefixed tags
		// that callers check for depend on the prefixes this mapper supplies.
		m.setProperty("com.sun.xml.bind.namespacePrefixMapper", new EBMS3NamespacePrefixMapper());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		m.marshal(messaging, baos);
		// Decoded as UTF-8, the marshaller's default encoding, only so the text can be searched.
		String text = new String(baos.toByteArray(), "UTF-8");
		// The assertion message is the whole document, so a failure shows the XML that was
		// written.
		assertTrue(text, text.contains(mustContain));
		// Reads back the marshalled bytes rather than the decoded string, so the document is
		// parsed exactly as it was written.
		return (Messaging) jc.createUnmarshaller().unmarshal(new ByteArrayInputStream(baos.toByteArray()));
	}

	@Test
	public void userMessageSentIsReadBack() throws java.lang.Exception {
		Messaging messaging = new Messaging();
		messaging.setS12MustUnderstand(Boolean.TRUE);
		UserMessage um = new UserMessage();
		// Repeated elements are attached by adding to the list their getter returns.
		messaging.getUserMessage().add(um);
		MessageInfo info = new MessageInfo();
		info.setMessageId("m1@host");
		um.setMessageInfo(info);
		PartyInfo parties = new PartyInfo();
		From from = new From();
		PartyId id = new PartyId();
		id.setType("urn:duns");
		id.setValue("123456789");
		from.getPartyId().add(id);
		from.setRole("Seller");
		parties.setFrom(from);
		To to = new To();
		PartyId tid = new PartyId();
		// This party id has no type, unlike the sender's, so both forms go through the round trip.
		tid.setValue("partner");
		to.getPartyId().add(tid);
		to.setRole("Buyer");
		parties.setTo(to);
		um.setPartyInfo(parties);
		CollaborationInfo collab = new CollaborationInfo();
		AgreementRef ref = new AgreementRef();
		ref.setValue("agreement-1");
		ref.setPmode("pm-1");
		collab.setAgreementRef(ref);
		Service service = new Service();
		service.setValue("svc");
		collab.setService(service);
		collab.setAction("Order");
		collab.setConversationId("c1");
		um.setCollaborationInfo(collab);
		PayloadInfo payloads = new PayloadInfo();
		PartInfo part = new PartInfo();
		part.setHref("cid:part1@host");
		PartProperties props = new PartProperties();
		Property p = new Property();
		p.setName("MimeType");
		p.setValue("application/xml");
		props.getProperty().add(p);
		part.setPartProperties(props);
		payloads.getPartInfo().add(part);
		um.setPayloadInfo(payloads);

		// Passes only if the root element is written with the "eb" prefix.
		Messaging read = roundTrip(messaging, "<eb:Messaging");
		UserMessage r = read.getUserMessage().get(0);
		assertEquals("m1@host", r.getMessageInfo().getMessageId());
		// Checks an attribute on a nested list item, not just the element text.
		assertEquals("urn:duns", r.getPartyInfo().getFrom().getPartyId().get(0).getType());
		assertEquals("Buyer", r.getPartyInfo().getTo().getRole());
		assertEquals("pm-1", r.getCollaborationInfo().getAgreementRef().getPmode());
		assertEquals("Order", r.getCollaborationInfo().getAction());
		// The href is the payload's content-id reference, which the receipt below points back to.
		assertEquals("cid:part1@host", r.getPayloadInfo().getPartInfo().get(0).getHref());
		assertEquals("application/xml", r.getPayloadInfo().getPartInfo().get(0).getPartProperties().getProperty().get(0).getValue());
	}

	@Test
	public void pullRequestAndSignedReceiptAreReadBack() throws java.lang.Exception {
		Messaging messaging = new Messaging();
		SignalMessage pull = new SignalMessage();
		MessageInfo info = new MessageInfo();
		info.setMessageId("s1@host");
		pull.setMessageInfo(info);
		PullRequest pr = new PullRequest();
		// The pull request carries both the partition attribute and the referenced message id.
		pr.setMpc("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC");
		pr.setRefMsgId("m1@host");
		pull.setPullRequest(pr);
		messaging.getSignalMessage().add(pull);

		// The check requires the signal's pull request element to be written with the "eb" prefix.
		Messaging read = roundTrip(messaging, "<eb:PullRequest");
		assertEquals("m1@host", read.getSignalMessage().get(0).getPullRequest().getRefMsgId());

		// A signed receipt as the partner returns it for the pulled message.
		String xml = "<eb:Messaging xmlns:eb=\"" + EBMS3TagDefs.NAMESPACE_EBMS3_URI + "\">"
				+ "<eb:SignalMessage><eb:MessageInfo><eb:Timestamp>2026-12-17T01:02:03Z</eb:Timestamp>"
				+ "<eb:MessageId>s2@partner</eb:MessageId><eb:RefToMessageId>m1@host</eb:RefToMessageId></eb:MessageInfo>"
				+ "<eb:Receipt><ebbp:NonRepudiationInformation xmlns:ebbp=\"http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0\">"
				+ "<ebbp:MessagePartNRInformation><ds:Reference xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" URI=\"cid:part1@host\"/>"
				+ "</ebbp:MessagePartNRInformation></ebbp:NonRepudiationInformation></eb:Receipt></eb:SignalMessage></eb:Messaging>";
		// A separate context parses the received text. The ebbp and ds namespaces are declared
		// inline on their elements, as a partner's document may do.
		Messaging received = (Messaging) JAXBContext.newInstance("com.tibco.ax.ebms3.ebxmltags").createUnmarshaller()
				.unmarshal(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("m1@host", received.getSignalMessage().get(0).getMessageInfo().getRefToMessageId());
		// The receipt's content is an open list. An element the context does not know would come
		// back as a DOM element instead of a bound object, and the instanceof check below would
		// fail.
		Object content = received.getSignalMessage().get(0).getReceipt().getAny().get(0);
		// The outbound handler looks for the non-repudiation information by its class.
		assertTrue(content.getClass().getName(), content instanceof NonRepudiationInformation);
		// The reference URI matches the part href used in the first test, linking the receipt to
		// that payload.
		assertEquals("cid:part1@host", ((NonRepudiationInformation) content).getMessagePartNRInformation().get(0)
				.getReference().getURI());
	}
}
