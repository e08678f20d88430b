package com.tibco.ax.fw.xml5;

import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSchemaError;
import com.tibco.xml.schema.parse.SmParseSupport;
import com.tibco.xml.validation.ValidationUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Xml data validation and schema content validation.
 * Serves as example too.
 */
public class XmlValidator implements SmSchemaError.Handler, ErrorHandler {
    /**
	 * Validate the xml or xsd file(s)
	 * 
	 * <pre>
	 * java com.tibco.ax.fw.xml5.XmlValidator &lt; xsd-file &gt; &lt;xml-file&gt;
	 * </pre>
	 */
    public static void main(final String[] args) {
        // With no arguments, the process exits with the -1 returned by usage().
        if ((args == null) || (args.length == 0)) {
		    System.exit(usage());
		}

        try {
            // The first argument is the schema and the second the document; extra arguments are
            // ignored.
            if (args.length >= 2) {
		        validateXML(new File(args[0]), new File(args[1]));
		    } else if (args.length == 1) {
		        validateXSD(new File(args[0]));
		    }
		} catch (Throwable t) {
		    // Failures are printed and the process exits with -1.
		    t.printStackTrace();
		    System.exit(-1);
		}
    }

    /**
	 * Prints usage and returns -1.
	 */
    private static int usage() {
        System.out.println("usage: XmlValidator <xsd-file> <xml-file>\n"); //$NON-NLS-1$
        return -1;
    }

    /**
	 * Validate the given xml document file against the given schema document
	 * file.
	 * 
	 * @param xsd schema document file
	 * @param xml xml document file
	 * @throws Exception if any xml parse or validation error(s)
	 */
    public static void validateXML(File xsd, File xml) throws Exception {
        //validate xsd schema doc.
        validateXSD(xsd);

        //validate xml doc in file.
        System.out.println("Validating xml-doc: " + xml.getAbsolutePath()); //$NON-NLS-1$
        // The schema file is opened again here as the schema source, after validateXSD has checked
        // it on its own.
        InputStream inp = new FileInputStream(xsd);
        try {
            InputSource src = XmlParserUtil.createInputSource(inp);
            src.setSystemId(xsd.getAbsolutePath());

            InputStream xmlStream = new FileInputStream(xml);
            try {
                InputSource xmlSource = XmlParserUtil.createInputSource(xmlStream);
                // The SAX error callback of this class prints and rethrows, so a reported error
                // stops validation.
                ValidationUtilities.validateXML(xmlSource, src, new XmlValidator());
                System.out.println("Ok"); //$NON-NLS-1$
            } finally {
                // The document stream closes before the schema stream in the outer finally.
                MiscUtil.safeClose(xmlStream);
            }
		} finally {
		    MiscUtil.safeClose(inp);
		}
    }

    /**
	 * Validate the content of given schema file by SAX (and by SmSchemaImpl).
	 * 
	 * @param fp schema file to validate
	 * @throws Exception if any fwd xml exception
	 */
    public static void validateXSD(File fp) throws Exception {
        System.out.println("Validating schema: " + fp.getAbsolutePath()); //$NON-NLS-1$
        InputStream inp = new FileInputStream(fp);
        try {
            InputSource src = XmlParserUtil.createInputSource(inp);
            src.setSystemId(fp.getAbsolutePath());

            SmSchema schema = SmParseSupport.parseSchema(src, "FULL_CONSTRAINT_CHECKS");
            // checkErrors passes each schema problem to error or warning below, which throw, so
            // the first problem, even a warning, aborts and "Ok" is not printed.
            schema.checkErrors(new XmlValidator());
            System.out.println("Ok"); //$NON-NLS-1$
		} finally {
		    MiscUtil.safeClose(inp);
		}
    }

    /**
	 * Validate the given xsd content, where xsdLoc is the system ID of the
	 * xsd content.
	 * 
	 * @param xsdLoc xsd mapping location 
	 * @param inp schema content InputStream
	 * @throws Exception if any fwd xml exception
	 */
    public static void validateXSD(String xsdLoc, InputStream inp) throws Exception {
        // The caller owns inp; it is never closed here.
        InputSource src = XmlParserUtil.createInputSource(inp);
        src.setSystemId(xsdLoc);

        SmSchema schema = SmParseSupport.parseSchema(src, "FULL_CONSTRAINT_CHECKS");
        schema.checkErrors(new XmlValidator());
    }

    /**
	 * Implements SmSchemaError.Handler
	 * 
	 * @throws SmException upon any error
	 */
    public void error(SmSchemaError smSchemaError) throws SmException {
        throw new SmException(smSchemaError.toString());
    }

    /**
	 * Implements SmSchemaError.Handler
	 * 
	 * @throws SmException upon any warning
	 */
    public void warning(SmSchemaError smSchemaError) throws SmException {
        // Warnings are treated exactly like errors.
        throw new SmException(smSchemaError.toString());
    }

    /**
     * Prints the stack trace of the parse error.
     */
    @Override
    public void error(SAXParseException exception) throws SAXException {
        // Rethrown, so the parser stops after the error.
        exception.printStackTrace();
        throw exception;
    }

    /**
     * Prints the stack trace of the fatal parse error.
     */
    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        exception.printStackTrace();
    }

    /**
     * Prints the stack trace of the parse warning.
     */
    @Override
    public void warning(SAXParseException exception) throws SAXException {
        exception.printStackTrace();
    }

    /**
	 * Private constructor
	 */
    private XmlValidator() {
    }
}
