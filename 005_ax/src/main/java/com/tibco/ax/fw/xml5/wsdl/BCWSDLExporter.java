/*
 * Builds a SOAP 1.1 document/literal WSDL from operations registered per interface and version,
 * then serializes it into an in-memory UTF-8 byte stream. Callers first register operations with
 * addOperation and endpoint URLs with addTransport, then call generateWSDL. generateWSDL walks the
 * interface, version and operation maps, creating one port type per interface and one binding per
 * interface/version pair. For each operation, addAction builds the request and, unless the
 * operation is notify-only, the response. Schemas that actions reference are parsed by parseSchema
 * into the shared schemaCache and embedded in the single wswsdl built by the constructor;
 * generateWSDLServicePorts then attaches one port per binding and transport.
 */
package com.tibco.ax.fw.xml5.wsdl;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.bowsdl.ConfigEntityResolver;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueParseException;
import com.tibco.xml.data.primitive.values.XsNcName;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.parse.SmParseSupport;
import com.tibco.xml.util.NameMangler;
import com.tibco.xml.validation.kernel.DefaultSchemaCache;
import com.tibco.xml.ws.wsdl.WsMessageKind;
import com.tibco.xml.ws.wsdl.build.WsMutableBinding;
import com.tibco.xml.ws.wsdl.build.WsMutableDocumentation;
import com.tibco.xml.ws.wsdl.build.WsMutableMessage;
import com.tibco.xml.ws.wsdl.build.WsMutableMessagePart;
import com.tibco.xml.ws.wsdl.build.WsMutableOperation;
import com.tibco.xml.ws.wsdl.build.WsMutableOperationMessage;
import com.tibco.xml.ws.wsdl.build.WsMutableOperationMessageReference;
import com.tibco.xml.ws.wsdl.build.WsMutableOperationReference;
import com.tibco.xml.ws.wsdl.build.WsMutablePort;
import com.tibco.xml.ws.wsdl.build.WsMutablePortType;
import com.tibco.xml.ws.wsdl.build.WsMutableService;
import com.tibco.xml.ws.wsdl.build.WsMutableWsdl;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapAddress;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapBinding;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapBody;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapHeader;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapOperation;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapStyle;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapUse;
import com.tibco.xml.ws.wsdl.helpers.DefaultFactory;
import com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is a wsdl generation tool for BC.
 *  
 *
 */
public class BCWSDLExporter {

	private static final String partyInfoSchemURL = "tibcr:///tibco/private/ax/uploadedFiles/SOAP/PARTY-INFO/partyinfo.xsd";
	/**
	 * Qualified names of the SOAP 1.1 extension elements; generateWSDL and addAction hand these to
	 * mExtensionRegistry to create binding, body, header and operation extensions.
	 */
	private static final ExpandedName soapBindingExpandedName = new ExpandedName("http://schemas.xmlsoap.org/wsdl/soap/", "binding");
	private static final ExpandedName soapBodyExpandedName = new ExpandedName("http://schemas.xmlsoap.org/wsdl/soap/", "body");
	private static final ExpandedName soapHeaderExpandedName = new ExpandedName("http://schemas.xmlsoap.org/wsdl/soap/", "header");
	private static final ExpandedName soapOperationExpandedName = new ExpandedName("http://schemas.xmlsoap.org/wsdl/soap/", "operation");
	private DefaultFactory mWsdlFactory;
	private WsExtensionsRegistry mExtensionRegistry;
	/**
	 * Three-level map: interface name to a map of version to a map of operation name to
	 * BCWSDLMutableOperation. addOperation fills it and generateWSDL walks it, using the unmangled
	 * keys.
	 */
	private HashMap mInterfaceMap;
	/**
	 * Transport type to endpoint URL. It stays null until addTransport accepts a type, and
	 * generateWSDLServicePorts fails when it is null or empty.
	 */
	private HashMap mTransport;
	protected String mServiceNamespace;
	protected String mServiceName;
	/**
	 * Bindings created by the latest generateWSDL call, in creation order;
	 * generateWSDLServicePorts adds ports for each entry.
	 */
	protected Vector	mBindingList = null;
	
