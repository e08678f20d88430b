package com.tibco.ax.fw.soap.stax;

import com.tibco.ax.fw.soap.MustUnderstandErrorHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.apache.axiom.om.impl.dom.NodeImpl;
import org.w3c.dom.Node;

/**
 * Schema validation of SOAP content for the StAX parser type: the node is serialized (Axiom
 * nodes of Axis2 SAAJ write themselves out) and the validator reads it back through a StAX
 * stream reader.
 */
public class SOAPValidatorOnStAX {

	public static void validate(Schema schema, Node node) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (node instanceof NodeImpl) {
			bos.write(node.toString().getBytes("UTF-8"));
		} else {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node),
					new StreamResult(bos));
		}
		XMLStreamReader reader = BCSOAPStreamFactory.getInstance().getStreamReader(
				new ByteArrayInputStream(bos.toByteArray()));
		try {
			Validator validator = schema.newValidator();
			validator.setErrorHandler(new MustUnderstandErrorHandler());
			validator.validate(new StAXSource(reader));
		} finally {
			reader.close();
		}
	}
}
