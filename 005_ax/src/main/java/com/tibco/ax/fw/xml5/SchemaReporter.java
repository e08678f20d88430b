/*
 * Collects schema errors reported through reportError into two text buffers: one for error and
 * fatal severities, one for everything else. Callers can then test hasErrors or hasWarnings and
 * read the text; close empties both buffers for reuse.
 */
package com.tibco.ax.fw.xml5;

import com.tibco.xml.tns.parse.TnsError;
import com.tibco.xml.tns.parse.TnsErrorSeverity;
import com.tibco.xml.tns.parse.helpers.TnsErrorReporter;

/**
 * <b>SchemaReporter</b> is a Visitor that handles <code>TnsErrors</code>
 * during the transformation operations from <code>.xsd</code> to <I>TATF<I>
 * format.
 */
public class SchemaReporter extends TnsErrorReporter {
	private StringBuffer mErrors = new StringBuffer();
	private StringBuffer mWarnings = new StringBuffer();
	/**
	 * Constructor for SchemaReporter.
	 */
	public SchemaReporter() {
		super();
	}

	/**
	 * @see com.tibco.xml.tns.parse.helpers.TnsErrorReporter#reportError(TnsError)
	 */
	public void reportError(TnsError error) {
		if (error == null)
			return;

		TnsErrorSeverity sev = error.getSeverity();
		int line = error.getLineNumber();
		int column = error.getColumn();

		if (TnsErrorSeverity.ERROR == sev || TnsErrorSeverity.FATAL == sev) {
			mErrors.append(
				error.getMessage()
					+ " ("
					+ line
					+ (column < 0 ? "" : ", " + column)
					+ ")\r\n");
		} else {
			mWarnings.append(
				error.getMessage()
					+ " ("
					+ line
					+ (column < 0 ? "" : ", " + column)
					+ ")\r\n");
		}
	}

	public boolean hasErrors() {
		return mErrors.length() > 0;
	}

	public boolean hasWarnings() {
		return mWarnings.length() > 0;
	}
	/**
	 * Error text has any warnings appended after the errors, so a caller reading only getErrors
	 * still sees them.
	 */
	public String getErrors() {
		return mWarnings.length() > 0
			? mErrors.toString() + mWarnings.toString()
			: mErrors.toString();
	}

	public String getWarnings() {
		return mWarnings.toString();
	}

	public void close() {
		mErrors.setLength(0);
		mWarnings.setLength(0);
	}
}
