/*
 * Static helpers for ebXML message service messages. They cover JAXB marshalling and unmarshalling
 * through one context for the ebxmltags package, XML Schema validation, and GMT timestamps with
 * minute offsets. They also look up signing and verification material from the trading-partner
 * document-exchange settings reached through a MessageContext. Other helpers resolve a message's
 * time-to-live and party role from the current transaction context, and decode attachment bytes to
 * text using the attachment's charset. The shared JAXB context is created once when the class
 * loads, and no other state is kept.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.EBXMLException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.opinfo.EBXMLAction;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.InternalErrorException;
import com.tibco.ax.ebxml.security.EBXMLSignatureException;
import com.tibco.ax.ebxml.util.EBXMLUtil;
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
import java.util.Date;
import java.util.GregorianCalendar;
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
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Message utilities for processing Message Service Message
 *
 */
public class EBXMLMessagesUtil {
    /**
     * Built once in the static block and read by the JAXB helpers; if creation fails the stack
     * trace is printed, the field stays null and getJAXBContext returns null.
     */
    static JAXBContext jc;

	static {
		try {
			jc = JAXBContext.newInstance("com.tibco.ax.ebxml.ebxmltags");
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}
    
    public static JAXBContext getJAXBContext(){
    	return jc;
    }
    
    public static void schemaValidation(InputStream schemaSource, InputStream xmlSource) throws SAXException, IOException{
    	// Compiles the schema anew on every call; the overload below takes an already compiled
    	// Schema for repeated checks.
    	SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema"); 
    	StreamSource streamSource = new StreamSource(schemaSource);
    	Schema schema = sf.newSchema(streamSource);
    	Validator validator = schema.newValidator();
    	// Throws SAXException when the document does not conform to the schema, so a normal return
    	// means it is valid.
    	validator.validate(new StreamSource(xmlSource));
    }
    
    public static void schemaValidation(Schema schema, InputStream source) throws SAXException, IOException{
    	// A new Validator is made per call, since a Validator is not thread-safe while a compiled
    	// Schema can be shared.
    	Validator validator = schema.newValidator();
    	validator.validate(new StreamSource(source));
    }

    public static Object jaxbUnMarshal(Node node) throws JAXBException {
    	JAXBContext jc = getJAXBContext();
    	Unmarshaller u = jc.createUnmarshaller();
    	Object o = u.unmarshal(node);
    	return o;
    }
    
    public static Object jaxbUnMarshal(InputStream source) throws JAXBException {
    	JAXBContext jc = getJAXBContext();
    	Unmarshaller u = jc.createUnmarshaller();
    	Object o = u.unmarshal(source);
    	return o;
    }  
    
    public static void jaxbMarshal(OutputStream os,Object obj) throws EBXMLBuildException{
		try {
			JAXBContext jc = getJAXBContext();
		    Marshaller marshaller = jc.createMarshaller();
		    // This prefix-mapper property is understood by the JAXB reference implementation; an
		    // implementation that rejects it throws PropertyException, which the catch below wraps
		    // as EBXMLBuildException.
		    marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", 
		        new EBXMLMSNamespacePrefixMapper());
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			// JAXB_FRAGMENT leaves out the XML declaration so the output can be embedded inside a
			// larger document such as a SOAP envelope.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);	
	        marshaller.marshal(obj, os);
		} catch (JAXBException e) {
			throw new EBXMLBuildException(e);
		} 	
    }
    