	/**
	 * This class is responsible for generating WSDL for the given Service 'serviceName'
	 * @param serviceName - Name of the service
	 * @param serviceNamespace - Namespace for the service
	 * @param repo - CFG Repository.
	 */
    public BCWSDLExporter(String serviceName, String serviceNamespace, IRepository repo) {
        mWsdlFactory = DefaultFactory.newInstance();
        wswsdl = mWsdlFactory.createWsdl("http://schemas.xmlsoap.org/wsdl/", serviceName);
        // The target namespace and the "tns" prefix are set only for a non-null, non-empty
        // namespace, but mServiceNamespace keeps the raw value either way, and addAction uses it
        // to look up messages.
        if (serviceNamespace != null
            	&& !serviceNamespace.equals("")) {
        	wswsdl.setTargetNamespace(serviceNamespace);
        	wswsdl.ensureNamespaceDeclaration("tns", serviceNamespace);
        }
        
		mServiceNamespace = serviceNamespace;
		mServiceName = serviceName;
        wswsdl.declareNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
        schemaCache = new DefaultSchemaCache();
        mExtensionRegistry = wswsdl.getRegistry();
        // Registers the soap:address extension so generateWSDLServicePorts can create it through
        // this registry.
        WsSoapAddress.register(mExtensionRegistry);
        mInterfaceMap = new HashMap();
        mRepo = repo;
    }
    
    /**
     * Adds a BCWSDLMutableOperation object to the WSDL.
     * @param interfaceName name of the interface.
     * @param version version of the operation.
     * @param operation operation object.
     */
    public void addOperation(String interfaceName, String version, BCWSDLMutableOperation operation) {
    	// Maps are created on demand, so the first operation for an interface or version builds
    	// its nested maps.
    	HashMap versionMap = (HashMap) mInterfaceMap.get(interfaceName);
    	if (versionMap == null) {
    		versionMap = new HashMap();
    		mInterfaceMap.put(interfaceName, versionMap);
    	}
    	HashMap operationMap = (HashMap) versionMap.get(version);
    	if (operationMap == null) {
    		operationMap = new HashMap();
    		versionMap.put(version, operationMap);
    	}
    	// Operations are keyed by name, so adding "submit" twice under the same interface and
    	// version keeps only the later object.
    	operationMap.put(operation.getName(), operation);
    }

	/**
	 * Adds transport information to the operation
	 * @param transportType Transport Type.
	 * @param url URL.
	 * @throws B2BException
	 */
	public void addTransport(Integer transportType, String url) throws B2BException {
		// Only the three public transport constants are accepted, compared by Integer value; any
		// other value fails with a checked exception, and a null type throws a
		// NullPointerException.
		if (transportType.equals(TRANSPORT_TYPE_HTTP)||transportType.equals(TRANSPORT_TYPE_HTTPS)||transportType.equals(TRANSPORT_TYPE_HTTPS_CA))
		{
			if (mTransport == null) {
				mTransport = new HashMap();
			}
			// Each transport type holds one URL, so registering a type again replaces its earlier
			// URL.
			mTransport.remove(transportType);
			mTransport.put(transportType, url);
		} else {
			throw new B2BException("Invalid transport type.");
		}
	}
	
