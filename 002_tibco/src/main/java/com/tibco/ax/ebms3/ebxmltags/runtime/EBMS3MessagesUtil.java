/*
 * Static helpers for an ebMS3 messaging runtime, with no instance state; the only shared value is
 * one JAXB context for the ebxmltags package, built once when the class loads. Header XML is
 * unmarshalled through a namespace-aware SAX reader with external entities and external DTD
 * loading turned off, and the same reader feeds schema validation and the XSLT receipt
 * transformation. Other helpers look up certificates, signing keys and identities from the
 * document exchange settings that BCConfigHelper finds for a message context. The rest build GMT
 * timestamps and expiry times, choose time-to-live and role from the current transaction, and
 * decode attachment payloads as text.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.EBMS3Exception;
import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.Property;
import com.tibco.ax.ebms3.opinfo.EBMS3Action;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.InternalErrorException;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EBMS3MessagesUtil {

	/**
	 * Set only by the static block below; if context creation throws, the exception is just
	 * printed and this stays null, so getJAXBContext then hands null to every caller.
	 */
	static JAXBContext jc;
	static {
		try {
			jc = JAXBContext
					.newInstance("com.tibco.ax.ebms3.ebxmltags");
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}
	
	public static JAXBContext getJAXBContext() {
		return jc;
	}

	/**
	 * Each call builds a new factory and reader. Namespace awareness is needed so JAXB and the
	 * validator see the qualified ebMS and SOAP element names. The three features keep the parser
	 * from fetching external general entities, external parameter entities or an external DTD. A
	 * ParserConfigurationException is wrapped so callers handle only SAXException.
	 */
	private static XMLReader newXMLReader() throws SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return spf.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Compiles the schema from the stream on every call; use the overload below with a precompiled
	 * Schema when validating many documents. The validator throws SAXException at the first
	 * content that breaks the schema.
	 */
	public static void schemaValidation(InputStream schemaSource,
			InputStream xmlSource) throws SAXException, IOException {
		SchemaFactory sf = SchemaFactory
				.newInstance("http://www.w3.org/2001/XMLSchema");

		StreamSource streamSource = new StreamSource(schemaSource);
		Schema schema = sf.newSchema(streamSource);
		Validator validator = schema.newValidator();

		validator.validate(new SAXSource(newXMLReader(), new InputSource(xmlSource)));
	}

	/**
	 * The Schema is only read here, and each call gets its own Validator.
	 */
	public static void schemaValidation(Schema schema, InputStream source)
			throws SAXException, IOException {

		Validator validator = schema.newValidator();

		validator.validate(new SAXSource(newXMLReader(), new InputSource(source)));
	}

	/**
	 * Unmarshals an already parsed DOM node with the shared context, so no SAX reader is involved.
	 */
	public static Object jaxbUnMarshal(Node node) throws JAXBException {
		JAXBContext jc = getJAXBContext();
		Unmarshaller u = jc.createUnmarshaller();
		Object o = u.unmarshal(node);

		return o;
	}

	
	public static Object jaxbUnMarshal(InputStream source)
			throws JAXBException {
		JAXBContext jc = getJAXBContext();
		Unmarshaller u = jc.createUnmarshaller();
		XMLReader reader;
		try {
			// Reader setup errors are rethrown as JAXBException to keep this method's single
			// checked exception type.
			reader = newXMLReader();
		} catch (SAXException e) {
			throw new JAXBException(e);
		}
		Object o = u.unmarshal(new SAXSource(reader, new InputSource(source)));

		return o;
	}
	
	public static void jaxbMarshal(OutputStream os, Object obj)
	throws EBMS3BuildException {
		try {

			JAXBContext jc = getJAXBContext();

			Marshaller marshaller = jc.createMarshaller();

			// This property name belongs to the JAXB reference implementation; a marshaller that
			// does not recognise it throws PropertyException, which is rethrown below as
			// EBMS3BuildException.
			marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper",
					new EBMS3NamespacePrefixMapper());
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
					Boolean.TRUE);

			// Fragment mode leaves out the XML declaration, so the output can be written into a
			// larger document.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			marshaller.marshal(obj, os);

		} catch (JAXBException e) {
			throw new EBMS3BuildException(e);
		}
	}
	
	/**
	 * re-marshal the SOAP envelope from source to destination using the
	 * EBMS3 namespace prefix mapper, so that the namespace prefixes are normalized
	 * @param source
	 * @param destination
	 */
	public static void SOAPEnvNormalizing(InputStream source, OutputStream destination) {
		try {
			// Uses its own context rather than the shared jc. A failure to unmarshal or marshal is
			// thrown to the caller as an unchecked exception.
			JAXBContext jc = JAXBContext.newInstance("com.tibco.ax.ebms3.ebxmltags");  
		    XMLReader reader;
		    try {
		    	reader = newXMLReader();
		    } catch (SAXException e) {
		    	throw new JAXBException(e);
		    }
		    Object o = jc.createUnmarshaller().unmarshal(new SAXSource(reader, new InputSource(source)));
		    Marshaller marshaller = jc.createMarshaller();
		    // A rejected prefix mapper is only printed, so marshalling still goes on with the
		    // marshaller's default prefixes.
		    try {
				marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new EBMS3NamespacePrefixMapper());
			} catch (PropertyException e) {
				e.printStackTrace();
			}
		    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE); 
		    marshaller.marshal(o, destination);
		} catch (PropertyException e) {
			throw new RuntimeException(e);
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		} 
	}
	
	/**
	 * Copies each field of the date as seen in a zero-offset zone into a new XMLGregorianCalendar.
	 * Calendar.MONTH counts from 0, hence the +1: January comes back as 0 and is stored as 1.
	 * ZONE_OFFSET is 0 milliseconds for this zone, so the timezone field is 0 and the lexical form
	 * ends in Z.
	 */
	public static XMLGregorianCalendar getCurentTime(Date date) throws EBMS3BuildException{
		DatatypeFactory df;
		try {
			df = DatatypeFactory.newInstance();			
			GregorianCalendar calendar=new GregorianCalendar(new SimpleTimeZone(0, "GMT+0")); 
			calendar.setTime(date);
			XMLGregorianCalendar xgc = df.newXMLGregorianCalendar();
			 xgc.setYear(calendar.get(Calendar.YEAR));
			 xgc.setMonth(calendar.get(Calendar.MONTH)+1);
			xgc.setDay(calendar.get(Calendar.DATE));
			xgc.setHour(calendar.get(Calendar.HOUR_OF_DAY));
			xgc.setMinute(calendar.get(Calendar.MINUTE));
			xgc.setSecond(calendar.get(Calendar.SECOND));
			xgc.setMillisecond(calendar.get(Calendar.MILLISECOND));
			xgc.setTimezone(calendar.get(Calendar.ZONE_OFFSET)/(3600*1000));

			return xgc;
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		}
	}
	 
	/**
	 * mins is pasted into a day-time duration, so it must be plain non-negative digits; for
	 * example "30" gives PT0H30M0S, and text like "abc" makes newDurationDayTime throw an
	 * unchecked IllegalArgumentException. The duration is added to a clone, so the caller's
	 * calendar is not changed, and add carries overflow, so 50 minutes past 23:30 rolls into the
	 * next day.
	 */
	public static XMLGregorianCalendar advanceCurentTimeByMins(XMLGregorianCalendar xgc, String mins) throws EBMS3BuildException{
		DatatypeFactory df;
		try {
			df = DatatypeFactory.newInstance();
			Duration dtDuration = df.newDurationDayTime("PT0H" + mins + "M0S");
			XMLGregorianCalendar ret = (XMLGregorianCalendar)xgc.clone();
			ret.add(dtDuration);
			return ret;
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		}
	}
 
	public static X509Certificate getVerifiySignatureCert(MessageContext context) {
		//verify signature
		IDocExchange dInfo = BCConfigHelper.getIBDocExchangeInfo(context);  

		// The certificate comes from the inbound exchange settings of the context; null means no
		// credential is configured, and the method returns null.
		ICertificateCredential iCertificateCredential = BCConfigHelper.getIBTPCertificate(dInfo);
		if(iCertificateCredential==null){
			return null;
		}
		
		X509Certificate cert = iCertificateCredential.getCertificate();
		
		return cert;
	}
	
	/**
	 * Returns the signing identity's certificate chain as X509 certificates, in the same order. It
	 * returns null when there is no identity or no chain. It also returns null when reading the
	 * chain fails or when any single certificate cannot be converted, so a partial chain is never
	 * returned.
	 */
	public static X509Certificate[] getSignInfoX509Cert(MessageContext mMessageContext) {
		Object tpCert = null;

		//since the method to get OBDocExchangeInfo of OBMessageContext is not same as IBMessageContext,
		//we need to use the 2 different methods to get the document exchange info.
		IDocExchange dInfo = null;
		if(mMessageContext instanceof OBMessageContext){
			dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
		}else{
			dInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext)mMessageContext);
		}
		Cert[] certChain = null;
		try {
			Identity identity = BCConfigHelper.getSigningIdentity(dInfo);
			if(identity==null){
				return null;
			}
			certChain = identity.getSigningCertChain();
		} catch (AXSecurityException e) {
			e.printStackTrace();
		}
		if(certChain==null){
			return null;
		}
		try {
			X509Certificate[] cert = new X509Certificate[certChain.length];
			for(int i=0; i< certChain.length; i++){
				cert[i] = certChain[i].getCertificate();
			}
			return cert;
		} catch (AXSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * get private key from the provided messageContext
	 * 
	 * @param mMessageContext
	 * @return
	 */
	public static PrivateKey getSigningKey(MessageContext mMessageContext) {
		//since the method to get OBDocExchangeInfo of OBMessageContext is not same as IBMessageContext,
		//we need to use the 2 different methods to get the document exchange info.
		IDocExchange dInfo = null;
		if(mMessageContext instanceof OBMessageContext){
			dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
		}else{
			dInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext)mMessageContext);
		}
		// Null when no signing key credential is configured for the exchange.
		IPrivateKeyCredential privateKeyCredential = BCConfigHelper.getSigningKey(dInfo);
		if(privateKeyCredential!=null){
			return privateKeyCredential.getSigningKey();
		}
		return null;
	}

	
	/**
	 * get signing identity from the provided messageContext
	 * 
	 * @param mMessageContext
	 * @return
	 */
	public static Identity getSigningIdentity(MessageContext mMessageContext) {
		//since the method to get OBDocExchangeInfo of OBMessageContext is not same as IBMessageContext,
		//we need to use the 2 different methods to get the document exchange info.
		IDocExchange dInfo = null;
		if(mMessageContext instanceof OBMessageContext){
			dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
		}else{
			dInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext)mMessageContext);
		}
		Identity signWithIdentity = BCConfigHelper.getSigningIdentity(dInfo);
		if(signWithIdentity!=null){
			return signWithIdentity;
		}
		return null;
	}
	
	/**
	 * get the Time to Live value from the action info or the specific transaction which is running
	 * 
	 * @param messageContext
	 * @return
	 * @throws EBMS3Exception
	 */
	public static String getTimeToLive(MessageContext messageContext) throws EBMS3Exception{
		// The current transaction context must be an EBMS3TransactionContext or null, otherwise
		// the cast throws ClassCastException. A positive value on the transaction wins. Otherwise
		// the current process action decides: 0 returns null, and any other value is returned as
		// text. With no transaction or no action the result is "60". For example, transaction 0
		// and action 15 give "15".
		EBMS3TransactionContext trx = (EBMS3TransactionContext) messageContext
		.getCurrentTransactionContext();
		String defaultVal = String.valueOf(60);
		
		if(trx!=null){
			int timeToLive = trx.getTimeToLive();
			if(timeToLive>0){
				return String.valueOf(timeToLive);
			}
			EBMS3Action action = EBMS3Util.getCurrentProcessAction(trx);
			if(action!=null){
				timeToLive = action.getTimeToLive();
				if(timeToLive==0){
					return null;
				}
				return String.valueOf(timeToLive);
			}
		}
		
		return defaultVal;
	}

	/**
	 * get the initiator or responder role from the selected operation (EBMS3OperationInfo)  
	 * 
	 * @param opInfo
	 * @param messageContext
	 * @param direction
	 * @return
	 */
	public static String getRole(EBMS3OperationInfo opInfo, MessageContext messageContext, boolean direction) {
		// A null opInfo gives null before the context is read; otherwise the current transaction
		// context must be non-null. For a host-initiated transaction, direction true picks the
		// initiating role and false the responding role. For a partner-initiated one the choice is
		// reversed, so true picks the responding role.
		if (opInfo == null) {
			return null;
		}

		//depending on whether the transaction is host initiated,
		//we need to figure out which role to be used.
		
		String role;

		if (((EBMS3TransactionContext) messageContext.getCurrentTransactionContext())
				.isHostInitiated()) {
			if (direction) {
				role = opInfo.getInitiatingRole();
			} else {
				role = opInfo.getRespondingRole();
			}
		} else {
			if (direction)
				role = opInfo.getRespondingRole();
			else
				role = opInfo.getInitiatingRole();
		}

		return role;
	}

	/**
	 * generate the string from the single part payload (BCAttachmentData)
	 * 
	 * @param attd
	 * @return
	 */
	public static String readBCAttachmentDataAsString(BCAttachmentData attd) {
		// The charset is taken from the charset parameter of the Content-Type, for example
		// "text/xml; charset=UTF-8". A missing parameter makes Charset.forName(null) throw
		// IllegalArgumentException; an unknown name throws UnsupportedCharsetException, which is
		// caught first; a malformed header throws ParseException. In all three cases the platform
		// default charset is used.
		Charset charset = null;
		try {
			ContentType ct = new ContentType(attd.contentType());
			charset = Charset.forName(ct.getParameter("charset"));
		} catch (ParseException e1) {
			e1.printStackTrace();
			charset = Charset.defaultCharset();
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
			charset = Charset.defaultCharset();
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
			charset = Charset.defaultCharset();
		}

		byte[] content;

		// File-backed payloads are read from disk; otherwise the in-memory bytes are used as they
		// are.
		if (attd.isFileReference()){
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(attd.fileReference());
				// The buffer is sized from available() and filled completely.
				content = new byte[fin.available()];
				new DataInputStream(fin).readFully(content);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new InternalErrorException(e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new InternalErrorException(e);
			} finally {
				// The stream is closed on every path, and a failed close is also rethrown as
				// InternalErrorException.
				try {
					if(fin!=null){
						fin.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					throw new InternalErrorException(e);
				}
			}
		}else{
			content = attd.content();
		}
		try {
			// The charset's display name is passed back in as an encoding name; if it is not
			// accepted, InternalErrorException is thrown.
			return new String(content,charset.displayName());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new InternalErrorException(e);
		}
	}
	
	
	/**
	 * use xsl to convert from inputStream(is) to outputStream(os), for specifical transformation to generate the receipt from user message.
	 * @param is
	 * @param os
	 * @param xsl
	 */
	public static void generateReceiptFromUserMessage(InputStream is, OutputStream os, InputStream xsl){
		// Every failure is thrown to the caller as an unchecked exception.
		try{
			  // The stylesheet is compiled on every call. The input is parsed through the
			  // restricted SAX reader, and the output encoding is forced to UTF-8 whatever the
			  // stylesheet's own output settings say.
			  TransformerFactory transformerFactory = TransformerFactory.newInstance();     
		      SAXSource source = new SAXSource(newXMLReader(), new InputSource(is));    
		      StreamResult result = new StreamResult(os);    
		      StreamSource style = new StreamSource(xsl);
		      Transformer transformer = transformerFactory.newTransformer(style);     
		      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");  
		      transformer.transform(source, result);
			}catch(Exception e){  
		      throw new RuntimeException(e);  
		    }
	}
	
	/**
	 * A null list gives false. For a non-empty list, propName must be non-null, or equals throws
	 * NullPointerException. Properties whose name is null never match, and the search stops at the
	 * first match, so duplicate names do not change the result.
	 */
	public static boolean isPropertyExist(List<Property> props, String propName){
		if(props==null){
			return false;
		}
		for(Property p : props){
			String name = p.getName();
			if(propName.equals(name)){
				return true;
			}
		}
		return false;
	}
}