    public static void SOAPEnvNormalizing(InputStream source,OutputStream destination){
    	try {
			// Builds its own context instead of the shared one. A failure to unmarshal or marshal
			// is thrown to the caller as an unchecked exception.
			JAXBContext jc = JAXBContext.newInstance("com.tibco.ax.ebxml.ebxmltags"); 
			Object o = jc.createUnmarshaller().unmarshal(source);
			Marshaller marshaller = jc.createMarshaller();
			try {
				marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", 
				new EBXMLMSNamespacePrefixMapper());
			} catch (PropertyException e) {
				e.printStackTrace();
			}
			// No fragment flag is set here, unlike jaxbMarshal, so the output begins with an XML
			// declaration.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.marshal(o, destination);
		} catch (PropertyException e) {
			throw new RuntimeException(e);
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
     * date is GMT time, the time returned is GMT time
     * @return
     */
    public static XMLGregorianCalendar getCurentTime(Date date) throws EBXMLBuildException{
    	try {
			DatatypeFactory df = DatatypeFactory.newInstance();
			// A zero-offset zone makes the calendar fields GMT whatever the JVM default zone is,
			// e.g. a Date of 0 ms gives 1970-01-01T00:00:00.000.
			GregorianCalendar calendar = new GregorianCalendar(new SimpleTimeZone(0, "GMT+0"));
			calendar.setTime(date);
			XMLGregorianCalendar xgc = df.newXMLGregorianCalendar();
			xgc.setYear(calendar.get(GregorianCalendar.YEAR));
			// GregorianCalendar months start at 0 while XML months start at 1, so January becomes
			// 0 + 1 = 1.
			xgc.setMonth(calendar.get(GregorianCalendar.MONTH) + 1);
			xgc.setDay(calendar.get(GregorianCalendar.DAY_OF_MONTH));
			xgc.setHour(calendar.get(GregorianCalendar.HOUR_OF_DAY));
			xgc.setMinute(calendar.get(GregorianCalendar.MINUTE));
			xgc.setSecond(calendar.get(GregorianCalendar.SECOND));
			xgc.setMillisecond(calendar.get(GregorianCalendar.MILLISECOND));
			// ZONE_OFFSET is 0 for this zone, so 0 / 3600000 sets a timezone of 0, written as Z.
			xgc.setTimezone(calendar.get(GregorianCalendar.ZONE_OFFSET) / (60 * 60 * 1000));
			return xgc;
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
			throw new EBXMLBuildException(e);
		}
    }
    
    public static XMLGregorianCalendar advanceCurentTimeByMins(XMLGregorianCalendar xgc, String mins) throws EBXMLBuildException{
    	try {
			DatatypeFactory df = DatatypeFactory.newInstance();
			// mins must be a decimal count of minutes: "90" gives PT0H90M0S, adding one hour
			// thirty; other text makes newDurationDayTime throw IllegalArgumentException.
			Duration dtDuration = df.newDurationDayTime("PT0H" + mins + "M0S");
			// The duration is added to a clone, so the caller's calendar is left unchanged.
			XMLGregorianCalendar ret = (XMLGregorianCalendar)xgc.clone();
			ret.add(dtDuration);
			return ret;
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
			throw new EBXMLBuildException(e);
		}
    }

	/**
	 * get a signature verification cert of a TP, see cert setting of the TP(trading partner profile)
	 * @param context
	 * @return
	 */
	public static X509Certificate getVerifiySignatureCert(MessageContext context)
	{
		IDocExchange dInfo = BCConfigHelper.getIBDocExchangeInfo(context);
		ICertificateCredential iCertificateCredential = BCConfigHelper.getIBTPCertificate(dInfo);
		// No certificate configured for the trading partner yields null instead of an exception.
		if (iCertificateCredential==null )
		{
			return null;
		}
		X509Certificate cert = iCertificateCredential.getCertificate();
		return cert;
	}
	
	/**
	 * get my cert chain for message signature
	 * @param mMessageContext
	 * @return
	 * @throws EBXMLSignatureException
	 */
	public static X509Certificate[] getSignInfoX509Cert(MessageContext mMessageContext) throws EBXMLSignatureException {
		Object tpCert = null;
		IDocExchange dInfo = null;
		// Both branches read the outbound document-exchange settings; any context that is not an
		// OBMessageContext is cast to IBMessageContext, and a context of another type throws
		// ClassCastException.
		if (mMessageContext instanceof OBMessageContext)
		{
			dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
		}
		else
		{
			dInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext) mMessageContext);
		}
		Identity id;
		Cert certChain[];
		try {
			id = BCConfigHelper.getSigningIdentity(dInfo);
			// Null is returned when no signing identity or no chain is configured, so callers must
			// check for it before signing.
			if (id==null )
			{
				return null;
			}
			certChain = id.getSigningCertChain();
		} catch (AXSecurityException e) {
			e.printStackTrace();
			throw new EBXMLSignatureException(e);
		}
		if (certChain==null )
		{
			return null;
		}
		X509Certificate cert[];
		try {
			// Each Cert is converted in turn, so the array keeps the chain's order.
			cert = new X509Certificate[certChain.length];
			for (int i = 0; i < certChain.length; i++) {
				cert[i]=certChain[i].getCertificate();
			}
		} catch (AXSecurityException e) {
			e.printStackTrace();
			throw new EBXMLSignatureException(e);
		}
		
