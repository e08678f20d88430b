/*
 * Checks that a confirmation checked into one ProcessContext reaches a second context as
 * serialized bytes and is then moved into a third, and that two bad inputs give the expected error
 * codes. The serdeser, doc and root helpers build each configured activity and the input document
 * that eval reads.
 */
package com.tibco.plugin.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.runtime.impl.Confirmation;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.io.Serializable;

import org.junit.Test;

/**
 * Objects pass between jobs by claim check as the host's processes pass them: one job
 * serializes a checked-in confirmation (SerializerDeserializerActivity), another deserializes the
 * bytes into its own context (the confirmation is also left with GatewayBootstrap), and a third
 * takes it over from there (AddObjectToPCActivity). A missing token and unreadable bytes are
 * refused with the plug-in's error codes.
 */
public class ClaimCheckActivitiesTest {
	/**
	 * Root element of every SerializerDeserializerActivity input, whether the activity is set to
	 * serialize or to deserialize.
	 */
	static final ExpandedName SERDESER_IN = ExpandedName.makeName(
			"www.tibco.com/plugin/gateway/SerializerDeserializerActivityInput", "SerializerDeserializerInputRoot");
	/**
	 * The element carrying a claim-check token is named after java.io.Serializable's class name,
	 * both in the serializer's input and in the deserializer's output.
	 */
	static final String OBJ = Serializable.class.getName();

	@Test
	public void confirmationTravelsBetweenJobsByClaimCheck() throws Exception {
		ProcessContext sender = new ProcessContext(1, "Sender");
		XiNode in = doc(SERDESER_IN);
		// checkinObject returns the token, and the serializer reads the object's token from the
		// element named OBJ.
		XiChild.appendString(root(in), ExpandedName.makeName(OBJ), sender.checkinObject(new Confirmation("200", "done")));
		byte[] bytes = XiChild.getBytes(root(serdeser(true).eval(sender, in)),
				ExpandedName.makeName("Binary"));

		ProcessContext receiver = new ProcessContext(2, "Receiver");
		in = doc(SERDESER_IN);
		XiChild.appendBytes(root(in), ExpandedName.makeName("Binary"), bytes);
		// Deserializing in the receiver's context returns a token under the same OBJ element, read
		// on the next line.
		XiNode out = root(serdeser(false).eval(receiver, in));
		String token = XiChild.getString(out, ExpandedName.makeName(OBJ));
		Confirmation got = (Confirmation) receiver.getCheckedObject(token);
		assertEquals("done", got.getMsg());
		// processId carries the receiver's context id, 2, not the sender's 1.
		assertEquals(2L, XiChild.getLong(out, ExpandedName.makeName("processId")));
		// The deserialized object must also be the very instance GatewayBootstrap returns for the
		// same token.
		assertSame(got, GatewayBootstrap.getCheckedObject(token));

		ProcessContext waiter = new ProcessContext(3, "Waiter");
		AddObjectToPCActivity add = new AddObjectToPCActivity();
		add.getInputClass();
		in = doc(ExpandedName.makeName("www.tibco.com/plugin/gateway/AddObjectToPCActivityInput",
				"AddObjectToPCInputRoot"));
		XiChild.appendString(root(in), ExpandedName.makeName(AddObjectToPCActivity.PROP_TOKEN_NAME), token);
		add.eval(waiter, in);
		assertSame(got, waiter.getCheckedObject(token));
		// Once the waiter has taken the object over, GatewayBootstrap returns null for that token.
		assertNull(GatewayBootstrap.getCheckedObject(token));
	}

	@Test
	public void missingTokenAndUnreadableBytesAreRefused() throws Exception {
		ProcessContext pc = new ProcessContext(4, "Job");
		try {
			// The input has only its root element and no OBJ token, which must give
			// ACTIVITY_INPUT_CONVERSION_ERROR.
			serdeser(true).eval(pc, doc(SERDESER_IN));
			fail("serialized without an object");
		} catch (ActivityException e) {
			assertEquals("ACTIVITY_INPUT_CONVERSION_ERROR", e.getErrorCode());
		}
		XiNode in = doc(SERDESER_IN);
		// Bytes of plain text rather than a serialized object must give DESERIALIZATION_ERROR.
		XiChild.appendBytes(root(in), ExpandedName.makeName("Binary"), "not an object".getBytes("UTF-8"));
		try {
			serdeser(false).eval(pc, in);
			fail("deserialized plain bytes");
		} catch (ActivityException e) {
			assertEquals("DESERIALIZATION_ERROR", e.getErrorCode());
		}
	}

	/**
	 * Config is a "config" element whose "serialize" child holds "true" or "false", passed to
	 * setConfigParms with a null second argument.
	 */
	static SerializerDeserializerActivity serdeser(boolean serialize) throws Exception {
		SerializerDeserializerActivity act = new SerializerDeserializerActivity();
		XiNode config = root(doc(ExpandedName.makeName("config")));
		XiChild.appendString(config, ExpandedName.makeName("serialize"), String.valueOf(serialize));
		act.setConfigParms(config, null);
		return act;
	}

	/** @return a new document with the root element */
	static XiNode doc(ExpandedName root) {
		XiNode doc = XiFactoryFactory.newInstance().createDocument();
		doc.appendElement(root);
		return doc;
	}

	static XiNode root(XiNode doc) {
		// The first child of a document from doc is the root element appended there.
		return XiChild.getFirstChild(doc);
	}
}