	/**
	 * Generates the standard BC WSDL.
	 * @return the input stream of the generated WSDL.
	 * @throws B2BException
	 */
	public InputStream generateWSDL() throws B2BException {

		// The binding list is rebuilt on each call, so service ports are created only for bindings
		// made in this pass.
		mBindingList = new Vector();
		try {
			Iterator interfaceList = mInterfaceMap.keySet().iterator();
			while (interfaceList.hasNext()) {
				String orgPortTypeName = (String) interfaceList.next();
				String portTypeName = null;
				WsMutablePortType portType = null;
				portTypeName = orgPortTypeName;
				// A name that is not a valid XML NCName is mangled into one; the documentation
				// text below keeps the raw name with a "BCWSDL:" prefix so readers of the WSDL can
				// recover it.
				try {
					XsNcName.parseNcName(portTypeName);
				} catch (XmlAtomicValueParseException e) {
					portTypeName = NameMangler.mangle(portTypeName);
				}
				{
					portType = mWsdlFactory.createPortType(wswsdl, portTypeName);   
				}
				WsMutableDocumentation portTypeDocumentation = mWsdlFactory.createDocumentation(portType);
				portTypeDocumentation.setStringValue("BCWSDL:"+orgPortTypeName);
				// The lookup uses the raw interface name, because the map is keyed before
				// mangling.
				HashMap versionMap = (HashMap) mInterfaceMap.get(orgPortTypeName);
				Iterator versionItr = versionMap.keySet().iterator();
				while (versionItr.hasNext()) {
					String versionName = (String) versionItr.next();
					// orgVersionName keeps the raw key, which the lookup further down needs even
					// after versionName is mangled.
					String orgVersionName = versionName;
					try {
						XsNcName.parseNcName(versionName);
					} catch (Exception e) {
						orgVersionName = versionName;
						versionName = NameMangler.mangle(versionName);
					}					
					// The binding name joins the port type and version, for example "Orders" and
					// "v1" give "Orders_v1"; generateWSDLServicePorts builds port names from it.
					WsMutableBinding mutableSoapBinding = mWsdlFactory.createBinding(wswsdl, portTypeName + "_" + versionName);
					if (orgVersionName != null)
					{
						WsMutableDocumentation bindingDocumentation = mWsdlFactory.createDocumentation(mutableSoapBinding);
						bindingDocumentation.setStringValue("BCWSDL:"+orgVersionName);
					}
					mutableSoapBinding.setPortType(portType.getExpandedName());
					WsSoapBinding soapBinding = (WsSoapBinding) mExtensionRegistry.createExtensionElement(soapBindingExpandedName, mutableSoapBinding);
					// Every binding uses SOAP over HTTP in document style, whatever transports
					// were registered.
					soapBinding.setTransport("http://schemas.xmlsoap.org/soap/http");
					soapBinding.setStyle(WsSoapStyle.DOCUMENT);
					HashMap operationMap = (HashMap) versionMap.get(orgVersionName);
					Iterator operationItr = operationMap.keySet().iterator();
					while (operationItr.hasNext()) {
						String operationName = (String) operationItr.next();
						String orgOperationName = operationName;
						// The operation object is fetched with the raw key before operationName
						// may be mangled below.
						BCWSDLMutableOperation wsdlOperation = (BCWSDLMutableOperation) operationMap.get(operationName);
						try {
							XsNcName.parseNcName(operationName);
						} catch (XmlAtomicValueParseException e) {
							orgOperationName = operationName;
							operationName = NameMangler.mangle(operationName);
						}						
						// The operation is added to the shared port type once for each version, so
						// one interface with two versions gets the operation name twice in its
						// port type.
						WsMutableOperation mOperation = mWsdlFactory.createOperation(portType, operationName);
                        if (orgOperationName != null)
                        {
							WsMutableDocumentation operationDocumentation = mWsdlFactory.createDocumentation(mOperation);
							operationDocumentation.setStringValue("BCWSDL:"+orgOperationName);                        	
                        }
						WsMutableOperationReference mutableOperationReference = mWsdlFactory.createOperationReference(mutableSoapBinding, operationName);
						WsSoapOperation wsSoapOperation = (WsSoapOperation) mExtensionRegistry.createExtensionElement(soapOperationExpandedName, mutableOperationReference);
						wsSoapOperation.setStyle(WsSoapStyle.DOCUMENT);
						// Sets the soapAction copied from the registered operation on the binding
						// operation.
						wsSoapOperation.setSoapAction(wsdlOperation.getSoapAction());
						// Request first, then response; addAction returns early for notify
						// operations, so they get input only.
						addAction(0, wsdlOperation, mOperation, mutableOperationReference, portTypeName, operationName, versionName);  //request
						addAction(1, wsdlOperation, mOperation, mutableOperationReference, portTypeName, operationName, versionName);  //response									
					}
					mBindingList.add(mutableSoapBinding);
				}//end while versionmap.
			}//end while interfaceList
			// Runs after the loops because it needs the complete mBindingList; with no transport
			// it throws, and the catch below wraps that error.
			generateWSDLServicePorts();
		    
		    //Adding all the schemas into WSDL.
		    Iterator schemas = schemaCache.getAllSchemas();
		    while(schemas.hasNext()){
		    	SmSchema s = (SmSchema)schemas.next();
		    	wswsdl.addInternalSchema(s);
		    }
		    return extractWSDLContent();
		} catch (B2BException e) {
			// Only B2BException is wrapped here; runtime exceptions from the WSDL or schema
			// libraries propagate unchanged.
			throw new B2BException(" Error generating WSDL. ", e);
		}
	}