		return cert;

	}
	
	public static PrivateKey getSigningKey(MessageContext mMessageContext) {
		IDocExchange dInfo = null;
		if (mMessageContext instanceof OBMessageContext)
		{
			dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
		}
		else
		{
			dInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext) mMessageContext);
		}
		// Null when no signing key credential is configured for the exchange.
		IPrivateKeyCredential privateKeyCredential = BCConfigHelper.getSigningKey(dInfo);
		if( privateKeyCredential != null ){
			return privateKeyCredential.getSigningKey();
		}else{
			return null;
		}
	}
	
	public static Identity getSigningIdentity(MessageContext mMessageContext){
		IDocExchange dInfo = null;
		if (mMessageContext instanceof OBMessageContext)
		{
			dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
		}
		else
		{
			dInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext) mMessageContext);
		}
		Identity signWithIdentity = BCConfigHelper.getSigningIdentity(dInfo);
		if( signWithIdentity != null ){
			return signWithIdentity;
		}else{
			return null;
		}
	}
	
	public static String getTimeToLive(MessageContext messageContext)
	throws EBXMLException{
		// The cast requires the current transaction context to be an EBXMLTransactionContext or
		// null.
		EBXMLTransactionContext trx = (EBXMLTransactionContext)messageContext.getCurrentTransactionContext();
		String defaultVal = String.valueOf(60);
		// A positive transaction value wins, then the current process action, then the default of
		// 60; e.g. transaction 0 and action 30 give "30", and a missing transaction or action
		// gives "60".
		if(trx != null){
			int timeToLive = trx.getTimeToLive();
			if(timeToLive > 0 ) return String.valueOf(timeToLive);
			else{
				EBXMLAction action = EBXMLUtil.getCurrentProcessAction(trx);
				if( action != null ){
					timeToLive = action.getTimeToLive();
					// A zero on the action returns null rather than the default, while any nonzero
					// action value, negative included, is returned as text.
					if( timeToLive == 0 ){
						return null;
					}else
						return String.valueOf(timeToLive);
				}
			}
		}
		return defaultVal;
	}
	
    public static String getRole(EBXMLOperationInfo opInfo, MessageContext messageContext, boolean direction) {   
    	if (opInfo == null)
    		return null;
    	
    	String role;
    	EBXMLTransactionContext txnContext = (EBXMLTransactionContext)messageContext.getCurrentTransactionContext();
    	// A current transaction context is required; direction true with a host-initiated
    	// transaction gives the initiating role, and the mapping flips when the partner initiated,
    	// so direction false there also gives the initiating role.
    	if (txnContext.isHostInitiated()) {
	    	if (direction)
	    		role = opInfo.getInitiatingRole();
	    	else
	    		role = opInfo.getRespondingRole();
    	} else {
	    	if (direction)
	    		role = opInfo.getRespondingRole();
	    	else
	    		role = opInfo.getInitiatingRole();
    	}
    	
        return role;
    }    
    
    public static String readBCAttachmentDataAsString(BCAttachmentData attd){
		Charset charset = null;
		try {
			ContentType ct = new ContentType(attd.contentType());
			// A missing charset parameter makes forName receive null and throw
			// IllegalArgumentException; like an unparsable type or an unknown charset, it falls
			// back to the JVM default charset.
			charset = Charset.forName(ct.getParameter("charset"));
		} catch (ParseException e1) {
			e1.printStackTrace();
			charset = Charset.defaultCharset();
		}catch(UnsupportedCharsetException e){
			e.printStackTrace();
			charset = Charset.defaultCharset();
		}catch(IllegalArgumentException e){
			e.printStackTrace();
			charset = Charset.defaultCharset();
		}
		FileInputStream fin=null;
		byte[] content;
		if (attd.isFileReference()){
			try {
				fin = new FileInputStream(attd.fileReference());
				// The buffer is sized from available(), the byte count the file reports as
				// readable now; if the file ends sooner, the loop stops at end of file and the
				// remaining bytes stay zero.
				content = new byte[fin.available()];
				int off = 0;
				// read can return fewer bytes than requested, so it loops until the buffer is
				// full.
				while (off < content.length) {
					int n = fin.read(content, off, content.length - off);
					if (n < 0) break;
					off += n;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new InternalErrorException(e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new InternalErrorException(e);
			}finally{
				try {
					if(fin!=null) fin.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new InternalErrorException(e);
				}
			}
		}else{
			content = attd.content();
		}
		try {
			// The charset's display name is used as the encoding name for decoding.
			return new String(content,charset.displayName());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new InternalErrorException(e);
		}
    }
}
