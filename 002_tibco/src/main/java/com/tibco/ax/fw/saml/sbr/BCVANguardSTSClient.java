/*
 * Gets a SAML 2.0 security token from a WS-Trust 1.3 security token service over SOAP and returns
 * it as a SecurityToken. The constructor reads sts.properties from the given folder into key size,
 * lifetime, claims and endpoint settings, and the setters may replace some of them afterwards.
 * issue builds the request as a DOM tree in buildRSTDocument and converts it to the JAXB request
 * type through the shared static JAXBContext. It then sets up TLS trust from sts.p7b, sends the
 * call, and passes the response to extractToken, which reads the expiry, proof secret, token
 * element and reference out of it with XPath. Any failure along the way leaves issue as one of the
 * STM exception types.
 */
package com.tibco.ax.fw.saml.sbr;

import au.gov.abr.securitytokenmanager.STSClient;
import au.gov.abr.securitytokenmanager.SecurityToken;
import au.gov.abr.securitytokenmanager.exceptions.STMCommunicationException;
import au.gov.abr.securitytokenmanager.exceptions.STMException;
import au.gov.abr.securitytokenmanager.exceptions.STMFaultException;
import au.gov.abr.securitytokenmanager.exceptions.STMReceiverException;
import au.gov.abr.securitytokenmanager.exceptions.STMSenderException;
import au.gov.abr.securitytokenmanager.exceptions.STMTimeoutException;

import com.microsoft.schemas.ws._2008._06.identity.securitytokenservice.IWSTrust13Sync;
import com.microsoft.schemas.ws._2008._06.identity.securitytokenservice.SecurityTokenService;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPFault;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.oasis_open.docs.ws_sx.ws_trust._200512.ObjectFactory;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseCollectionType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenType;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One instance holds the loaded settings and a single date formatter, which both request building
 * and response parsing use.
 */
public class BCVANguardSTSClient implements SAMLConstants, STSClient {

	/**
	 * Class.toString puts "class " in front of the qualified name, so the logger and tracer names
	 * start with that word.
	 */
	private static final String className = BCVANguardSTSClient.class.toString();
	private static final Logger logger = Logger.getLogger(className);
	/**
	 * Only the TLS setup in issue uses this tracer; every other message goes through the
	 * java.util.logging logger.
	 */
	private BCTrace mTrace = TracerFactory.getTracer(className);
	
	/**
	 * init fills this from sts.properties. When the file cannot be read it stays empty, and each
	 * lookup then falls back to its default.
	 */
	private Properties properties = null;
	/**
	 * Each buildRSTDocument call sets this to the current time and then moves it forward by the
	 * TTL, so afterwards it holds the request's expiry time, not its creation time.
	 */
	private Calendar calendar = null;
	/**
	 * init sets the zone to GMT, so the literal 'Z' is correct. A single 'S' reads every
	 * fractional digit as a millisecond count, so ".1234567" would mean 1,234,567 ms; extractToken
	 * trims the fraction to three digits before parsing.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
	/**
	 * Both values are 60,000 milliseconds. issue puts them on the request context under the JAX-WS
	 * RI connect and request timeout keys.
	 */
	private final int CONNECT_TIMEOUT = 60 * 1000;
	private final int REQUEST_TIMEOUT = 60 * 1000;
 
	//Keys of properties in STS.properties 
	private static final String vgKeySizeKey = "au.gov.abr.securitytokenmanager.VANguardSTSClient.key_size";
	/**
	 * Only these four keys are read from the loaded properties; other lines in the file are loaded
	 * and logged but change nothing.
	 */
	private static final String vgTTLKey = "au.gov.abr.securitytokenmanager.VANguardSTSClient.ttl";
	private static final String vgClaimsKey = "au.gov.abr.securitytokenmanager.VANguardSTSClient.claims";
	private static final String vgEndpointKey = "au.gov.abr.securitytokenmanager.VANguardSTSClient.vg_endpoint";

	// Default value of properties for above keys
	private static final String vgKeySizeKeyDefault = "512";
	/**
	 * The TTL is a number of minutes, because buildRSTDocument adds it to Calendar.MINUTE; the
	 * default gives an Expires thirty minutes after Created. It must parse as an int.
	 */
	private static final String vgTTLKeyDefault = "30";
	/**
	 * Used when sts.properties sets no endpoint. Claims have no default constant; init falls back
	 * to an empty string for them.
	 */
	private static final String vgEndpointKeyDefault = "https://authentication.business.gov.au/R3.0/vanguard/S007v1.2/service.svc";
	
