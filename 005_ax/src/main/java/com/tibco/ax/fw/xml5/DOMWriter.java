package com.tibco.ax.fw.xml5;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a DOM document's content to a writer. The XML declaration and DOCTYPE are the
 * caller's to write; prettyPrint indents the elements.
 */
public final class DOMWriter {
	private final Writer mOut;

	public DOMWriter(Writer out) {
		mOut = out;
	}

	public void write(Document document, boolean prettyPrint) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, prettyPrint ? "yes" : "no");
			t.transform(new DOMSource(document.getDocumentElement()), new StreamResult(mOut));
			mOut.flush();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
