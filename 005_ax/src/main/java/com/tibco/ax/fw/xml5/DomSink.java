package com.tibco.ax.fw.xml5;

import com.tibco.xml.datamodel.XiNode;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * <b>DomSink</b> is the DOM side counterpart of StreamSink: it receives the
 * parser's errors and warnings and holds the node(s) that a parse or a
 * DOM to DOM transform produced, with the public and system id of the
 * document.
 */
public final class DomSink implements ErrorHandler {
	private XiNode[] mNodes;
	private String mSystemID;
	private String mPublicID;
	private StringBuffer mErrors = new StringBuffer();
	private StringBuffer mWarnings = new StringBuffer();

	/**
	 * Sink for a single node.
	 */
	public DomSink() {
		this(new XiNode[1]);
	}

	/**
	 * Sink with one slot per source node.
	 */
	public DomSink(XiNode[] nodes) {
		mNodes = nodes;
	}

	public void close() {
		mErrors.setLength(0);
		mWarnings.setLength(0);
	}

	public void setNode(XiNode node) {
		setNode(node, 0);
	}

	public void setNode(XiNode node, int i) {
		mNodes[i] = node;
	}

	/**
	 * @return the (first) node held
	 */
	public XiNode getNode() {
		return mNodes.length == 0 ? null : mNodes[0];
	}

	public void setSystemID(String sid) {
		mSystemID = sid;
	}

	public String getSystemID() {
		return mSystemID;
	}

	public void setPublicID(String pid) {
		mPublicID = pid;
	}

	public String getErrors() {
		return mErrors.length() == 0 ? "" : mErrors.toString();
	}

	public String getWarnings() {
		return mWarnings.length() == 0 ? "" : mWarnings.toString();
	}

	public void resetErrors() {
		mErrors.setLength(0);
	}

	/**
	 * @see org.xml.sax.ErrorHandler#error(SAXParseException)
	 */
	public void error(SAXParseException e) {
		mErrors.append(e.getMessage() + getLocatorHint(e) + "\r\n");
	}

	/**
	 * @see org.xml.sax.ErrorHandler#fatalError(SAXParseException)
	 */
	public void fatalError(SAXParseException e) {
		mErrors.append(e.getMessage() + getLocatorHint(e) + "\r\n");
	}

	/**
	 * @see org.xml.sax.ErrorHandler#warning(SAXParseException)
	 */
	public void warning(SAXParseException e) {
		mWarnings.append(e.getMessage() + getLocatorHint(e) + "\r\n");
	}

	protected String getLocatorHint(SAXParseException e) {
		int ln = e.getLineNumber();
		int cn = e.getColumnNumber();
		return ln < 0 ? "" : " [Line: " + ln + (cn >= 0 ? ", Column: " + cn : " ") + "]";
	}
}