	/**
	 * WST and WSU serve both for building the request and for the XPath prefixes in extractToken.
	 * WSE is used only when reading the response; WSP, WSI and WSA only when building.
	 */
	private static final String WST_REFERENCE = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
	private static final String WSP_REFERENCE = "http://schemas.xmlsoap.org/ws/2004/09/policy";
	private static final String WSU_REFERENCE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String WSI_REFERENCE = "http://schemas.xmlsoap.org/ws/2005/05/identity";
	private static final String WSA_REFERENCE = "http://www.w3.org/2005/08/addressing";
	private static final String WSE_REFERENCE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	
	/**
	 * init sets these once. The setters may then replace key size, TTL and endpoint, and each
	 * later issue call reads whatever is set at that moment. Claims have no setter and keep the
	 * value from the file.
	 */
	private String vgKeySize = null;
	private String vgTTL = null;
	private String vgClaims = null;
	private String vgEndpoint = null;
	/**
	 * Used to locate sts.properties, which is read once in init, and sts.p7b, which is read again
	 * on every issue call.
	 */
	private String stsFolder;
	
	/**Setters for replacing the values loaded from the properties file.
	 * @param keysize
	 */
	public void setKeySize(String keysize) {
		// init has already run in the constructor, so this value replaces the file or default
		// value for later requests. It is written into KeySize as text without any check.
		vgKeySize = keysize;
	}
	
	public void setTTL(String ttl) {
		// Not checked here. A value that Integer.parseInt rejects makes the next issue call fail,
		// and the caller receives STMException.
		vgTTL = ttl;
	}
	
	public void setEndpoint(String endpoint) {
		vgEndpoint = endpoint;
	}
	
	/**
	 * Constructor of BCVANguard STS client class, will load configured parameters from sts.properties file
	 * @param  stsFolder indicate the path of STS folder ,this folder contains configuration files for STS
	 */
	public BCVANguardSTSClient(String stsFolder) {
		String methodName = "BCVANguardSTSClient";
		logger.entering(className, methodName);
		this.stsFolder = stsFolder;
		// init must run before any request is built, because buildRSTDocument reads vgClaims and
		// vgTTL, and both start out null.
		init();
		logger.exiting(className, methodName);
	}

	private void init() {
		String methodName = "init";
		logger.entering(className, methodName);
		// The formatter is final and reused, so this one call puts Created, Expires and the parsed
		// response expiry all in GMT.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		/* Load the properties file */
		
		properties = new Properties();
		
        // Any failure below, including a missing file, is caught and logged at CONFIG level only.
        // Keys stored before the failure are kept, and keys not read get their defaults at the
        // end.
        try{
        	String stsFilePath = SBRSAMLUtil.getFilePath(this.stsFolder,"sts.properties");
            //Create reader on file
	    	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(stsFilePath)));
	    	
	    	//Load properties like config from disk
	    	String strLine;
	    	// Each line is parsed by hand: no escapes, no trimming and no line continuation. A
	    	// line counts as a comment only when '#' is its first character.
	    	while ((strLine = bufferedReader.readLine()) != null)   {
	    		//Skip comments or empty lines
	    		if(strLine.length() > 0 && strLine.charAt(0) != '#') {
			    	//Replace the first = with a unique marker
			    	//so that a value containing = is not split apart
			    	strLine = strLine.replaceFirst("=","~!=!~");
			    	// For example, "a=b=c" becomes "a~!=!~b=c" and splits into key "a" and value
			    	// "b=c". A line with no '=' is stored as a key with an empty value. Spaces
			    	// around the first '=' stay part of the key and the value.
			    	String[] keyValue = strLine.split("~!=!~", 2);
			    	//add key and value to property object
			    	properties.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
	    		}
	    	}
	    	//Close the input stream
	    	bufferedReader.close();
	    	