	/**
	 * Supports the complete wsdl generation. Adds actions to the tree.
	 * @param direction specifies the direction(request/response) of the tree.
	 * @param wsdlOperation MutableOperation objecjt.
	 * @param mOperation operation.
	 * @param mutableOperationReference
	 * @param portTypeName
	 * @param operationName
	 * @param versionName
	 * @throws B2BException
	 */
	private void addAction(int direction, BCWSDLMutableOperation wsdlOperation, WsMutableOperation mOperation, WsMutableOperationReference mutableOperationReference, String portTypeName, String operationName, String versionName) throws B2BException {
		BCWSDLMutableAction action = null;
		// Direction 0 is the request and 1 the response, matching ACTION_DIR_REQUEST and
		// ACTION_DIR_RESPONSE.
		if(direction == 0){
			action = wsdlOperation.getRequestAction();
		}else {
			// Notify operations have no output message, so the response pass adds nothing.
			if(wsdlOperation.mOperationType == BCWSDLMutableOperation.TYPE_NOTIFY){
				return;
			}
			action = wsdlOperation.getResponseAction();
		}
		
		//Body
		WsMutableOperationMessage mutableOperationMessage = mWsdlFactory.createOperationMessage(mOperation, action.getName(),
						(direction == 0 ) ? WsMessageKind.INPUT : WsMessageKind.OUTPUT);
		// The binding-side message reference carries the soap:body and soap:header extensions
		// created below.
		WsMutableOperationMessageReference messageReference = mWsdlFactory.createOperationMessageReference(mutableOperationReference, null,
						(direction == 0 ) ? WsMessageKind.INPUT : WsMessageKind.OUTPUT);
		//SOAPBody.												
		{
			String actionName = action.getName();
			try {
				XsNcName.parseNcName(actionName);
			} catch (XmlAtomicValueParseException e) {
				actionName = NameMangler.mangle(actionName);
			}																			
			// The message name is built from already-mangled parts, for example
			// "Orders_v1_submit_request".
			String messageNameLocalname = portTypeName + "_" + versionName + "_" + operationName + "_" + actionName;
			ExpandedName messageExpName = new ExpandedName(mServiceNamespace, messageNameLocalname);
			// If a message with this name already exists in the service namespace, the whole block
			// below is skipped: no body part, headers or schemas are added for this action.
			WsMutableMessage actionMessage = (WsMutableMessage) wswsdl.getMessage(messageExpName);
			if (actionMessage == null) {
				actionMessage = mWsdlFactory.createMessage(wswsdl, messageNameLocalname);
				mutableOperationMessage.setMessage(
						actionMessage.getExpandedName());
				// The part is named "body", the same name that setParts below lists for the
				// soap:body.
				WsMutableMessagePart bodyMessagePart = mWsdlFactory.createMessagePart(actionMessage, "body");
				
				WsSoapBody soapBody = (WsSoapBody) mExtensionRegistry.createExtensionElement(soapBodyExpandedName,messageReference);
				String[] soapBodyPartsName = new String[1];
				soapBodyPartsName[0]="body";
				soapBody.setParts(soapBodyPartsName);
				soapBody.setUse(WsSoapUse.LITERAL);
				IUploadedFile bodySchema = action.getBodySchema();
				if (bodySchema!=null) {
					
					//Referenced schemas use their own URL, others are addressed by OID.
					String url = null;
					if (bodySchema.isReference())
					{
					  url = bodySchema.getUrl();
					}else {
						url="tibcobc://"+bodySchema.getOidAsString();
					}
					
					// The file's own URL is passed as the public ID, so the entity resolver gets
					// both identifiers.
					SmSchema schema = parseSchema(url, schemaCache, actionName, portTypeName, versionName, operationName, bodySchema.getUrl());
					soapBody.setNamespace(schema.getNamespace());
															
					// The body part gets an element only when a root name is given; otherwise the
					// schema is still embedded but the part names no element.
					if (action.mBodySchemaRootName !=null && action.mBodySchemaRootName.length()>0)
					{
					        ExpandedName bodyRootElement = new ExpandedName(schema.getNamespace(), action.mBodySchemaRootName);
						// Declares the schema namespace in the WSDL so the root element's
						// qualified name can be written.
						wswsdl.ensureNamespaceDeclaration(null, schema.getNamespaceURI());
						bodyMessagePart.setElement(bodyRootElement);
					}
				}
				//Header
						
				WsMutableMessage actionMessageHead = mWsdlFactory.createMessage(wswsdl, messageNameLocalname + "Header");
				WsMutableMessagePart headMessagePart = mWsdlFactory.createMessagePart(actionMessageHead, "head");
				//PartyInfo Message
				mWsdlFactory.createMessagePart(actionMessageHead, "PartyInfo");
				// The PartyInfo header is bound on the request side only; responses bind just the
				// "head" part.
				if (direction == 0)
				{
					WsSoapHeader soapHeaderPartyInfo = (WsSoapHeader) mExtensionRegistry.createExtensionElement(soapHeaderExpandedName,messageReference);
					soapHeaderPartyInfo.setPart("PartyInfo");
					soapHeaderPartyInfo.setMessage(actionMessageHead.getExpandedName());
					soapHeaderPartyInfo.setUse(WsSoapUse.LITERAL);
				}
								
				//SOAPHEADER.
				WsSoapHeader soapHeader =(WsSoapHeader) mExtensionRegistry.createExtensionElement(soapHeaderExpandedName,messageReference);
				soapHeader.setPart("head");
				soapHeader.setMessage(actionMessageHead.getExpandedName());
				soapHeader.setUse(WsSoapUse.LITERAL);
				IUploadedFile headerSchema = action.getHeaderSchema();
				if(headerSchema!=null){
					//Referenced schemas use their own URL, others are addressed by OID.
					String url = null;
					if (headerSchema.isReference())
					{
						url=headerSchema.getUrl();					
					}else {
						url = "tibcobc://"+headerSchema.getOidAsString();
					}
					
					// Header schemas go through the same cache as body schemas, so both end up in
					// the WSDL's internal schemas.
					SmSchema schema = parseSchema(url, schemaCache, actionName, portTypeName, versionName, operationName, headerSchema.getUrl());
					soapHeader.setNamespace(schema.getNamespace());
					// As with the body, the head part gets an element only when a header root name
					// is non-empty.
					if (action.mHeaderSchemaRootName !=null && action.mHeaderSchemaRootName.length()>0)
					{
						ExpandedName headerRootName = new ExpandedName(schema.getNamespace(), action.mHeaderSchemaRootName);
						wswsdl.ensureNamespaceDeclaration(null, schema.getNamespaceURI());
						headMessagePart.setElement(headerRootName);
					}						
				}
			}
		}
	}
	
