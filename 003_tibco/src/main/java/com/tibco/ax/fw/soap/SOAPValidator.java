/*
 * Validates SOAP elements, DOM documents and DOM elements, or raw XML streams, against a JAXP
 * Schema. The overloads without a parser type read it from SOAPFactory.getParserType(). When that
 * type equals "StAX" (ignoring case), the call is delegated to SOAPValidatorOnStAX. Otherwise a
 * fresh Validator gets a MustUnderstandErrorHandler and runs over a DOMSource. The InputStream and
 * Reader overloads skip this choice and use a plain Validator. Validation problems reach the
 * caller as exceptions.
 */
package com.tibco.ax.fw.soap;

import com.tibco.ax.fw.soap.stax.SOAPValidatorOnStAX;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.soap.SOAPElement;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.apache.axis2.saaj.SOAPElementImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;

public class SOAPValidator
{
	public static void validate(Schema schema,SOAPElement element) throws Exception
	{
		validate(schema,element,SOAPFactory.getParserType());
	}
	
	public static void validate(Schema schema,SOAPElement element,String parserType) throws Exception
	{
		// For a SOAPElement, the StAX path needs both the "StAX" type and an Axis2
		// SOAPElementImpl. Any other SOAPElement implementation is validated through DOM even when
		// the type is "StAX". A null parserType throws NullPointerException here.
		if (parserType.equalsIgnoreCase("StAX") && element instanceof SOAPElementImpl)
		{
			SOAPValidatorOnStAX.validate(schema, element);
		}
		else
		{		
			// A new Validator is made per call because JAXP Validator instances are not
			// thread-safe, while the Schema can be shared.
			Validator validator = schema.newValidator();
			// The MustUnderstandErrorHandler receives the validator's errors and warnings on this
			// DOM path.
			ErrorHandler errHandler = new MustUnderstandErrorHandler();
			
			validator.setErrorHandler(errHandler);
			Source source = new DOMSource(element);
			
			validator.validate(source);
		}
	}	
	
	public static void validate(Schema schema,InputStream source) throws Exception
	{
		Validator validator = schema.newValidator();
		// No error handler is set on this path, so the validator's default error handling applies
		// instead of MustUnderstandErrorHandler.
		validator.validate(new StreamSource(source));
	}
	
	public static void validate(Schema schema,Reader source) throws Exception
	{
		Validator validator = schema.newValidator();
		validator.validate(new StreamSource(source));
	}
	
	public static void validate(Schema schema,Document document) throws Exception
	{
		validate(schema,document,SOAPFactory.getParserType());
	}
	
	public static void validate(Schema schema,Document document,String parserType) throws Exception
	{
		// Unlike the SOAPElement overload, there is no implementation check here: any Document
		// goes to the StAX validator when the type is "StAX".
		if (parserType.equalsIgnoreCase("StAX"))
		{
			SOAPValidatorOnStAX.validate(schema, document);
		}
		else
		{
			Validator validator = schema.newValidator();
			ErrorHandler errHandler = new MustUnderstandErrorHandler();
			
			validator.setErrorHandler(errHandler);
			Source source = new DOMSource(document);
			
			validator.validate(source);
		}
	}

	public static void validate(Schema schema,Element element) throws Exception
	{
		validate(schema,element,SOAPFactory.getParserType());
	}

	public static void validate(Schema schema,Element element,String parserType) throws Exception
	{
		// As with the Document overload, the string match alone selects the StAX validator.
		if (parserType.equalsIgnoreCase("StAX"))
		{
			SOAPValidatorOnStAX.validate(schema, element);
		}
		else
		{
			Validator validator = schema.newValidator();
			ErrorHandler errHandler = new MustUnderstandErrorHandler();
			
			validator.setErrorHandler(errHandler);
			Source source = new DOMSource(element);
			
			validator.validate(source);
		}
	}	
}