	    	// Dumps all loaded entries only when CONFIG logging is enabled. Properties.list
	    	// shortens long values, so the log may not show their full text.
	    	if (logger.isLoggable(Level.CONFIG)) {
	    		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		    	properties.list(new PrintStream(outStream));
		    	logger.logp(Level.CONFIG, className, methodName, outStream.toString());
	    	}
	    }catch (Exception e){
			logger.logp(Level.CONFIG, className,methodName, "Couldn't load properties file - running with defaults");
	    }
        
        // Empty claims lead buildRSTDocument to add no ClaimType elements unless the caller passes
        // claims in.
        vgClaims = properties.getProperty(vgClaimsKey, "");
        vgKeySize = properties.getProperty(vgKeySizeKey, vgKeySizeKeyDefault);
        vgTTL = properties.getProperty(vgTTLKey, vgTTLKeyDefault);
        vgEndpoint = properties.getProperty(vgEndpointKey, vgEndpointKeyDefault);
        logger.exiting(className, methodName);
	}
	
	/**
	 * Builds a WS-Trust Issue request in a namespace-aware DOM, then unmarshals it into the JAXB
	 * request type. Most element steps catch DOMException and record a tagged message instead of
	 * stopping, so one call can report several problems. If any error was recorded, the method
	 * throws one STMException before unmarshalling.
	 */
	private RequestSecurityTokenType buildRSTDocument(String appliesTo, String additionalClaims) throws STMException {
		String methodName = "buildRSTDocument";
		logger.entering(className, methodName);
		//build the document
		ArrayList<String> RSTErrors = new ArrayList<String>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		//To ensure we create the right elements with the namespace and NOT an attribute we need this
		factory.setNamespaceAware(true);
		
		//Create the root element
		DocumentBuilder builder = null;
		//Build the document
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			logger.logp(Level.SEVERE, className, methodName, "Error building RST", e);
			STMException ex = new STMException("Error building RST document.", e);
			logger.throwing(className, methodName, ex);
			throw ex;
		}
		DOMImplementation implementation = builder.getDOMImplementation();
		Document document = implementation.createDocument(null,null,null);
		
		// The root ends up holding, in this order: RequestType,
		// AppliesTo/EndpointReference/Address, TokenType, Claims, Lifetime with Created and
		// Expires, KeyType and KeySize.
		Element rootNode =  document.createElementNS(WST_REFERENCE,"RequestSecurityToken");
		rootNode.setPrefix("wst");
		document.appendChild(rootNode);
		
		//Build the request type element
		Element requestType = document.createElementNS(WST_REFERENCE,"RequestType");
		// The Issue action URI is the WS-Trust namespace plus "/Issue". Unlike most later steps,
		// this one has no DOMException handler.
		requestType.setTextContent(WST_REFERENCE+"/Issue");
		rootNode.appendChild(requestType);
		
		//Build the applies to element which is a tree of elements. errors can be tracked for these
		Element appliesToNode = null;
		try{
			appliesToNode = document.createElementNS(WSP_REFERENCE,"AppliesTo");
			appliesToNode.setPrefix("wsp");
			rootNode.appendChild(appliesToNode);
		} catch (DOMException e) {
			RSTErrors.add("<AppliesTo> "+e.getMessage());
		}

		Element endPointReference = null;
		try{
			// This element is created without a namespace. Its namespace appears only as a literal
			// xmlns attribute, unlike the elements built with createElementNS.
			endPointReference = document.createElement("EndpointReference");
			endPointReference.setAttribute("xmlns", WSA_REFERENCE);
			appliesToNode.appendChild(endPointReference);
		} catch (DOMException e) {
			if(appliesToNode == null) {
				RSTErrors.add("<EndpointReference> There was an error with the <AppliesTo> tag, cannot add <EndpointReference>");
			}
			else {
				RSTErrors.add("<EndpointReference> "+e.getMessage());
			}
		}
		
		try {
			Element address = document.createElementNS(WSA_REFERENCE,"Address");
			// The caller's appliesTo becomes the Address text. issue rejects a null value before
			// this point.
			address.setTextContent(appliesTo);
			endPointReference.appendChild(address);
		} catch (DOMException e) {
			RSTErrors.add("<Address> "+e.getMessage());
		}

		//TokenType Element, requesting a SAML v2.0 token
		try {
		Element tokenType = document.createElementNS(WST_REFERENCE,"TokenType");
		tokenType.setTextContent("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
		rootNode.appendChild(tokenType);
		} catch (DOMException e) {
			RSTErrors.add("<TokenType> "+e.getMessage());
		}
		
		//Always add the configured claims plus the claims passed in.
		String listOfClaims = vgClaims;
		// Merges the configured and passed claims into one list separated by semicolons.
		// Configured "a;b" plus "c" gives "a;b;c"; configured "a;b;" plus "c" also gives "a;b;c";
		// configured "" plus "c" gives "c".
		if (additionalClaims != null && additionalClaims.length() != 0 )
		{
			if (vgClaims.length()>1)
			{
				if (vgClaims.charAt(vgClaims.length()-1) != ';')
				{
					listOfClaims = listOfClaims + ";";
				}
			}
			listOfClaims = listOfClaims + additionalClaims;
		}
	
		//Claims Type Element
		Element claims = null;
		try{
			claims = document.createElementNS(WST_REFERENCE,"Claims");
			// Dialect marks the entries as identity ClaimType URIs. The "xmlns:i" attribute
			// declares the "i" prefix that each ClaimType uses.
			claims.setAttribute("Dialect",WSI_REFERENCE);
			claims.setAttribute("xmlns:i",WSI_REFERENCE);
			rootNode.appendChild(claims);
		} catch (DOMException e) {
			RSTErrors.add("<Claims> "+e.getMessage());
		}
		
		// split drops trailing empty strings, so "a;b;" yields two entries. An empty entry in the
		// middle, as in "a;;b", ends the loop below, and "b" is never added.
		String[] claimsArray = listOfClaims.split(";");
		
		for(int i=0; i<claimsArray.length;i++) {
			try {
				//stop at the first empty URI
				if(claimsArray[i].length() == 0) {
		  			break;
		  		}
				
				String optionalClaim = "true";
				
				// The suffix is matched in any case. "urn:x:Mandatory" is cut at its last colon
				// into Uri "urn:x" with Optional "false"; every other claim is sent with Optional
				// "true".
				if(claimsArray[i].toUpperCase().endsWith(":MANDATORY")) {
					optionalClaim = "false";
					claimsArray[i] = claimsArray[i].substring(0,claimsArray[i].lastIndexOf(":"));
				}
			
				// If one claim raises a DOMException, the error is recorded and the loop goes on
				// with the next claim.
				Element claim = document.createElementNS(WSI_REFERENCE,"ClaimType");
				claim.setPrefix("i");
				claim.setAttribute("Uri", claimsArray[i]);
				claim.setAttribute("Optional", optionalClaim);
				claims.appendChild(claim);
			} catch (DOMException e) {
				RSTErrors.add("<ClaimType> "+e.getMessage());
			}
		}
		
		// The lifetime element 
		calendar = Calendar.getInstance();
		Element lifetime = null;
		try{
			lifetime = document.createElementNS(WST_REFERENCE,"Lifetime");
			rootNode.appendChild(lifetime);
		} catch(DOMException e) {
			RSTErrors.add("<Lifetime> "+e.getMessage());
		}
		
		//created
		Element created = document.createElementNS(WSU_REFERENCE,"Created");
		created.setPrefix("wsu");
		created.setAttribute("xmlns:wsu", WSU_REFERENCE);
		// Created is written before the calendar moves. The add below changes this same calendar,
		// and that order is what puts Expires after Created.
		created.setTextContent(dateFormat.format(calendar.getTime()));
		lifetime.appendChild(created);
		
		//expires
		calendar.add(Calendar.MINUTE, Integer.parseInt(vgTTL));
		// With the default TTL of 30, a Created of 10:00:00.0Z gives an Expires of 10:30:00.0Z.
		try {
			Element expires = document.createElementNS(WSU_REFERENCE,"Expires");
			expires.setPrefix("wsu");
			expires.setAttribute("xmlns:wsu", WSU_REFERENCE);
			expires.setTextContent(dateFormat.format(calendar.getTime()));
			lifetime.appendChild(expires);
		} catch (DOMException e) {
			RSTErrors.add("<Expires> "+e.getMessage());
		}
		
		//Key Type Element
		try{
		Element keyType = document.createElementNS(WST_REFERENCE, "KeyType");
		// Asks for a symmetric key. extractToken reads the matching proof from
		// RequestedProofToken/BinarySecret.
		keyType.setTextContent("http://docs.oasis-open.org/ws-sx/ws-trust/200512/SymmetricKey");
		rootNode.appendChild(keyType);
		}catch(DOMException e) {
			RSTErrors.add("<KeyType> "+e.getMessage());
		}
		
		//Key Size Element
		try{
			Element keySize = document.createElementNS(WST_REFERENCE,"KeySize");
			keySize.setTextContent(vgKeySize);
			rootNode.appendChild(keySize);
		} catch (DOMException e) {
			RSTErrors.add("<KeySize> "+e.getMessage());
		}
		
		int errorCount = 1;
		//We have errors here building the document, so we need to handle these by throwing a 1 nice'ish error
		if(!RSTErrors.isEmpty()) {
			// All recorded messages are joined under a heading into one numbered list. Two
			// failures, for example, give "1. <Claims> ..." and "2. <ClaimType> ..." on separate
			// lines.
			StringBuffer exceptionMessage = new StringBuffer();
			exceptionMessage.append("There were errors during creation of the RST message.\n");
			Iterator<String> iterator = RSTErrors.iterator();
			while(iterator.hasNext()) {
				exceptionMessage.append(Integer.toString(errorCount++)+". "+iterator.next()+"\n");
			}
			STMException e = new STMException(exceptionMessage.toString());
			logger.throwing(className, methodName, e);
			throw e;
		}

		//Debugging
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE,className, methodName,nodeToString(rootNode, false));
		}
		
		logger.exiting(className, methodName);
		
		try {
			// The cast assumes the unmarshalled root is a RequestSecurityToken. Any JAXB failure
			// becomes STMException.
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			JAXBElement<RequestSecurityTokenType> requestTokenElement = 
					(JAXBElement<RequestSecurityTokenType>) unmarshaller.unmarshal(document);
			return requestTokenElement.getValue();
		} catch (JAXBException ex) {
			logger.throwing(className, methodName, ex);
			throw new STMException(ex);
		} 
		
	}
	
	
	/**
	 * Marshals the response collection back into a DOM, then reads four values from the first
	 * RequestSecurityTokenResponse. Missing text values come back as empty strings, a missing
	 * token element comes back as null, and a missing reference gives an empty ID.
	 */
	private SecurityToken extractToken(RequestSecurityTokenResponseCollectionType rstrct)
			throws XPathExpressionException, ParseException, STMException 
	{
		String methodName = "extractToken";
		logger.entering(className, methodName);
		//Build XML Document
		Document doc = null;
		try {
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// ObjectFactory wraps the collection in its root element, so the marshaller writes a
			// complete RequestSecurityTokenResponseCollection element.
			JAXBElement<RequestSecurityTokenResponseCollectionType> sbdmDoc = new ObjectFactory().createRequestSecurityTokenResponseCollection(rstrct);
					
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				// A parser configuration failure leaves this method as RuntimeException, not
				// STMException. issue's last handler still wraps it as STMException.
				throw new RuntimeException("Failed to create XML Document", e);
			}
			doc = builder.newDocument();							
			marshaller.marshal(sbdmDoc, doc);
		} catch (JAXBException ex) {
			logger.throwing(className, methodName, ex);
			throw new STMException(ex);
		}
		//This is how we deal with the namespaces
		XPathFactory xpFactory = XPathFactory.newInstance();
        XPath xpath = xpFactory.newXPath();
        // Maps the three prefixes used below to their namespaces; any other prefix resolves to
        // null. In the last expression, "SecurityTokenReference" is both a prefix and an element
        // name.
        xpath.setNamespaceContext(new NamespaceContext() {
               public String getNamespaceURI(String prefix) {
                     if ("wsu".equals(prefix)) {
                            return WSU_REFERENCE;
                     } 
                     else if ("trust".equals(prefix)) {
                            return WST_REFERENCE;
                     } 
                     else if ("SecurityTokenReference".equals(prefix)) {
                    	 	return WSE_REFERENCE;
                     }
                     else {
                            return null;
                     }
               }

               public String getPrefix(String namespaceURI) {
                 return null;
               }

               @SuppressWarnings("unchecked")
               public Iterator<String> getPrefixes(String namespaceURI) {
                 return null;
               }
        });
        
        //this gets the timestamp
        XPathExpression expr = xpath.compile("//trust:RequestSecurityTokenResponseCollection/trust:RequestSecurityTokenResponse[1]/trust:Lifetime/wsu:Expires/text()");
        // Each expression begins with "//", so it searches the whole document whatever the context
        // node is. STRING evaluation returns an empty string when nothing matches.
        Object tsResult = expr.evaluate(doc.getFirstChild(), XPathConstants.STRING );
        String timeStamp = (String)tsResult;

        //get proof token
        expr = xpath.compile("//trust:RequestSecurityTokenResponseCollection/trust:RequestSecurityTokenResponse[1]/trust:RequestedProofToken/trust:BinarySecret/text()");
        Object ptResult = expr.evaluate(doc.getFirstChild(), XPathConstants.STRING );
        String proofToken = (String)ptResult;

        //get root saml element
        expr = xpath.compile("//trust:RequestSecurityTokenResponseCollection/trust:RequestSecurityTokenResponse[1]/trust:RequestedSecurityToken/*[1]");
        // NODE evaluation returns the first element child of RequestedSecurityToken, or null if
        // there is none; that null is passed straight into SecurityToken.
        Object rst = expr.evaluate(doc.getFirstChild(), XPathConstants.NODE );
        
        //getting SAML ID
        expr = xpath.compile("//trust:RequestSecurityTokenResponseCollection/trust:RequestSecurityTokenResponse[1]/trust:RequestedAttachedReference[1]/SecurityTokenReference:SecurityTokenReference[1]");
        Object samlObj = expr.evaluate(doc.getFirstChild(), XPathConstants.NODE );
        // getTextContent joins all text beneath the reference element. Without a reference, the ID
        // is an empty string.
        String samlID = samlObj != null ? ((Node)samlObj).getTextContent() : "";
        
        logger.exiting(className, methodName);

        // Trims the fraction to three digits: ".1234567Z" becomes ".123Z", which parses as 123 ms.
        timeStamp = timeStamp.replaceFirst("(\\.\\d{3})\\d+Z$", "$1Z");
        Date timestamp;
        try {
        	timestamp = dateFormat.parse(timeStamp);
        } catch (Exception e) {
        	// Handles an expiry with no fraction: "...:00Z" becomes "...:00.000Z". A blank Expires
        	// still fails here, and the ParseException leaves the method.
        	timestamp = dateFormat.parse(timeStamp.replace("Z", ".000Z"));
        }
        
        // The constructor receives the token element, the proof secret text, the expiry and the
        // reference ID, in that order.
        return new SecurityToken((Node)rst, proofToken, timestamp, samlID);
	}

	/**
	 * One context for the generated WS-Trust package, created when the class loads and used for
	 * both the request and the response conversion.
	 */
	public static JAXBContext jaxbContext;

	static
	{
		try {
			// A failure here is only printed to standard error.
			jaxbContext = JAXBContext.newInstance("org.oasis_open.docs.ws_sx.ws_trust._200512");
		} catch (JAXBException e) {
			e.printStackTrace();
			System.err.println(e);
		}
	}
	
	/**
	 * The steps run in a fixed order: argument and expiry checks, request build, TLS trust setup,
	 * request context, service call and token extraction. Timeouts are recognised by message text
	 * or SocketTimeoutException, and SOAP faults are classified by fault code. Other web-service
	 * errors become communication failures, and anything else becomes STMException.
	 */
	public SecurityToken issue(String appliesTo, String additionalClaims, PrivateKey initiatingPartyPrivateKey, Certificate[] initiatingPartyCertificate) throws STMSenderException, STMReceiverException, STMFaultException, STMTimeoutException, STMCommunicationException, STMException 
	{
		String methodName = "issue";
		logger.entering(className, methodName);
		
		try {
			// The last handler below catches this IllegalArgumentException, so the caller receives
			// STMException.
			if (appliesTo == null)
				throw new IllegalArgumentException("null appliesTo arguement.");

			// Every entry must be an X509Certificate, and the array must not be empty. A failed
			// cast or an empty array throws inside the try and ends as STMException. Only element
			// 0 is used afterwards.
			X509Certificate[] x509cert = new X509Certificate[initiatingPartyCertificate.length];
			for (int i=0; i < initiatingPartyCertificate.length; i++) 
			{
				 X509Certificate xCert = (X509Certificate)initiatingPartyCertificate[i];
				 x509cert[i] = xCert;
			}
			
			//Fail early if the certificate has already expired, rather than when calling VANguard.
			if(x509cert != null)
			{
				Calendar calendar = new GregorianCalendar();
				// Only the first certificate's notAfter date is compared with the current time.
				if(calendar.getTime().after(x509cert[0].getNotAfter()))
				{
					throw new STMException("The certificate has expired and cannot be used.");
				}
			}
	
			//Call the security token service
	        SecurityTokenService tokenService = new SecurityTokenService();
	        // A new service and port are created on every call, so the request-context settings
	        // below apply only to this port.
	        IWSTrust13Sync s007SecurityTokenServiceEndpoint = tokenService.getS007SecurityTokenServiceEndpoint();
	        
	        Map<String,Object> requestContext = ((BindingProvider) s007SecurityTokenServiceEndpoint).getRequestContext();
	        
	        // The request is built before any network setup, so a bad TTL fails before sts.p7b is
	        // read.
	        RequestSecurityTokenType request = buildRSTDocument(appliesTo, additionalClaims);
	        
	        SSLSocketFactory sslSocketFactory = null;
	        //configure the SSL trust from the certificates in sts.p7b
	        {
		        mTrace.debug("Start to get SSLContext use protocol : SSL and provider: SunJSSE");
		        
		        // Requires the SunJSSE provider. Without it, getInstance throws and the call ends
		        // as STMException.
		        SSLContext ctx = SSLContext.getInstance("SSL", "SunJSSE");
		        mTrace.debug("Got SSLContext object,  protocol : " + ctx.getProtocol() + "/t provider is " + ctx.getProvider().getName());
		        FileInputStream sslServerTurstCertFile = null;
		        try{
		            String p7bFilePath = SBRSAMLUtil.getFilePath(this.stsFolder,"sts.p7b");
	
		        	sslServerTurstCertFile =  new FileInputStream(p7bFilePath);
		        	CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    		// The key store is created empty by load(null, null), lives only in memory and
		    		// holds only the certificates from sts.p7b.
		    		KeyStore ks = KeyStore.getInstance("jks");
		    		// initialize empty key store
		    		ks.load(null, null);
	
		        	// Each certificate in the PKCS#7 bundle becomes a trusted entry under the
		        	// aliases "0", "1" and so on.
		        	Collection c = cf.generateCertificates(sslServerTurstCertFile);
		        	Iterator i = c.iterator();
		        	int index = 0;
		        	while (i.hasNext())
		      	  	{
		        	   Certificate sslServerTrustServerCert = (Certificate)i.next();
		               ks.setCertificateEntry(index++ + "", sslServerTrustServerCert);
		      	  	}
		        	
		        	TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");	 

		    		tmf.init(ks);
		    		//Initialize the SSLContext
		    		ctx.init(null, tmf.getTrustManagers(), null);
		        }catch(Exception e){
		        	mTrace.error(e);
		        	e.printStackTrace();
		        	// The error is traced and thrown again. The finally block closes the bundle
		        	// file either way, and the outer handler turns the error into STMException.
		        	throw e;
		        }finally{
		        	if (sslServerTurstCertFile != null) {
		        		sslServerTurstCertFile.close();
		        	}
		        }
		        sslSocketFactory = ctx.getSocketFactory();
		        mTrace.debug("The SSL Socket Factory used is : " + sslSocketFactory.toString());
	        }
	        
	        
	        
			//These requestContext elements allow for a new certificate, SSL Socket Factory and a private key
			requestContext.put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", sslSocketFactory); 
			// Unlike the other entries, these two keys are not JAX-WS RI property names. The
			// certificate stored is element 0 of the chain.
			requestContext.put("certificate",x509cert[0]);
			requestContext.put("privatekey",initiatingPartyPrivateKey);
			// The endpoint is read at this point, so a setEndpoint call made before issue applies
			// to this request.
			requestContext.put("javax.xml.ws.service.endpoint.address", vgEndpoint);

			requestContext.put("com.sun.xml.ws.request.timeout", REQUEST_TIMEOUT);
			requestContext.put("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT);
			
			// If this call throws, control goes to the handlers below; only a successful response
			// reaches extractToken.
			RequestSecurityTokenResponseCollectionType response = s007SecurityTokenServiceEndpoint.trust13Issue(request);
			SecurityToken token = extractToken(response);
			logger.exiting(className, methodName);
			return token;
		} catch (SOAPFaultException e) {
			e.printStackTrace();
			// SOAPFaultException is itself a WebServiceException, so this handler must stay ahead
			// of that one for faults to be classified.
			SOAPFault fault = e.getFault();
			String faultString = fault.getFaultString();
			
			// A fault string containing any of four timeout spellings, in any case, becomes
			// STMTimeoutException before the fault code is examined.
			if(faultString != null && (
				   faultString.toLowerCase().contains("time out") || 
				   faultString.toLowerCase().contains("timed out") ||
				   faultString.toLowerCase().contains("timeout") ||
				   faultString.toLowerCase().contains("timedout")
					)) 
			{
				STMTimeoutException ste = new STMTimeoutException(e);
				logVGError(methodName, ste);
				throw ste;
			} else {
				// Otherwise the fault code decides. A code containing "sender" gives
				// STMSenderException, "receiver" gives STMReceiverException, and anything else
				// gives STMFaultException; a code such as "env:Sender" matches after lowercasing.
				if(fault.getFaultCode().toLowerCase().contains("sender")) {
					STMSenderException sse = new STMSenderException(fault);
					logVGError(methodName, sse);
					throw sse;
				} else if(fault.getFaultCode().toLowerCase().contains("receiver")) {
					STMReceiverException sre = new STMReceiverException(fault);
					logVGError(methodName, sre);
					throw sre;
				} else {
					STMFaultException sfe = new STMFaultException(fault);
					logVGError(methodName, sfe);
					throw sfe;
				}
			}
		} catch (WebServiceException e) {
			String msg = e.getMessage();
			// Same text test as for faults. Without a timeout phrase, the error counts as a
			// communication failure.
			if(msg != null && (
					   msg.toLowerCase().contains("time out") || 
					   msg.toLowerCase().contains("timed out") ||
					   msg.toLowerCase().contains("timeout") ||
					   msg.toLowerCase().contains("timedout")
						)) {
				STMTimeoutException ste = new STMTimeoutException(e);
				logVGError(methodName, ste);
				throw ste;
			} else {
				STMCommunicationException sce = new STMCommunicationException(e);
				logVGError(methodName, sce);
				throw sce;
			}
		} catch (Exception e) {
			// Argument, cast, parse and TLS setup errors end up here. Only a
			// SocketTimeoutException caught directly counts as a timeout.
			if(e instanceof SocketTimeoutException) {
				STMTimeoutException ste = new STMTimeoutException(e);
				logVGError(methodName, ste);
				throw ste;
			} else {
				STMException stme = new STMException(e);
				logVGError(methodName, stme);
				throw stme;
			}
		}
	}

    /**
     * Logs the error at SEVERE with its stack trace, then records the throw. The caller still
     * throws t itself.
     */
    private void logVGError(String methodName, Throwable t) {
    	logger.logp(Level.SEVERE, className, methodName, "Error calling VANguard web service.", t);
    	logger.throwing(className, methodName, t);
    }
	
    /**
     * Turns a DOM node into text for FINE logging. simpleXml drops the XML declaration and
     * indentation. On a transform error, the error is logged and whatever was written so far is
     * returned, which may be empty.
     */
    private String nodeToString(Node node, boolean simpleXml) {
		String methodName = "nodeToString";
    	logger.entering(className, methodName);
    	StringWriter sw = new StringWriter();
    	try {
    	    Transformer t = TransformerFactory.newInstance().newTransformer();
    	    t.setOutputProperty(OutputKeys.INDENT, "yes");
    	    if(simpleXml) {
    	    	t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    	    	t.setOutputProperty(OutputKeys.INDENT, "no");
    	    }
    	    t.transform(new DOMSource(node), new StreamResult(sw));
    	} catch (TransformerException te) {
    		logger.logp(Level.SEVERE, className, methodName, "Error in Node->XML Transformation", te);
    	}
    	
    	logger.exiting(className, methodName);
    	return sw.toString();
    }
	
}