	/**
	 * Generates the service ports.
	 * @throws B2BException
	 */
	private void generateWSDLServicePorts() throws B2BException {
		
		ExpandedName soapAddressExpandedName = new ExpandedName("http://schemas.xmlsoap.org/wsdl/soap/", "address");
		
		WsExtensionsRegistry extensionRegistry = wswsdl.getRegistry();
		WsMutableService wsdlService = null;
		//Creates Service Port
		
		if (mTransport != null && mTransport.size() != 0) {
			// A single service named after mServiceName plus "Service" holds every port.
			wsdlService = mWsdlFactory.createService(wswsdl, mServiceName + "Service");
			Iterator itr = mBindingList.iterator();
			while (itr.hasNext()) {
				WsMutableBinding mutableSoapBinding = (WsMutableBinding) itr.next();
				//for each transport, one service port is created
				Iterator transportItr = mTransport.keySet().iterator();
				while (transportItr.hasNext()) {
					Integer transportType = (Integer) transportItr.next();
					String url = (String) mTransport.get(transportType);
					// Binding "Orders_v1" yields "Orders_v1_HTTPPort" for HTTP or a single transport;
					// other transports append their type, e.g. "Orders_v1_HTTPPort1".
					String portSuffix = (mTransport.size() == 1 || transportType.equals(TRANSPORT_TYPE_HTTP)) ? "_HTTPPort" : "_HTTPPort" + transportType;
					// Ports are made for each binding and transport pair, so two bindings and two
					// transports give four ports.
					WsMutablePort servicePort = mWsdlFactory.createPort(wsdlService, mutableSoapBinding.getLocalName() + portSuffix);
					servicePort.setBinding(mutableSoapBinding.getExpandedName());
					// soap:address was registered in the constructor, which lets this registry
					// create it.
					WsSoapAddress soapAddress = (WsSoapAddress) extensionRegistry.createExtensionElement(soapAddressExpandedName, servicePort);
					soapAddress.setLocation(url);
				}
			}			
		} else {
			// Raised when addTransport was never called successfully before generateWSDL.
			throw new B2BException(" Missing Transport for WSDL");
		}		
	}

