/*
 * Builds a SOAP 1.1 WSDL document with JMS bindings for business-connection operations, and
 * returns it as UTF-8 bytes. Callers register operations with addOperation and transports with
 * addTransport, and may register payload components with addPayloadComp, before calling
 * generateWSDL. Each registered operation is split into one abstract operation per request or
 * response action, and each abstract operation is grouped under an interface name. generateWSDL
 * turns each interface into a port type plus a binding, then adds one service with JMS ports, the
 * cached body schemas and a rewritten AE schema. The builders share the in-memory WSDL model, the
 * schema cache and the binding list.
 */
package com.tibco.ax.fw.util.bowsdl;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.spin.utils.WsConstants;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueParseException;
import com.tibco.xml.data.primitive.values.XsNcName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.build.MutableElement;
import com.tibco.xml.schema.build.MutableModelGroup;
import com.tibco.xml.schema.build.MutableParticle;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.build.MutableType;
import com.tibco.xml.schema.impl.DefaultSchema;
import com.tibco.xml.schema.parse.SmParseSupport;
import com.tibco.xml.util.NameMangler;
import com.tibco.xml.util.XSDWriter;
import com.tibco.xml.validation.kernel.DefaultSchemaCache;
import com.tibco.xml.ws.wsdl.WsMessageKind;
import com.tibco.xml.ws.wsdl.WsOperationMessage;
import com.tibco.xml.ws.wsdl.build.WsMutableBinding;
import com.tibco.xml.ws.wsdl.build.WsMutableDocumentation;
import com.tibco.xml.ws.wsdl.build.WsMutableExtensionElement;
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
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapOperation;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapStyle;
import com.tibco.xml.ws.wsdl.ext.soap11.WsSoapUse;
import com.tibco.xml.ws.wsdl.helpers.DefaultFactory;
import com.tibco.xml.ws.wsdl.helpers.WsExtensionsRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class WsdlExporter {
	
	/**
	 * Prepended to the documentation text of port types, bindings and operations, so that the
	 * unmangled source name stays readable in the output even when the WSDL name had to be
	 * mangled.
	 */
	private static final String WSDL_PREFIX="BoWSDL:";
	/**
	 * Keys of the key=value pairs that generateWSDLServicePorts joins with "&" when it describes a
	 * port's JMS destination.
	 */
	private static final String IRI_DELIVERY_MODE="deliveryMode";
	private static final String IRI_TIMETOLIVE="timeToLive";
	private static final String IRI_PRORITY="piority";
	private static final String IRI_DEST_TYPE="destinationType";
	private static final String IRI_TRANSPORT_QUEUE="queue";
	private static final String IRI_TRANSPORT_TOPIC="topic";
    /**
     * Qualified names of the SOAP 1.1 extension elements that are created through the extension
     * registry for bindings, bodies and operations.
     */
    private static final ExpandedName soapBindingExpandedName = new ExpandedName("http://schemas.xmlsoap.org/wsdl/soap/", "binding");
    private static final ExpandedName soapBodyExpandedName = new ExpandedName("http://schemas.xmlsoap.org/wsdl/soap/", "body");
    private static final ExpandedName soapHeaderExpandedName = new ExpandedName("http://schemas.xmlsoap.org/wsdl/soap/", "header");
    private static final ExpandedName soapOperationExpandedName = new ExpandedName("http://schemas.xmlsoap.org/wsdl/soap/", "operation");
    
	private DefaultFactory mWsdlFactory;
	private WsExtensionsRegistry mExtensionRegistry;

	/**
	 * Only addOperation writes this map, and the middle level only ever receives the key "BIND",
	 * so each interface gets exactly one binding in generateWSDL.
	 */
	private HashMap mInterfaceMap; // Map<String-interface, Map<"BIND", Map<String-operation, AbstractOperation>>>
	/**
	 * Created lazily by addTransport; generateWSDLServicePorts throws when it is still null or
	 * empty, and it creates one port per entry for every destination.
	 */
	private HashMap mTransport;    // Map<Integer-Transport-Type, String-URI>

	protected String mServiceNamespace;
	protected String mServiceName;
	/**
	 * Rebuilt at the start of each generateWSDL, filled with one descriptor per binding, then read
	 * by generateWSDLServicePorts to create the ports.
	 */
	protected Vector mBindingList = null;
	/**
	 * Collects every body schema parsed in addAction; when payload is enforced, generateWSDL
	 * copies its schemas that have a namespace into the WSDL as internal schemas.
	 */
	private DefaultSchemaCache schemaCache;
	private WsMutableWsdl wsdl;
	private IRepository mRepo;
	/**
	 * Replaced inside finalizeAeSchema by a reparsed copy that holds the per-operation clones;
	 * that copy is the version added to the WSDL.
	 */
	private SmSchema aeSchema;
	private boolean mEnforcePayload;
	private boolean mCreateSoapAction;
	private String mProtocolName;
	private IPrivProcMessageInfo mINITREQ;
	private IPrivProcMessageInfo mINITRESP;
	private IPrivProcMessageInfo mRESPREQ;
	private IPrivProcMessageInfo mRESPRESP;
	private IPrivProcMessageInfo[] mMISCMSGS;
	
	/**
	 * CompMeta entries from addPayloadComp; finalizeAeSchema reads them to create and retype one
	 * AE element clone per entry.
	 */
	private Vector mPayloadComps = new Vector();
	
	// Server prefix and name, used to build destination names
	private String mPrefix;
	private String mDep;
	
	private static final int ACTION_DIR_REQUEST = 0;
	private static final int ACTION_DIR_RESPONSE = 1;

    /**
     * Keys for addTransport; generateWSDLServicePorts ignores both the key values and the URLs and
     * uses only the number of entries.
     */
    public static final Integer TRANSPORT_TYPE_HTTP = new Integer(0);
    public static final Integer TRANSPORT_TYPE_HTTPS = new Integer(1);
    public static final Integer TRANSPORT_TYPE_HTTPS_CA = new Integer(2);
    public static final Integer TRANSPORT_TYPE_JMS = new Integer(3);
    
    /**
     * Creates an empty WSDL named after the service and sets the target namespace and "tns" prefix
     * only for a non-empty namespace. It then declares the soap, aeInfo, jms and jndi prefixes and
     * registers the SOAP address extension. Finally it loads the server naming data and the
     * baseline message infos. aeSchema must be non-null, because its namespace URI is read right
     * away.
     */
    public WsdlExporter(String serviceName, String serviceNamespace, IRepository repo, SmSchema aeSchema, String protocolName, boolean enforcePayload, boolean createSoapAction) {
    	mWsdlFactory = DefaultFactory.newInstance();
        wsdl = mWsdlFactory.createWsdl("http://schemas.xmlsoap.org/wsdl/", serviceName);
        if(serviceNamespace != null && !serviceNamespace.equals("")) {
	        wsdl.setTargetNamespace(serviceNamespace);
	        wsdl.ensureNamespaceDeclaration("tns", serviceNamespace);
        }
        mServiceNamespace = serviceNamespace;
        mServiceName = serviceName;
        
        this.aeSchema = aeSchema;
        
        wsdl.declareNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
        wsdl.declareNamespace("aeInfo", aeSchema.getNamespaceURI());
        wsdl.declareNamespace("jms", "http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS");
        wsdl.declareNamespace("jndi", "http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi");

        schemaCache = new DefaultSchemaCache();
        mExtensionRegistry = wsdl.getRegistry();
        WsSoapAddress.register(mExtensionRegistry);

        mInterfaceMap = new HashMap();
        mRepo = repo;
        mProtocolName = protocolName;
        mEnforcePayload = enforcePayload;
        mCreateSoapAction = createSoapAction;
        
        // The server prefix and name become the first two dot-separated parts of every JMS target
        // address, as in "prefix.name.destination".
        IServerInfo serverInfo = repo.getSystemStore().getServerInfo();
        mPrefix = serverInfo.getPrefix();
        mDep = serverInfo.getName();
        
        // Must run after mRepo and mProtocolName are set, because it looks up the grammar by
        // protocol name in the repository.
        initAeMessageInfo();
    }
    
    public IPrivProcMessageInfo getINITREQ() { return mINITREQ; }
    public IPrivProcMessageInfo getINITRESP() { return mINITRESP; }
    public IPrivProcMessageInfo getRESPREQ() { return mRESPREQ; }
    public IPrivProcMessageInfo getRESPRESP() { return mRESPRESP; }
    public IPrivProcMessageInfo[] getMiscMSGS() { return mMISCMSGS; }
    
    /**
     * Loads the four baseline private-process message infos from the protocol's grammar by their
     * fixed keys; a key that is absent leaves its field null. The miscellaneous infos are copied
     * into an array, in the order of the misc map's values.
     */
    private void initAeMessageInfo() {
    	IProtocolGrammar grm = mRepo.getOperationStore().getGrammarByName(mProtocolName);
    	Map baseMsgs = grm.getPrivProcBaselineMsgInfos();
    	mINITREQ = (IPrivProcMessageInfo)baseMsgs.get("INIT_REQ");
    	mINITRESP = (IPrivProcMessageInfo)baseMsgs.get("INIT_RSP");
    	mRESPREQ = (IPrivProcMessageInfo)baseMsgs.get("RESP_REQ");
    	mRESPRESP = (IPrivProcMessageInfo)baseMsgs.get("RESP_RSP");
    	mMISCMSGS = (IPrivProcMessageInfo[])grm.getPrivProcMiscMsgInfos().values().toArray(new IPrivProcMessageInfo[0]);
    }

    public void addOperation(String interfaceName, String version, WsdlMutableOperation operation){
    	addOperation(interfaceName, version, operation, null);
    }
    
    /**
     * Registers an operation under one or two derived interface names, one for each request or
     * response action that exists. An operation without either action adds nothing. When name is
     * null, the operation's own name is used as the key.
     */
    public void addOperation(String bcInterfaceName, String version, WsdlMutableOperation operation, String name) {
    	AbstractOperation[] intfs = getInterfaceName(bcInterfaceName, version, operation);
    	for(int i=0; i<intfs.length; i++) {
	        HashMap versionMap = (HashMap)mInterfaceMap.get(intfs[i].getInterfaceName());
	        if (versionMap == null) {
	            versionMap = new HashMap();
	            mInterfaceMap.put(intfs[i].getInterfaceName(), versionMap);
	        }
	        HashMap operationMap = (HashMap)versionMap.get("BIND");
	        if (operationMap == null) {
	            operationMap = new HashMap();
	            versionMap.put("BIND", operationMap);
    		}
	        // Under the same interface, a later operation with the same key replaces the earlier
	        // one.
	        operationMap.put(name == null ? operation.getName():name, intfs[i]);
    	}	}
    
    /**
     * Builds an AbstractOperation for the request action and for the response action, in that
     * order, skipping any action that is null. The solicitor flag selects which message info each
     * action reports, and its ID both becomes part of the interface name and decides the
     * only-input/only-output flags.
     */
    private AbstractOperation[] getInterfaceName(String bcName, String version, WsdlMutableOperation op) {
    	Vector operations = new Vector();
    	
        WsdlMutableAction requestAction = op.getRequestAction();
        WsdlMutableAction responseAction = op.getResponseAction();
        
        if(requestAction != null) {
	        String id = requestAction.getMessageInfo(op.isSolicitor()).getID();
	        // For example, bcName "Order", version "1.0" and message ID "INIT_REQ" give the
	        // interface name "Order_1.0_INIT_REQ".
	        String intfName = bcName + "_" + version + "_" + id;
	        IPrivProcMessageInfo mi = requestAction.getMessageInfo(op.isSolicitor());
	        
	        AbstractOperation ao = new AbstractOperation(op, intfName, mi, id);
	        operations.add(ao);
        }

        if(responseAction != null) {
	        String id = responseAction.getMessageInfo(op.isSolicitor()).getID();
	        String intfName = bcName + "_" + version + "_" + id;
	        IPrivProcMessageInfo mi = responseAction.getMessageInfo(op.isSolicitor());
	        
	        AbstractOperation ao = new AbstractOperation(op, intfName, mi, id);
	        operations.add(ao);
        }

        return (AbstractOperation[])operations.toArray(new AbstractOperation[0]);
    }
    
    /**
     * Stores one URL per transport type, and a repeated type overwrites the earlier URL. The
     * declared B2BException is never thrown here.
     */
    public void addTransport(Integer transportType, String url)  throws B2BException {
        if (mTransport == null) {
            mTransport = new HashMap();
        }

        mTransport.remove(transportType);
        mTransport.put(transportType, url);
    }

    /**
     * Walks mInterfaceMap to create port types, bindings, operations and messages. It then adds
     * the service ports and the schemas, and serializes the result. Any B2BException from the
     * helpers is rewrapped with a general message. Each call starts a fresh binding list, but it
     * keeps adding to the same WSDL model and schema cache.
     */
    public byte[] generateWSDL() throws B2BException {
        mBindingList = new Vector();
        try {
            // Interface mapping - one port type per interface
            Iterator interfaceList = mInterfaceMap.keySet().iterator();
            while (interfaceList.hasNext()) {
                String orgPortTypeName = (String)interfaceList.next();
                WsMutablePortType portType = null;

                String portTypeName = orgPortTypeName;
                // A name that is not a valid XML NCName is passed through NameMangler before it is
                // used as a WSDL local name; valid names are used unchanged.
                try {
                	XsNcName.parseNcName(portTypeName);
                } catch(XmlAtomicValueParseException e) {
                	portTypeName = NameMangler.mangle(portTypeName);
                }
                
                // An existing port type with the same name in the service namespace is reused
                // instead of being created twice.
                portType = (WsMutablePortType)wsdl.getPortType(new ExpandedName(mServiceNamespace, portTypeName));

                if (portType == null) {
                    portType = mWsdlFactory.createPortType(wsdl, portTypeName);
                }
                WsMutableDocumentation portTypeDocumentation = mWsdlFactory.createDocumentation(portType);
                portTypeDocumentation.setStringValue(WSDL_PREFIX + orgPortTypeName);
                
                HashMap versionMap= (HashMap)mInterfaceMap.get(orgPortTypeName);
                Iterator versionItr = versionMap.keySet().iterator();
                while (versionItr.hasNext()) {
                    String versionName = (String)versionItr.next();
                    String orgVersionName = versionName;
                    try {
                    	XsNcName.parseNcName(versionName);
                    } catch (Exception e) {
                    	orgVersionName = versionName;
                        versionName = NameMangler.mangle(versionName);
                    }
                    // The binding name is the port type name plus "_" plus the version key, for
                    // example "Order_1.0_INIT_REQ_BIND".
                    WsMutableBinding mutableSoapBinding = mWsdlFactory.createBinding(wsdl, portTypeName + "_" + versionName);
                    
                    if(orgVersionName != null) {
                    	WsMutableDocumentation bindingDocumentation = mWsdlFactory.createDocumentation(mutableSoapBinding);
                    	bindingDocumentation.setStringValue(WSDL_PREFIX + orgVersionName);	
                    }
                    
                    mutableSoapBinding.setPortType(portType.getExpandedName());
                    // The SOAP binding element declares the JMS transport URI and document style,
                    // so every generated binding is a SOAP-over-JMS binding.
                    WsSoapBinding soapBinding = (WsSoapBinding)mExtensionRegistry.createExtensionElement(soapBindingExpandedName, mutableSoapBinding);
                    soapBinding.setTransport("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS");
                    soapBinding.setStyle(WsSoapStyle.DOCUMENT);

                    {
                    	// JMS Message Format
                        ExpandedName bindEn = WsConstants.QN_JMS_BINDING;
                        ExpandedName cfName = WsConstants.QN_ATTR_JMS_MESSAGE_FORMAT;
                        XiNode extNode = XiFactoryFactory.newInstance().createElement(bindEn);
                        // Adds a JMS binding extension that sets the message format attribute to
                        // "bytes" for all operations of this binding.
                        extNode.setAttributeStringValue(cfName, "bytes");
                        WsMutableExtensionElement msgFormat = mExtensionRegistry.createExtensionElement(cfName, mutableSoapBinding, extNode);
                        mutableSoapBinding.addExtensionElement(msgFormat);
                    }
                    
                    // The lookup uses the unmangled version key, because that is the key stored by
                    // addOperation.
                    HashMap operationMap = (HashMap)versionMap.get(orgVersionName);
                    Iterator operationItr = operationMap.keySet().iterator();
                    // Maps each destination suffix to its message info. Two operations with the
                    // same destination keep only the message info of the last one iterated, so
                    // each destination yields one port per transport.
                    HashMap svcHints = new HashMap();	// <Destination, MessageInfo> used by generateWSDLServicePorts()

                    while (operationItr.hasNext()) {
                        String operationName = (String)operationItr.next();
                        String orgOperationName = operationName;
                        AbstractOperation ao = (AbstractOperation)operationMap.get(operationName);
                        WsdlMutableOperation wsdlOperation = ao.getOperation();
                        
                        svcHints.put(ao.getDestination(), ao.getMessageInfo());
                        
                        try {
                        	XsNcName.parseNcName(operationName);
                        } catch (XmlAtomicValueParseException e) {
                        	orgOperationName = operationName;
                            operationName = NameMangler.mangle(operationName);
                        }
                        
                        // An operation already present on the port type is reused, and its
                        // documentation is added only when the operation is first created.
                        WsMutableOperation mOperation = (WsMutableOperation)portType.getOperation(new ExpandedName(mServiceNamespace,operationName));
                        
                        if (mOperation == null) {
                            mOperation = mWsdlFactory.createOperation(portType, operationName);
                            if(orgOperationName != null) {
                            	 WsMutableDocumentation operationDocumentation = mWsdlFactory.createDocumentation(mOperation);
                                 operationDocumentation.setStringValue(WSDL_PREFIX + orgOperationName);	
                            }
                        }
                        
                        // An operation reference is created in this binding for every operation,
                        // even when the abstract operation already existed on the port type.
                        WsMutableOperationReference mutableOperationReference = mWsdlFactory.createOperationReference(mutableSoapBinding, operationName);                        
                        WsSoapOperation wsSoapOperation = (WsSoapOperation)mExtensionRegistry.createExtensionElement(soapOperationExpandedName, mutableOperationReference);
                        wsSoapOperation.setStyle(WsSoapStyle.DOCUMENT);
                        // The SOAP action is copied from the source operation only when the
                        // exporter was built with createSoapAction.
                        if ( mCreateSoapAction ) {
                        	wsSoapOperation.setSoapAction(wsdlOperation.getSoapAction());
                        }

                        // The request direction is handled before the response direction;
                        // addAction returns early for a direction that has no message.
                        addAction(ACTION_DIR_REQUEST, ao, mOperation, mutableOperationReference, portTypeName, operationName, versionName);
                        addAction(ACTION_DIR_RESPONSE, ao, mOperation, mutableOperationReference, portTypeName, operationName, versionName);
                    }
                    BindingDescriptor descriptor = new BindingDescriptor(mutableSoapBinding, svcHints);
                    mBindingList.add(descriptor);
                }
            }

            //Create the service element
            generateWSDLServicePorts();
            
            // Body schemas are added before finalizeAeSchema runs, so that it can find each
            // payload schema in the WSDL by its namespace.
            if(mEnforcePayload) {
	            Iterator schemas = schemaCache.getAllSchemas();
	            while(schemas.hasNext()) {
	        		SmSchema s = (SmSchema)schemas.next();
	        		String ns = s.getNamespace();
	        		if(ns != null)
	        			wsdl.addInternalSchema(s);
	        	}
            }
            
            // Runs after all actions are added, because addAction has already pointed body parts
            // at header root names that this step creates.
            finalizeAeSchema();

            
            //Get the contents of the in-memory WSDL model into a byte array
            return extractWSDLContent();
        } catch (B2BException e) {
            throw new B2BException(" Error generating WSDL. ",e);
        }
    }

    // Finalize AE
    private void finalizeAeSchema() {
		// Makes two passes over mPayloadComps. The first pass clones the AE root element and its
		// type with the suffix "_" plus the operation name, adds the clones to aeSchema and
		// reparses the schema after each addition. The second pass looks the clones up again in
		// the reparsed schema and sets the text payload field's type to the type of the payload
		// root element. A loop counter ends after the second pass.
		boolean cloner = true;
		boolean moreRounds = true;
		while(moreRounds) {
			Iterator it = mPayloadComps.iterator();
			while(it.hasNext()) {
				CompMeta meta = (CompMeta)it.next();
				SmSchema payloadSchema = wsdl.getSchema(meta.ns);
				MutableElement aeElement = (MutableElement)aeSchema.getComponent(1, meta.aeRoot);
				MutableType aeType = (MutableType)aeElement.getType();

				// For example, opName "Submit" and an AE root element "Header" of type
				// "HeaderType" give the clones "Header_Submit" and "HeaderType_Submit".
				String id = "_" + meta.opName;
				if (cloner) {
					MutableType clonedType = (MutableType)aeType.shallowClone();
					MutableElement clonedElement = (MutableElement)aeElement.shallowClone();
					clonedType.setName(aeType.getName() + id);
					clonedElement.setName(clonedElement.getName() + id);

					// TODO Do the clonedType has to attached Modelgroups etc.?
					((MutableSchema)aeSchema).addSchemaComponent(clonedType);
					((MutableSchema)aeSchema).addSchemaComponent(clonedElement);
					// Writing the schema out and parsing it back yields a schema in which the
					// clones resolve like parsed components; the second pass works on that copy,
					// not on the originals.
					try {
						// Write out the schema and parse it in again to get a fully resolved schema
						aeSchema = toMutableSchema(aeSchema, true);
					} catch (Exception e) {
						throw new IllegalStateException("Error resolving AE schema", e);
					}
				} else {
					// Looks the clones up by name in the reparsed schema and links the element
					// back to its own cloned type, because shallow cloning leaves the element
					// referring to the original type.
					MutableType newAeType = (MutableType)aeSchema.getComponent(0, aeType.getName() + id);
					MutableElement newAeElement = (MutableElement)aeSchema.getComponent(1, aeElement.getName() + id);
					newAeElement.setType(newAeType);
					
					MutableModelGroup group = (MutableModelGroup)newAeType.getContentModel();
					Iterator parts = group.getParticles();
					MutableParticle payloadElem = null;
					while(parts.hasNext()) {
						MutableParticle particle = (MutableParticle)parts.next();
					    // The particle whose term name equals the message info's text payload
					    // field name is the one whose type is replaced.
					    if(particle.getTerm().getName().equals(meta.pi.getTextPayloadFieldName())) {
					    	payloadElem=particle;
					    	break;
					    }
					}
					MutableElement payloadTerm = (MutableElement)payloadElem.getTerm();
					
					SmElement rootElem = (SmElement)payloadSchema.getComponent(1, meta.payRoot);
					// A payload root element or type that is missing from the payload schema
					// leaves that clone's payload field with its original type and moves on to the
					// next entry.
					if(rootElem == null)
						continue;
					SmType rootType = rootElem.getType();
					if(rootType == null)
						continue;
					payloadTerm.setType(rootType);
				}
			}

			// The flag flips once, so the loop runs exactly one cloning pass and one retyping
			// pass.
			if(cloner)
				cloner = false;
			else
				moreRounds = false;
		}
		// Only the rewritten AE schema is added here; payload schemas were added earlier by
		// generateWSDL when payload is enforced.
		wsdl.addInternalSchema(aeSchema);
    }
    
    /**
     * When readBack is true, serializes the schema as UTF-8 XSD and parses it again with
     * "NO_EXTENDED_CHECKS". In either case it copies every component returned by the iterator into
     * a new DefaultSchema with the same namespace and flavor.
     */
    private MutableSchema toMutableSchema(SmSchema smSchema, boolean readBack) throws Exception {
		if(readBack) {
			XSDWriter xsdWriter = new XSDWriter();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        Writer outputWriter = new OutputStreamWriter(bos, "UTF-8");
	        xsdWriter.writeXmlHeader(outputWriter, "UTF-8");
			xsdWriter.write(smSchema, outputWriter, null);
			outputWriter.close();
			bos.close();
			InputSource input = new InputSource(new ByteArrayInputStream(bos.toByteArray()));
			smSchema = SmParseSupport.parseSchema(input, "NO_EXTENDED_CHECKS");
		}
		
		// The components are copied into a fresh DefaultSchema, so the caller receives a mutable
		// schema whatever class the parser returned.
		Iterator it = smSchema.getComponents(-1);
		DefaultSchema newSchema = new DefaultSchema();
		while(it.hasNext()) {
			newSchema.addSchemaComponent((SmComponent)it.next());
		}
		newSchema.setNamespace(smSchema.getNamespace());
		newSchema.setFlavor(smSchema.getFlavor());
		return newSchema;
    }
    
    /**
     * Adds one direction of an abstract operation: it creates the port type operation message, the
     * binding message reference with a literal SOAP body, a named WSDL message with a body part,
     * and optionally parses the body schema. It returns without changes when the action is absent,
     * when the response direction is requested for an operation whose type field is 0, or when the
     * abstract operation's flags exclude that message kind.
     */
    private void addAction(int direction, AbstractOperation abstractOp, WsMutableOperation mOperation, WsMutableOperationReference mutableOperationReference, String portTypeName, String operationName, String versionName) throws B2BException {
        WsdlMutableAction action = null;
        
        WsdlMutableOperation wsdlOperation = abstractOp.getOperation();
        
        if (direction == ACTION_DIR_REQUEST)
            action = wsdlOperation.getRequestAction();
        else {
        	if ( wsdlOperation.mOperationType == 0 ) {
        		return;
        	}

            action = wsdlOperation.getResponseAction();
        }

        // check if there is no request/response.
        if (action == null) {
            return;
        }

        //Get the operation message type
        WsMessageKind requestKind = !wsdlOperation.isSolicitor()  ? WsMessageKind.INPUT:WsMessageKind.OUTPUT;
        WsMessageKind responseKind = !wsdlOperation.isSolicitor()  ? WsMessageKind.OUTPUT:WsMessageKind.INPUT;
        // A non-solicitor operation sends its request as INPUT and its response as OUTPUT, and a
        // solicitor swaps them; for example, a solicitor's request action becomes an OUTPUT
        // message.
        WsMessageKind messageKind = (direction == ACTION_DIR_REQUEST) ? requestKind:responseKind;
        
        // Only add message if actually exists
        if(abstractOp.isOnlyInput() && messageKind == WsMessageKind.OUTPUT) {	// INIT_REQ does not have response message
        	return;
        } else if(abstractOp.isOnlyOutput() && messageKind == WsMessageKind.INPUT) {	// INIT_RSP does not have request message
        	return;
        }
        
        WsOperationMessage[] operationMessage = mOperation.getMessages(messageKind);
        WsMutableOperationMessageReference messageReference = null;
        WsMutableOperationMessage mutableOperationMessage = null;

        // The port type operation gets at most one message per kind, so a port type operation that
        // is already shared keeps its first message.
        if (operationMessage.length == 0) {
            mutableOperationMessage = mWsdlFactory.createOperationMessage(mOperation, action.getName(), (direction == ACTION_DIR_REQUEST) ? requestKind:responseKind);
        }

        // A message reference is created in the binding on every call, because each binding needs
        // its own SOAP body for the operation.
        messageReference = mWsdlFactory.createOperationMessageReference(mutableOperationReference, null, (direction == ACTION_DIR_REQUEST) ? requestKind:responseKind);

        // Create a message for each action
        String actionName = action.getName();
        try {
            XsNcName.parseNcName(actionName);
        } catch (XmlAtomicValueParseException e) {
            actionName = NameMangler.mangle(actionName);
        }

        // For example, port type "Order_1.0_INIT_REQ", operation "submit" and action "Req" give
        // the message name "Order_1.0_INIT_REQ_submit_Req".
        String messageNameLocalname = portTypeName + "_" + operationName + "_" + actionName;
        ExpandedName messageExpName = new ExpandedName(mServiceNamespace, messageNameLocalname);
        // An existing message with this name is reused, and only a newly created message is linked
        // to a newly created operation message.
        WsMutableMessage actionMessage = (WsMutableMessage)wsdl.getMessage(messageExpName);

        //If a message of this name does not exist
        if (actionMessage == null) {
            actionMessage = mWsdlFactory.createMessage(wsdl, messageNameLocalname);
            if (mutableOperationMessage != null) {
                mutableOperationMessage.setMessage(actionMessage.getExpandedName());
            }
        }

        // Create a message part for the body, suffixed with the version name
        String bodyPartName = "body" + "__" + versionName;
        // With the version key "BIND", the part name becomes "body__BIND"; the SOAP body names
        // only this part.
        WsMutableMessagePart bodyMessagePart = mWsdlFactory.createMessagePart(actionMessage, bodyPartName);
        
        WsSoapBody soapBody = (WsSoapBody)mExtensionRegistry.createExtensionElement(soapBodyExpandedName, messageReference);
        soapBody.setParts(new String[] { bodyPartName });
        soapBody.setUse(WsSoapUse.LITERAL);

        SmSchema schema = null;
        IUploadedFile bodySchema = action.getBodySchema();
        if (bodySchema != null) {
        	String url = null;
        	if(bodySchema.isReference()) {
        		url = bodySchema.getUrl();
        	}
        	else
        		url=url="tibcobc://"+bodySchema.getOidAsString();
            schema = parseSchema(url, schemaCache, actionName, portTypeName, versionName, operationName,bodySchema.getUrl());
            soapBody.setNamespace(schema.getNamespace());
        }

        // Use the header root element for the body part; decorated with the operation name when payload is enforced
        if (action.mHeaderSchemaRootName != null && action.mHeaderSchemaRootName.length() > 0) {

            // The header root name is decorated only when payload is enforced and the parsed body
            // schema holds an element named after the body root.
            boolean decorate = false;

        	if(action.mBodySchemaRootName != null && action.mBodySchemaRootName.length() > 0) {
	        	SmElement rootElem = (SmElement)schema.getComponent(1, action.mBodySchemaRootName);
	        	decorate = mEnforcePayload && (rootElem != null);
	        }

        	// For example, header root "Header" and operation info name "Submit" give
        	// "Header_Submit" when decorated, the same "_" plus name form as the clones made in
        	// finalizeAeSchema.
        	String headerRoot = action.mHeaderSchemaRootName + (decorate ? "_" + wsdlOperation.getOperationInfo().getName() : "");
        	ExpandedName headerRootName = new ExpandedName(aeSchema.getNamespace(), headerRoot);
            wsdl.ensureNamespaceDeclaration(null, aeSchema.getNamespaceURI());
            bodyMessagePart.setElement(headerRootName);
        }
        
    }

    /**
     * Creates the single service element with a JNDI context extension, then adds JMS ports for
     * every binding, transport entry and destination hint. Each port gets a connection factory and
     * a target address. It throws a B2BException when no transport was registered.
     */
    private void generateWSDLServicePorts() throws B2BException {   	

    	ExpandedName elementName = new ExpandedName("http://schemas.xmlsoap.org/wsdl/soap/", "address");
        WsExtensionsRegistry wsExtentionsRegistry = wsdl.getRegistry();
        
        if(mTransport == null || mTransport.size() == 0)
        	throw new B2BException(" Missing Transport for WSDL");
        
        // The service is named after the service name with "Service" appended, for example
        // "OrderService".
        WsMutableService wsdlService = mWsdlFactory.createService(wsdl, mServiceName+"Service");

        // JNDI context of the JMS transport
        IJmsTransport transport = (IJmsTransport)mRepo.getSystemStore().getServerInfo().getIntercomponentsInfo().getBmhOutToPrivProc(BCTransportType.JMS);
        // The JNDI properties are read from the JMS transport configured for messages from the BMH
        // to the private process.
        ExpandedName extName = WsConstants.QN_JNDI_CONTEXT;
        XiNode extNode = XiFactoryFactory.newInstance().createElement(extName);
        {	        
        	// Filling out jndiContext
	        XiNode prop = extNode.appendElement(WsConstants.QN_JNDI_PROPERTY);
	        prop.setAttributeStringValue(new ExpandedName(null, "name"), "java.naming.provider.url");
	        prop.setAttributeStringValue(new ExpandedName(null, "type"), "java.lang.String");
	        prop.setStringValue(transport.getJndiContextUrl());
	        
	        prop = extNode.appendElement(WsConstants.QN_JNDI_PROPERTY);
	        prop.setAttributeStringValue(new ExpandedName(null, "name"), "java.naming.factory.initial");
	        prop.setAttributeStringValue(new ExpandedName(null, "type"), "java.lang.String");
	        prop.setStringValue(transport.getJndiContextFactory());
	        
	        prop = extNode.appendElement(WsConstants.QN_JNDI_PROPERTY);
	        prop.setAttributeStringValue(new ExpandedName(null, "name"), "java.naming.security.principal");
	        prop.setAttributeStringValue(new ExpandedName(null, "type"), "java.lang.String");
	        prop.setStringValue(transport.getJndiName());
	        
	        prop = extNode.appendElement(WsConstants.QN_JNDI_PROPERTY);
	        prop.setAttributeStringValue(new ExpandedName(null, "name"), "java.naming.security.principal");
	        prop.setAttributeStringValue(new ExpandedName(null, "type"), "java.lang.String");
	        prop.setStringValue(transport.getJndiName());
        }
        WsMutableExtensionElement extElement = mExtensionRegistry.createExtensionElement(extName, wsdlService, extNode);
        wsdlService.addExtensionElement(extElement);
        
        // Iterate through bindings
        Iterator itr = mBindingList.iterator();
        while(itr.hasNext()) {
        	BindingDescriptor bd = (BindingDescriptor)itr.next();
        	
        	WsMutableBinding mutableSoapBinding = bd.bdg;
        	Map<String,IPrivProcMessageInfo> svcHints = bd.svcHints;	// <Destination,MessageInfo>
        	// The counter is kept per binding and is not reset per transport, so port names stay
        	// unique within a binding even with several transports.
        	int portCount = 0;
        	
            // The transport map is used only as a repeat count: each entry produces one more set
            // of ports for the same destinations, and its URL is not read.
            Iterator transportItr = mTransport.keySet().iterator();
            while (transportItr.hasNext()) {
            	// Destination
            	Iterator srcIt = svcHints.keySet().iterator();
            	while(srcIt.hasNext()) {
            		String dest = (String)srcIt.next();
            		IPrivProcMessageInfo mi = svcHints.get(dest);

	                // The port name is the binding name plus "_JMS", for example
	                // "Order_1.0_INIT_REQ_BIND_JMS". Further ports of the same binding get "_" and a counter appended.
	                String portSuffix = mutableSoapBinding.getLocalName() + "_JMS" + (portCount == 0 ? "" : "_" + portCount);
	                // For example, two destinations and one transport on binding "B" give the
	                // ports "B_JMS" and "B_JMS_1".
	                portCount++;
	                WsMutablePort servicePort;
	
	                servicePort = mWsdlFactory.createPort(wsdlService, portSuffix);
	                servicePort.setBinding(mutableSoapBinding.getExpandedName());
	                
	                // Destination String
	                StringBuffer sharedParams = new StringBuffer();
	                // For a topic with persistent delivery, priority 4 and time-to-live 0, the
	                // pairs read "destinationType=topic&deliveryMode=2&piority=4&timeToLive=0"; a
	                // queue omits deliveryMode.
	                sharedParams.append(IRI_DEST_TYPE+"="+mi.getTransportType().toLowerCase()).append("&");
	                boolean isqueue=IRI_TRANSPORT_QUEUE.equals(mi.getTransportType().toLowerCase());
	                if (!isqueue) {
	                    sharedParams.append(IRI_DELIVERY_MODE+"="+(mi.isPersistent()?2:1)).append("&");
	                }
	                sharedParams.append(IRI_PRORITY+"="+mi.getPriority()).append("&");
	                sharedParams.append(IRI_TIMETOLIVE+"="+mi.getTimeToLive());
	                
	                // The target address joins the server prefix, the server name and the
	                // destination suffix with dots.
	                String location = mPrefix+"."+mDep+"."+dest;
	                String cfname = null;
	                // The transport type, lowercased, picks the connection factory: "queue" uses
	                // the queue factory, and any other value uses the topic factory.
	                if (isqueue) {
	                    cfname = transport.getQueueConnFactory();
	                } else {
	                    cfname = transport.getTopicConnFactory();
	                }
	                
	                // Fill out JMS connection factory and target address of the port
	                extName = WsConstants.QN_JMS_CONNECTION_FACTORY;
	                extNode = XiFactoryFactory.newInstance().createElement(extName);
	                extNode.setStringValue(cfname);
	                extElement = mExtensionRegistry.createExtensionElement(extName, servicePort, extNode);
	                servicePort.addExtensionElement(extElement);
	                
	                extName = WsConstants.QN_JMS_TARGET_ADDRESS;
	                extNode = XiFactoryFactory.newInstance().createElement(extName);
	                extNode.setStringValue(location);
	                // The destination attribute carries the lowercased transport type, so the
	                // receiver knows whether the address names a queue or a topic.
	                extNode.setAttributeStringValue(new ExpandedName(null, "destination"), mi.getTransportType().toLowerCase());
	                extElement = mExtensionRegistry.createExtensionElement(extName, servicePort, extNode);
	                servicePort.addExtensionElement(extElement);
            	}
	            // Advances the transport iterator after all destinations are handled, so the inner
	            // loop runs once for each transport entry.
	            transportItr.next();
	        }
        }
    }

    /**
     * Serializes the formatted WSDL model to a string and returns its bytes. A failure while
     * writing is wrapped in a B2BException.
     */
    private byte[] extractWSDLContent() throws B2BException {
        StringWriter writer = new StringWriter();
        byte[] wsdlContent = null;
        try {
            mWsdlFactory.writeFormatted(wsdl, writer);
        } catch (Exception e) {
            throw new B2BException(e);
        }
        try {
            // Falls back to the platform default encoding only if the "UTF8" encoding name is not
            // supported.
            wsdlContent = writer.toString().getBytes("UTF8");
        } catch (UnsupportedEncodingException unsupportedEx) {
            wsdlContent = writer.toString().getBytes();
        }

        return wsdlContent;
    }

    /**
     * Resolves the schema through the uploaded file catalog, with publicID as the public id and
     * the URL as the system id. It parses the schema with full constraint checks, using the shared
     * cache for both imports and includes. The naming arguments are used only to build the error
     * message.
     */
    private SmSchema parseSchema(String bodySchemaURL, DefaultSchemaCache cache, String actionName, String interfaceName, String versionName, String operationName, String publicID) throws B2BException {
        try {
            EntityResolver entityResolver = new ConfigEntityResolver(mRepo.getCommonStore().getUploadedFileCatalog(), false);
            InputSource input = entityResolver.resolveEntity(publicID,bodySchemaURL);
            SmSchema schema = SmParseSupport.parseSchema(input, entityResolver, null, cache, cache, "FULL_CONSTRAINT_CHECKS");
            // Storing the schema under its namespace lets later parses resolve it from the cache,
            // and lets generateWSDL inline it when payload is enforced.
            cache.putSchema(schema.getNamespace(), schema);
            return schema;
        } catch (IOException ioe) {
            // For example, the message reads "Error retrieving schema for Req action in
            // Order_1.0_INIT_REQ/BIND/submit"; a null operationName drops the last segment.
            throw new B2BException("Error retrieving schema for "+actionName+" action in "+interfaceName+"/"+versionName+(operationName==null?"":("/"+operationName)),ioe);
        } catch (SAXException xmle) {
            throw new B2BException("Error retrieving schema for "+actionName+" action in "+interfaceName+"/"+versionName+(operationName==null?"":("/"+operationName)),xmle);
        } catch (B2BRuntimeException b2bre) {
            throw new B2BException("Error retrieving schema for "+actionName+" action in "+interfaceName+"/"+versionName+(operationName==null?"":("/"+operationName)),b2bre);
        }
    }

    /**
     * Replaces the AE schema used for header root names and for finalizeAeSchema; prefixes
     * declared in the constructor keep the namespace of the earlier schema.
     */
    void setAeSchema(SmSchema schema) {
    	aeSchema = schema;
    }

    /**
     * Records one payload component to be merged into the AE schema when generateWSDL calls
     * finalizeAeSchema. Components registered after generateWSDL has run are not applied.
     */
    void addPayloadComp(String ns, String payRoot, String aeRoot, String opName, IPrivProcMessageInfo pi) {
    	CompMeta cm = new CompMeta();
    	cm.ns = ns;
    	cm.payRoot = payRoot;
    	cm.aeRoot = aeRoot;
    	cm.opName = opName;
    	cm.pi = pi;
    	mPayloadComps.add(cm);
    }
    
    /**
     * Holds what finalizeAeSchema needs for each entry: the payload schema namespace, the payload
     * and AE root element names, the operation name used as the clone suffix, and the message info
     * that names the text payload field.
     */
    private class CompMeta {
    	String ns;
    	String payRoot;
    	String aeRoot;
    	String opName;
    	MutableElement elem;
    	IPrivProcMessageInfo pi;
    }
    
    // Binding with its destination hints, used to create the service ports
    private class BindingDescriptor {
    	WsMutableBinding bdg;
    	Map svcHints;
    	
    	BindingDescriptor(WsMutableBinding bdg, Map svcHints) {
    		this.bdg = bdg;
    		this.svcHints = svcHints;
    	}
    }
    
    // A single request or response message of an operation; records when it has only input or only output
    private class AbstractOperation {
    	/**
    	 * Each instance covers one action of one operation, so a request/response operation yields
    	 * two instances under two interface names.
    	 */
    	private WsdlMutableOperation op;
    	private String intfName;
    	private IPrivProcMessageInfo mi;
    	private boolean onlyInput = false; // i.e. no response
    	private boolean onlyOutput = false; // i.e. no request
    	
    	/**
    	 * The ID decides which WSDL message kinds addAction skips: "INIT_REQ" and "RESP_RSP" set
    	 * onlyInput, "INIT_RSP" and "RESP_REQ" set onlyOutput, and any other ID sets neither.
    	 */
    	AbstractOperation(WsdlMutableOperation op, String intfName, IPrivProcMessageInfo mi, String id) {
    		this.op = op;
    		this.intfName = intfName;
    		this.mi = mi;
    		
    		// Check if operation only has input or output
    		// INIT_REQ does not have response message
    		// INIT_RSP does not have request message
    		// If so, do not add the messages in the WSDL file.
    		this.onlyInput = "INIT_REQ".equals(id) || "RESP_RSP".equals(id);
    		this.onlyOutput = "INIT_RSP".equals(id) || "RESP_REQ".equals(id);
    	}

    	WsdlMutableOperation getOperation() { return op; }
    	String getInterfaceName() { return intfName; }
    	/**
    	 * The destination is the message info's RV subject part suffix; it becomes the last
    	 * segment of the JMS target address and the key of the service hints.
    	 */
    	String getDestination() { return mi.getRVSubjectPartSuffixOnly(); }
    	IPrivProcMessageInfo getMessageInfo() { return mi; }
    	boolean isOnlyInput() { return onlyInput; }
    	boolean isOnlyOutput() { return onlyOutput; }
    }
}
