// Stand-in for the maker's XML library class com.tibco.xml.validation.PrintWriterErrorHandler: prints parse and validation errors.
package com.tibco.xml.validation;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class PrintWriterErrorHandler implements ErrorHandler {
    private final PrintWriter mOut;

    public PrintWriterErrorHandler(OutputStream out) {
        mOut = new PrintWriter(out, true);
    }

    public PrintWriterErrorHandler(Writer out) {
        mOut = out instanceof PrintWriter ? (PrintWriter) out : new PrintWriter(out, true);
    }

    private void print(String kind, SAXParseException e) {
        mOut.println(kind + ": " + (e.getSystemId() == null ? "" : e.getSystemId() + ":") + e.getLineNumber() + ":"
                + e.getColumnNumber() + ": " + e.getMessage());
        mOut.flush();
    }

    public void warning(SAXParseException e) {
        print("warning", e);
    }

    public void error(SAXParseException e) {
        print("error", e);
    }

    public void fatalError(SAXParseException e) throws SAXParseException {
        print("fatal", e);
        throw e;
    }
}