	// constants for specifying the action direction
	private static final int ACTION_DIR_REQUEST = 0;
	/**
	 * The literals 0 and 1 passed to addAction in generateWSDL correspond to these values.
	 */
	private static final int ACTION_DIR_RESPONSE = 1;

	// transport constants
	public static final Integer TRANSPORT_TYPE_HTTP = new Integer(0);
	public static final Integer TRANSPORT_TYPE_HTTPS = new Integer(1);
	public static final Integer TRANSPORT_TYPE_HTTPS_CA = new Integer(2);
	
	/**
	 * Shared by all parseSchema calls of this exporter; generateWSDL copies everything it holds
	 * into the WSDL.
	 */
	DefaultSchemaCache schemaCache;
    WsMutableWsdl wswsdl;
    IRepository mRepo;
    
    /**
     * Extracts the wsdl content as string and returns the InputStream.
     * @return Input Stream of the generated WSDL.
     * @throws B2BException
     */
    private InputStream extractWSDLContent() throws B2BException{
        StringWriter writer = new StringWriter();
        
        
        byte[] wsdlContent;
        try {
            // The whole formatted WSDL is written into memory first; a writer failure becomes a
            // B2BException.
            mWsdlFactory.writeFormatted(wswsdl, writer);
            wsdlContent = null;
        }
        catch (Exception e) {
        	throw new B2BException(e);
        }

        try {
        	// Encodes as UTF-8, falling back to the platform default encoding only if UTF-8 is
        	// reported as unsupported.
        	wsdlContent = writer.toString().getBytes("UTF8");
        }
        catch (UnsupportedEncodingException unsee) {
        	wsdlContent = writer.toString().getBytes();
        }
        return new ByteArrayInputStream(wsdlContent);
    }
    
	/**
	 * Parses the schema.
	 * @param bodySchemaURL - Schema URL.
	 * @param cache - Schema Cache.
	 * @param actionName - Action Name.
	 * @param interfaceName - Interface Name.
	 * @param versionName - Version Name.
	 * @param operationName - Operation Name.
	 * @param publicID - Public ID.
	 * @return SmSchema
	 * @throws B2BException
	 */
	private SmSchema parseSchema(String bodySchemaURL, DefaultSchemaCache cache, String actionName, String interfaceName, String versionName, String operationName, String publicID) throws B2BException{
	  	try{
		  	// The resolver reads from the repository's uploaded-file catalog and is also passed to
		  	// the parser below, so files the schema imports or includes resolve the same way.
		  	EntityResolver entityResolver = new ConfigEntityResolver(mRepo.getCommonStore().getUploadedFileCatalog(), false);
		  	System.out.println("\n\n\nschema url:"+bodySchemaURL);
		  	InputSource input = entityResolver.resolveEntity(publicID, bodySchemaURL);
		  	SmSchema schema = SmParseSupport.parseSchema(input, entityResolver, null, cache, cache, "FULL_CONSTRAINT_CHECKS");
		  	// Stores the schema under its namespace so generateWSDL can embed it later.
		  	cache.putSchema(schema.getNamespace(), schema);
		  	return schema;
		  }
		  catch(IOException ioe){
		  	// The message names the action's location, for example "Error retrieving schema for
		  	// request action in Orders/v1/submit", and drops the operation part when operationName
		  	// is null.
		  	throw new B2BException("Error retrieving schema for "+ actionName +" action in "+interfaceName+"/"+versionName+ (operationName==null?"":"/"+operationName), ioe);
		  }
		  catch(SAXException xmle){
		  	throw new B2BException("Error retrieving schema for "+ actionName +" action in "+interfaceName+"/"+versionName+ (operationName==null?"":"/"+operationName), xmle);
		  }
		  catch(B2BRuntimeException b2bre){
		  	throw new B2BException("Error retrieving schema for "+ actionName +" action in "+interfaceName+"/"+versionName+ (operationName==null?"":"/"+operationName), b2bre);
		  }
	}

}
