/*
 * Keeps one process-wide registry that maps a target namespace and protocol pair to a WSDL holder.
 * From it, the class answers lookups of SOAP actions, binding operations, service handlers,
 * definitions and validation schemas. Callers get the instance through getInstance, register WSDLs
 * through the registerWSDLMapping overloads, and then query by action, namespace and protocol;
 * each query builds a BCTNSProtocol key and reads mProtocol2WSDLHolder. Schema queries first
 * resolve a binding operation, by registered action or by matching envelope header and body QNames
 * against each binding's input. They then compile the matching XML Schema and cache it per
 * namespace in mTNSValSchema. A separate map records which services consume streams, per protocol
 * and direction.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.ibm.wsdl.DefinitionImpl;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.inbound.impl.IBWSH;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPElement;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xerces.jaxp.DocumentBuilderImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BCWSRegistryFactory {
	private static final String DEFAULT_PROTOCOL = "BC";
    /**
     * Created lazily by init; msbInit records that creation succeeded, so later calls return at
     * once.
     */
    private static BCWSRegistryFactory msSingleton;
    private static boolean msbInit;
    /**
     * Written by the registration methods and read by every lookup method through a BCTNSProtocol
     * key.
     */
    protected ConcurrentHashMap<BCTNSProtocol, IBCWSDLHolder> mProtocol2WSDLHolder = null;
    protected WSDLFactory msFactory = null;
    /**
     * Compiled validation schemas per target namespace, filled by findSchemaFromWsdl and
     * deepSearchSchema; both also read and write it inside blocks synchronized on this map.
     */
    protected ConcurrentHashMap<String, SchemaMap> mTNSValSchema = null;
	/**
	 * Per protocol, the services registered as stream consumers; a protocol's list is created on
	 * its first registration.
	 */
	protected ConcurrentHashMap<String, List<StreamConsumingService>> mStreamConsumer = null;
	
    /**
     * Compiles javax.xml.validation schemas from WSDL-embedded schema elements; built once in the
     * constructor together with the bundle's resource resolver.
     */
    protected SchemaFactory schemaFactory = null;

    static {
        // Sets the SAAJ lookup property, so later MessageFactory.newInstance calls in the process
        // resolve to the Axis implementation unless the property is changed again.
        System.setProperty("javax.xml.soap.MessageFactory", "org.apache.axis.soap.MessageFactoryImpl");
        msSingleton = null;
        msbInit = false;
    }

	/**
	 * Direction of a stream-consuming service: the request side or the response side.
	 */
	public enum ServiceType {
		REQUEST,
		RESPONSE
	}
	
	/**
	 * Pairs a service key with its direction; isServiceStreamConsumed matches it by string
	 * equality on the key and equality on the type.
	 */
	class StreamConsumingService {
		private String mService;
		private ServiceType mType;
		
		public StreamConsumingService(String s, ServiceType t) {
			mService = s;
			mType = t;
		}

		public String getStreamService() {
			return mService;
		}
		
		public ServiceType getType() {
			return mType;
		}
	}
    
    /**
     * Holds a WSDL-embedded schema together with its compiled validation form, so callers can both
     * validate and walk the schema's imports, as deepSearchSchema does.
     */
    class SchemaMap {
    	private javax.wsdl.extensions.schema.Schema mWsdlSchema;
    	private Schema mValSchema;
    	
    	public SchemaMap(javax.wsdl.extensions.schema.Schema wsdlschema, Schema valschema) {
    		mWsdlSchema = wsdlschema;
    		mValSchema = valschema;
    	}
    	
    	public javax.wsdl.extensions.schema.Schema getWsdlSchema() {
    		return mWsdlSchema;
    	}
    	
    	public Schema getValidationSchema() {
    		return mValSchema;
    	}
    }
    /**
     * Builds the empty maps and the WSDL and XML Schema factories; a WSDLException from
     * WSDLFactory.newInstance propagates to init.
     */
    private BCWSRegistryFactory() throws WSDLException
    {
        mProtocol2WSDLHolder = new ConcurrentHashMap<BCWSRegistryFactory.BCTNSProtocol, IBCWSDLHolder>();
        msFactory = WSDLFactory.newInstance();
        mTNSValSchema = new ConcurrentHashMap<String, SchemaMap>();
        mStreamConsumer = new ConcurrentHashMap<String, List<StreamConsumingService>>();
        schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        // Resources referenced by schemas compiled later, such as imports and includes, are first
        // offered to this resolver.
        schemaFactory.setResourceResolver(new BCWSMessageResourceResolver());
    }
    /**
     * Synchronized, so concurrent first calls create only one instance. If construction fails, the
     * trace is printed, the exception is rethrown and the flag stays false, so the next call tries
     * again.
     */
    private static synchronized void init() throws WSDLException
    {
        if(msbInit)
            return;
        if(null == msSingleton)
            try
            {
                msSingleton = new BCWSRegistryFactory();
            }
            catch(WSDLException e)
            {
            	e.printStackTrace();
                throw e;
            }
        msbInit = true;
    }
    /**
     * Every call enters the synchronized init, which returns at once after the first success.
     */
    public static BCWSRegistryFactory getInstance() throws WSDLException
    {
        init();
        return msSingleton;
    }
    /**
     * Registers a WSDL read from an already open source under the given protocol; see register for
     * how it is keyed.
     */
    public void registerWSDLMapping(InputSource sourceWsdl, String protocolName, String className) throws BCWsException
    {
        register(sourceWsdl,protocolName,className);
    }
    /**
     * Registers under the definition's own target namespace, with no action adjustment.
     */
    public void registerWSDLMapping(String parentXsdLocation, String WsdlLocation, String wsdlURI, String protocolName, String className) throws BCWsException
    {
    	registerWSDLMapping(parentXsdLocation, WsdlLocation, wsdlURI, protocolName, className, null);
    }
    public void registerWSDLMapping(String parentXsdLocation, String WsdlLocation, String wsdlURI, String protocolName, String className, String targetNS ) throws BCWsException
    {
    	registerWSDLMapping(parentXsdLocation, WsdlLocation, wsdlURI, protocolName, className, targetNS, false);
    }
    /**
     * Reads the WSDL through a BCWSDLLocatorImpl built from the parent XSD location, the WSDL URI,
     * the location and this class's loader. It then creates holders whose handler class is
     * className. WSDL read errors are wrapped in BCWsException; any other throwable is rethrown
     * unchanged.
     */
    public void registerWSDLMapping(String parentXsdLocation, String WsdlLocation, String wsdlURI, String protocolName, String className, String targetNS, boolean adjustAction) throws BCWsException
    {
        try{           
        	 
       	 BCWSDLLocatorImpl wsdlimpl=new BCWSDLLocatorImpl(parentXsdLocation,wsdlURI,WsdlLocation, BCWSRegistryFactory.class.getClassLoader());
            WSDLReader rdr = msFactory.newWSDLReader();
            Definition def = rdr.readWSDL(wsdlimpl);
            // Example: with targetNS null and a WSDL whose targetNamespace is N, holders are keyed
            // by (N, protocol).
            if (targetNS == null || targetNS.length() <= 0)
            	targetNS = def.getTargetNamespace();
            // A named protocol always gets a new holder, replacing any registered for that
            // protocol and namespace. A blank or null name registers the WSDL for every protocol the runtime
            // knows.
            if (protocolName != null && protocolName.trim().length() > 0) 
            {
	            
	            IBCWSDLHolder holder = BCWSDLHolderFactory.getInstance().createBCWSDLHolder(def, protocolName,adjustAction);
	            // The handler class is set up before the holder is put into the map, so lookups
	            // see either the previous holder or the fully initialized new one.
	            holder.initializeClass(className, null);
	            BCTNSProtocol bctns = new BCTNSProtocol(targetNS, protocolName);
	            mProtocol2WSDLHolder.put(bctns, holder);
            }
            else
            {
            	// Example: with registered protocols A and B, where A already has a holder for
            	// this namespace whose handler loads, only B gets a new holder. An existing holder
            	// whose handler comes back null is replaced.
            	String[] regProtocols = RuntimeExtension.getRegisteredProtocols();
                for(int i=0;i<regProtocols.length;++i){
                	BCTNSProtocol bctnsprot = new BCTNSProtocol(targetNS,regProtocols[i]);
                	IBCWSDLHolder holder = mProtocol2WSDLHolder.get(bctnsprot);
                	IBWSH handler = null;
                	// The assignment inside the condition runs only when a holder exists, because
                	// of the short-circuit; a null handler from it triggers the replacement.
                	if (holder == null || (handler = holder.getServiceHandler(BCWSRegistryFactory.class.getClassLoader())) == null ) {
	                	holder = BCWSDLHolderFactory.getInstance().createBCWSDLHolder(def,regProtocols[i],adjustAction);
	                	holder.initializeClass(className, null);
	                	BCTNSProtocol bctns = new BCTNSProtocol(targetNS,regProtocols[i]);
	                    mProtocol2WSDLHolder.put(bctns, holder);
                	}
                 }
            } 
        }
        catch(WSDLException wse)
        {
            throw new BCWsException ("WSDL Parsing failed", wse);
        }
        catch(Throwable e )
        {
        	throw e;
        }
    }
    /**
     * Uses the bundled resource directory as the parent location for schema references.
     */
    public void registerWSDLMapping(String WsdlLocation, String wsdlURI, String protocolName, String className) throws BCWsException
    {
    	registerWSDLMapping("com/tibco/ax/fw/runtime/bcws/resource", WsdlLocation, wsdlURI, protocolName, className);
    }
     public void unregisterWSDLMapping() throws BCWsException
    {
    }
    /**
     * Any exception thrown during the lookup, for example by the holder, is caught and reported as
     * false.
     */
    public boolean isActionDefined(String wsaAction, String targetNS, String protocolName) throws BCWsException
    {
    	boolean isRegistered = false;
    	try{
    	BCTNSProtocol bctnsprot = new BCTNSProtocol(targetNS,protocolName);
    	IBCWSDLHolder holder = mProtocol2WSDLHolder.get(bctnsprot);
    	if (holder != null) {
    		isRegistered = holder.IsActionAvailable(wsaAction);
    	}
    	}
    	catch(Exception e)
    	{}
    	return isRegistered;
    }
    /**
     * Returns null when no holder is registered for the key or when the lookup throws.
     */
    public BindingOperation getBindingOp(String wsaAction, String targetNS, String protocolName) throws BCWsException
    {
    	BindingOperation bop = null;
    	try{
    		BCTNSProtocol bctnsprot = new BCTNSProtocol(targetNS,protocolName);
    		IBCWSDLHolder holder = mProtocol2WSDLHolder.get(bctnsprot);
    		if (holder != null) {
    			bop = holder.getBindOp(wsaAction);
    		}
    	}
    	catch(Exception e)
    	{}
    	return bop;
    }
    /**
     * Passes a null class loader, leaving its handling to the holder.
     */
    public IBWSH getServiceHandler(String wsaAction, String targetNS, String protocolName ) throws BCWsException
    {
    	return getServiceHandler(wsaAction, targetNS, protocolName, (ClassLoader)null);
    }
    /**
     * Builds the handler through the holder with the given constructor parameter types and values.
     * wsaAction is not part of the key, so every action of one namespace and protocol reaches the
     * same holder. Returns null on a missing holder or an exception.
     */
    public IBWSH getServiceHandler(String wsaAction, String targetNS, String protocolName, Class[] ctrParams, Object[] paramVals,ClassLoader cl ) throws BCWsException
    {
    	IBWSH handler = null;
    	try{
    	BCTNSProtocol bctnsprot = new BCTNSProtocol(targetNS,protocolName);
    	IBCWSDLHolder holder = mProtocol2WSDLHolder.get(bctnsprot);
    	if (holder != null) {
    		handler = holder.getServiceHandler(ctrParams, paramVals, cl);
    	}
    	}
    	catch(Exception e)
    	{
    	}
    	return handler;
    }
    /**
     * Asks the holder for a handler loaded through classLoader; returns null on a missing holder
     * or an exception.
     */
    public IBWSH getServiceHandler(String wsaAction, String targetNS, String protocolName, ClassLoader classLoader ) throws BCWsException
    {
    	IBWSH handler = null;
    	try{
    	BCTNSProtocol bctnsprot = new BCTNSProtocol(targetNS,protocolName);
    	IBCWSDLHolder holder = mProtocol2WSDLHolder.get(bctnsprot);
    	if (holder != null) {
    		handler = holder.getServiceHandler(classLoader);
    	}
    	}
    	catch(Exception e)
    	{
    	}
    	return handler;
    }
    /**
     * A non-empty protocol stores service as given under that protocol. Otherwise the entry is
     * added to every runtime-registered protocol with the key /protocol/service. Example:
     * protocols X and Y with service Orders give /X/Orders under X and /Y/Orders under Y, so
     * isServiceStreamConsumed must then be asked with that prefixed form.
     */
    public void registerStreamConsumer(String protocol, String service, ServiceType t)  {
    	if (protocol != null && protocol.length() > 0) {
			List<StreamConsumingService> list = mStreamConsumer.get(protocol);
			if (list == null) {
				list = new ArrayList<StreamConsumingService>();
				mStreamConsumer.put(protocol, list);
			}
			list.add(new StreamConsumingService(service, t));
		} else {
			String[] regProtocols = RuntimeExtension.getRegisteredProtocols();
			for (int i=0; i < regProtocols.length; ++i) {
				String s = "/" + regProtocols[i] + "/" + service;
				List<StreamConsumingService> list = mStreamConsumer.get(regProtocols[i]);
				if (list == null) {
					list = new ArrayList<StreamConsumingService>();
					mStreamConsumer.put(regProtocols[i], list);
				}
				list.add(new StreamConsumingService(s, t));
			}
		}
    }
	
	/**
	 * Scans the protocol's list in order and returns false when nothing was registered for the
	 * protocol. The service string must match the stored key exactly, including any prefix that
	 * registerStreamConsumer added.
	 */
	public boolean isServiceStreamConsumed(String protocol, String service, ServiceType t) {
		boolean isStream = false;
		List<StreamConsumingService> list = mStreamConsumer.get(protocol);
		if (list == null)
			return false;
		StreamConsumingService serviceObj = null;
		for (int j=0; j < list.size(); ++j) {
			serviceObj = list.get(j);
			if (serviceObj != null && (serviceObj.getStreamService().equals(service)) && serviceObj.getType().equals(t)) {
				isStream = true;
				break;
			}
		}
		return isStream;
	}
    /**
     * Collects the definition of every registered holder, whatever its key. A null definition from
     * a holder becomes a null element.
     */
    public Definition[] getWSDLDefinition(String protocolName, ClassLoader cl) {
    	Set<BCTNSProtocol> e = mProtocol2WSDLHolder.keySet();
    	Definition wsdl = null;
    	List<Definition> wsdls = new ArrayList<Definition>();
    	for (Iterator<BCTNSProtocol> ite = e.iterator(); ite.hasNext();) {
    		BCTNSProtocol bcTNSProtocol = ite.next();
    		IBCWSDLHolder holder = mProtocol2WSDLHolder.get(bcTNSProtocol);
    		if (holder != null) {
    			wsdl = holder.getWSDLDefinition(cl);
    			wsdls.add(wsdl);
    		}
    	}
    	// The result array is typed DefinitionImpl, so every collected definition must be that
    	// class for toArray to succeed.
    	DefinitionImpl[] ret = new DefinitionImpl[wsdls.size()];
    	return (Definition[])wsdls.toArray(ret);
    }
    
    /**
     * Returns null when no holder matches or when the holder throws.
     */
    public Definition getWSDLDefinition(String targetNS, String protocolName, ClassLoader cl) throws BCWsException
    {
    	Definition wsdl = null;
    	try{
    	BCTNSProtocol bctnsprot = new BCTNSProtocol(targetNS,protocolName);
    	IBCWSDLHolder holder = mProtocol2WSDLHolder.get(bctnsprot);
    	if (holder != null) {
    		wsdl = holder.getWSDLDefinition(cl);
    	}
    	}
    	catch(Exception e)
    	{}
    	return wsdl;
    }
    /**
     * Reads the WSDL with a null context URI and keys the holder by the definition's own target
     * namespace. Returns true whenever it returns normally; a parse failure is thrown as
     * BCWsException instead of returning false.
     */
    private boolean register(InputSource sourceWsdl, String protocolName, String className )
    {
    	boolean register= true;
    	try
        {
            WSDLReader rdr = msFactory.newWSDLReader();
            Definition def = rdr.readWSDL(null, sourceWsdl);
            String targetNS = def.getTargetNamespace();
            IBCWSDLHolder holder = BCWSDLHolderFactory.getInstance().createBCWSDLHolder(def, protocolName,false);
            holder.initializeClass(className, null);
            BCTNSProtocol bctns = new BCTNSProtocol(targetNS, protocolName);
            mProtocol2WSDLHolder.put(bctns, holder);
        }
        catch(WSDLException wse)
        {
          register=false;  
          throw new BCWsException ("WSDL Parsing failed", wse);
        }
        catch(Throwable e )
        {
        	throw e;
        }
        return register;
    }
      
    /**
     * Returns the SchemaMaps used to validate a request: header schemas when lookUpHeader is true,
     * otherwise the body schema for bodyNS. m maps Header and Body to the QNames found in the
     * envelope and is consulted only when soapAction does not resolve to an operation.
     */
    public List getSchemaList(Map<String, List<QName>> m, String soapAction, String bodyNS, String protocolName, boolean lookUpHeader) throws BCWsException
    {
    	List opList = new ArrayList();
    	BindingOperation bop = null;
    	try{
    		// The definition is looked up with bodyNS as the namespace key, so the WSDL must be
    		// registered under the body's namespace.
    		Definition wsdl = getWSDLDefinition(bodyNS, protocolName, null);
    		if (isActionDefined(soapAction,bodyNS,protocolName)) {
    				bop = getBindingOp(soapAction,bodyNS,protocolName);
    		}
    		// fall back to matching the envelope's QNames against the bindings
    		if(null==bop){
    			bop = findMatchingBindingOp(wsdl, m);
    		}
    		// When neither the action nor the QNames give an operation, this empty exception is
    		// printed and rethrown by the catch below.
    		if (bop == null)
    			throw new BCWsException("","",null,"",null);
    		Types wstype = wsdl.getTypes();
    		List schemaList = wstype.getExtensibilityElements();
    		SchemaMap sch = null;
    		BindingInput bin = bop.getBindingInput();
    		// For each soap:header on the input binding, the namespace comes from the element of
    		// the input-message part that the header names, and that namespace's schema is added.
    		if (lookUpHeader) {
    		List headerList = bin.getExtensibilityElements();
    		SOAPHeader extElem;
    		for(int i=0;i<headerList.size(); i++) {
    			ExtensibilityElement el = (ExtensibilityElement)headerList.get(i);
    			if (el instanceof SOAPHeader) { 
    		    extElem = (SOAPHeader) headerList.get(i);
    			QName m1 = extElem.getMessage();
	        	// The header contributes only its part name; the part is looked up by that name in
	        	// the operation's input message.
	        	String nsElem = bop.getOperation().getInput().getMessage().getPart(extElem.getPart()).getElementName().getNamespaceURI();
	            sch = findSchemaFromWsdl(wsdl, nsElem);
	    		if (sch !=  null)
	    			opList.add(sch);
    			}
    		}
    		} else {	    		
	    		// One entry is added per body part whose element is in bodyNS, so the same cached
	    		// SchemaMap can appear several times. Parts in other namespaces add nothing.
	    		List headerList = bin.getExtensibilityElements();
	    		SOAPBody extElem;
	    		Operation op = bop.getOperation(); 
	    		for(int i=0;i<headerList.size(); i++) {
	    			ExtensibilityElement el = (ExtensibilityElement)headerList.get(i);
	    			if (el instanceof SOAPBody) {
	    				extElem = (SOAPBody) headerList.get(i);
	    		        List partList = extElem.getParts();
	    		        for(int j=0;j<partList.size(); j++) {	        		    
	    		        	String bopPart = (String)partList.get(j);
	    		        	Message inputMsg = op.getInput().getMessage();
	    		        	Part msgPart = inputMsg.getPart(bopPart);
	    		        	// Each checked part must be declared by element, since its element
	    		        	// name is dereferenced here.
	    		        	if (msgPart != null && msgPart.getElementName().getNamespaceURI().equals(bodyNS)) {
	    		    			sch = findSchemaFromWsdl(wsdl, bodyNS);
	    		    	    		if (sch !=  null)
	    		    	    			opList.add(sch);
	    		        	}
	    		        	}
	    			}
	    		}
    		}
    	}
    	catch (BCWsException e) {
    		e.printStackTrace();
    		throw e;
    	}
    	return opList;
    }    
    /**
     * With no envelope QNames the fallback match cannot find an operation, so this overload works
     * only for registered actions.
     */
    public List getSchemaList(String soapAction, String bodyNS, String protocolName, boolean lookUpHeader) throws BCWsException {
    	return getSchemaList(null, soapAction, bodyNS, protocolName, lookUpHeader);
    }
    /**
     * Resolves the operation the same way as getSchemaList, but reads the soap:body of the binding
     * output and the operation's output message, keeping parts whose element namespace is
     * targetNS.
     */
    public List getResponseSchemaList(Map<String, List<QName>> m, String soapAction, String targetNS,String protocolName) throws BCWsException
    {
    	List opList = new ArrayList();
    	BindingOperation bop = null;
    	try{
    		Definition wsdl = getWSDLDefinition(targetNS, protocolName, null);
    		if (isActionDefined(soapAction,targetNS,protocolName)) {
    				bop = getBindingOp(soapAction,targetNS,protocolName);
    		}
    		
    		// fall back to matching the envelope's QNames against the bindings
    		if(null==bop){
    			bop = findMatchingBindingOp(wsdl, m);
    		}
    		if (bop == null)
    			throw new BCWsException("","",null,"",null);
    		Types wstype = wsdl.getTypes();
    		List schemaList = wstype.getExtensibilityElements();
    		SchemaMap sch = null;
    		BindingOutput bin = bop.getBindingOutput();
    		List headerList = bin.getExtensibilityElements();
    		SOAPBody extElem;
    		Operation op = bop.getOperation();
    		for(int i=0;i<headerList.size(); i++) {
    			ExtensibilityElement el = (ExtensibilityElement)headerList.get(i);
	    			
	    			if (el instanceof SOAPBody) {
	    				extElem = (SOAPBody) headerList.get(i);
	    		        List partList = extElem.getParts();
	    		        for(int j=0;j<partList.size(); j++) {	        		    
	    		        	String bopPart = (String)partList.get(j);
	    		        	Message responseMsg = op.getOutput().getMessage();
	    		        	Part msgPart = responseMsg.getPart(bopPart);
	    		        	if (msgPart != null && msgPart.getElementName().getNamespaceURI().equals(targetNS)) {
	    		    			sch = findSchemaFromWsdl(wsdl, targetNS);
	    		    	    		if (sch !=  null)
	    		    	    			opList.add(sch);
	    		        	}
	    		        }
	    				
	    		}
    		}
    	}
    	catch (BCWsException e) {
    		e.printStackTrace();
    		throw e;
    	}
    	return opList;
    }
    /**
     * Walks every binding and its operations in map and list order and returns the first operation
     * that fetchBindOp accepts. The outer loop stops once one is found. Any exception, including
     * one from a null map, ends the search with null.
     */
    private BindingOperation findMatchingBindingOp(Definition wsdl,Map<String, List<QName>> m) {
    	BindingOperation bop = null;
    	try {
    		boolean bMatchFound = false;
    		Iterator bindingOpIter = wsdl.getBindings().entrySet().iterator();
    		while(bop == null && bindingOpIter.hasNext()) {
    			Map.Entry e = (Map.Entry)bindingOpIter.next();
    			Binding b = (Binding) e.getValue();
    			List bopList = b.getBindingOperations();
    			Iterator bopListIter = bopList.iterator();
    			while(bopListIter.hasNext()) {
    				BindingOperation tmpbop = (BindingOperation)bopListIter.next();
    				bop = fetchBindOp(tmpbop, m);
    				if (bop != null) {
    					break;
    				}
    		}
    	}
    	}
    	catch(Exception e) {
    	}
    	return bop;
    }
    @SuppressWarnings("unchecked")
	private BindingOperation fetchBindOp(BindingOperation checkBop, Map envList) {
    	BindingOperation bop = null;
    	try {
			// A null binding input throws here, and the catch turns that into no match.
			BindingInput bin = checkBop.getBindingInput();
    		List<ExtensibilityElement> extenList = bin.getExtensibilityElements();
    		boolean bHdrOK = false;boolean bBodyOK = false;
    		
    		Iterator<Map.Entry<String, List<QName>>> envQNameIter = envList.entrySet().iterator();
    		int nHdr = 0;
    		int nBody = 0;
    		int nHdrSize = 0;
    		int nBodySize = 0;
    		while(envQNameIter.hasNext()) {
    			Map.Entry<String, List<QName>> eQName = envQNameIter.next();
    			List<QName> qNameList = eQName.getValue();
    			String name = eQName.getKey();
    			for(int j=0; j<qNameList.size(); j++) {
    				QName valueQName = qNameList.get(j);
    			ListIterator<ExtensibilityElement> extenListIter = extenList.listIterator();
    				while(extenListIter.hasNext()) {
    					ExtensibilityElement o = extenListIter.next();
    					// A header passes when its input part's element has the header message's
    					// namespace and the QName's local name; a part missing from the message
    					// also counts as a pass. A failing header resets the count and stops
    					// scanning this QName's elements.
    					if (o instanceof SOAPHeader && "Header".equals(name)) {
    						SOAPHeader hdr = (SOAPHeader)o;
    			    		String namespace = hdr.getMessage().getNamespaceURI();
    			    		String part = hdr.getPart();
    			    		nHdrSize = qNameList.size();
    			    		Message inputMsg = checkBop.getOperation().getInput().getMessage();
    			        	Part msgPart = inputMsg.getPart(part);
    			        	if (msgPart != null && (!msgPart.getElementName().getNamespaceURI().equals(namespace) ||
    			        			!msgPart.getElementName().getLocalPart().equals(valueQName.getLocalPart()))) {
    			        		nHdr = 0;
    			        		bHdrOK = false;
    			        		break;
    			        	} else {
    			        		// nHdr counts passes across QNames and elements; nHdrSize is the
    			        		// number of header QNames.
    			        		nHdr++;
    			        		bHdrOK = true;
    			        		continue;
    			        	}
    					}
    					else if( o instanceof SOAPBody && "Body".equals(name)) {
    						SOAPBody bdy = (SOAPBody)o;	  
    						// Body comparisons use the envelope QName's namespace, not a namespace
    						// taken from the WSDL message.
    						String namespace = qNameList.get(j).getNamespaceURI();
    						List partList = bdy.getParts();
    						nBodySize = qNameList.size();
    						
		    		        // The first passing part ends the loop; a failing part resets nBody
		    		        // and moves on to the next part. Example: with parts p1 and p2 where
		    		        // only p2 matches, p1 sets nBody to 0, then p2 raises it by one and
		    		        // ends the loop.
		    		        for(int k=0;k<partList.size(); k++) {	        		    
		    		        	String bopPart = (String)partList.get(k);
		    		        	Message inputMsg = checkBop.getOperation().getInput().getMessage();
		    		        	Part msgPart = inputMsg.getPart(bopPart);
		    		        	if (msgPart != null && (!msgPart.getElementName().getNamespaceURI().equals(namespace) ||
    			        			!msgPart.getElementName().getLocalPart().equals(valueQName.getLocalPart()))) {
		    		        		bBodyOK = false;
		    		        		nBody = 0;
		    		        	} else {
		    		        		nBody++;
		    		        		bBodyOK = true;
		    		        		break;
		    		        	}
		    		        }
    					}
    					else if (o instanceof SOAPFault) {
    						SOAPFault fault = (SOAPFault)o;
    					}
					}
    				}
    				
    				// Once both flags are set, the operation is accepted unless the current
    				// entry's pass count differs from its QName count; that mismatch ends this
    				// entry's QName loop, and later entries are still checked. Example: Body with
    				// one QName and nBody 1 accepts; with two QNames the first pass gives 1 of 2
    				// and stops.
    				if(bBodyOK && bHdrOK) {
    					if (("Body".equals(name) && nBodySize != nBody) || ("Header".equals(name) && nHdrSize != nHdr))
    						break;
    					else
    						bop = checkBop;
    				}
    				if(bop != null)
    					break;
    			}
    	}
    	catch(Exception e) {
    	}
    	return bop;
    }
    /**
     * Looks up the definition under bodyNS and returns the output messages of the operation whose
     * input matches the envelope QNames; soapAction plays no part in the match.
     */
    public List getResponseMessageList(Map<String, List<QName>> m, String soapAction, String bodyNS, String protocolName) throws BCWsException
    {
    	List opList = new ArrayList();
    	BindingOperation bop = null;
    	try{
    		Definition wsdl = getWSDLDefinition(bodyNS, protocolName, null);
    		opList = fetchResponseMessage(wsdl, m);
    	}
    	catch (BCWsException e) {
    		e.printStackTrace();
    		throw e;
    	}
    	return opList;
    }    

    /**
     * Scans every binding. The break leaves only the current binding's operation loop, so a match
     * in a later binding replaces the list. Exceptions end the scan and return what was collected
     * so far.
     */
    private List fetchResponseMessage(Definition wsdl, Map<String, List<QName>> m) {
    	Message msg = null;
    	List msgList = new ArrayList();
    	try {
    		boolean bMatchFound = false;
    		Iterator bindingOpIter = wsdl.getBindings().entrySet().iterator();
    		while(bindingOpIter.hasNext()) {
    			Map.Entry e = (Map.Entry)bindingOpIter.next();
    			Binding b = (Binding) e.getValue();
    			List bopList = b.getBindingOperations();
    			Iterator bopListIter = bopList.iterator();
    			while(bopListIter.hasNext()) {
    				BindingOperation tmpbop = (BindingOperation)bopListIter.next();
    				BindingOperation bop = fetchBindOp(tmpbop, m);
    				if (bop != null) {
    					msgList = fetchResponseBindOp(bop);
    					break;
    				}
    		}
    	}
    	}
    	catch(Exception e) {
    	}
    	return msgList;
    }
    @SuppressWarnings("unchecked")
	private List fetchResponseBindOp(BindingOperation checkBop) {
    	List msgList = new ArrayList();
    	try {
			BindingOutput bout = checkBop.getBindingOutput();
    		List<ExtensibilityElement> extenList = bout.getExtensibilityElements();
	    		ListIterator<ExtensibilityElement> extenListIter = extenList.listIterator();
	    		while(extenListIter.hasNext()) {
	    			ExtensibilityElement o = extenListIter.next();
					if( o instanceof SOAPBody) {
						SOAPBody bdy = (SOAPBody)o;
						List partList = bdy.getParts();
			    		    	for(int k=0;k<partList.size(); k++) {
			    		    		String bopPart = (String)partList.get(k);
			    		    		Message inputMsg = checkBop.getOperation().getOutput().getMessage();
			    		    		Part msgPart = inputMsg.getPart(bopPart);
			    		    		if (msgPart != null) {
			    		    			msgList.add(inputMsg);
			    		    		}
			    		    	}
					}
			} 
    	}
    	catch(Exception e) {
    	}
    	return msgList;
    }

    
    /**
     * Returns the cached SchemaMap for targetNS, or searches the definition and caches the
     * compiled result. Both branches below run the same search: inline schemas of the types
     * section first, and imported definitions only when the types section is empty.
     */
    private SchemaMap findSchemaFromWsdl(Definition wsdl, String targetNS) {
    	Schema outschema = null;
    	SchemaMap schMap = null;
		    synchronized(mTNSValSchema) {
		    	if (mTNSValSchema.containsKey(targetNS)) {
		    		schMap = mTNSValSchema.get(targetNS);
		    		return schMap;
		    	}
		    }
    		
	    	javax.wsdl.extensions.schema.Schema ret = null;
	    	//loop till we find the schema definition for the incoming message.
	    	if (wsdl.getTargetNamespace().equals(targetNS)) {
	    		Types type = wsdl.getTypes();
	    		if (type != null && type.getExtensibilityElements().size() > 0) {
		    		List schemaList = type.getExtensibilityElements();
		    		boolean bFound = false;
		    		// A schema whose targetNamespace equals targetNS wins and stops the loop. A
		    		// schema that imports targetNS supplies the referenced schema of its first
		    		// import, but the loop goes on, so a later direct match or a later importing
		    		// schema replaces it.
		    		for(int j=0;j<schemaList.size(); j++) {
		    			javax.wsdl.extensions.schema.Schema sch = (javax.wsdl.extensions.schema.Schema) schemaList.get(j);
		    			String nameSpace = sch.getElement().getAttribute("targetNamespace");
		    	    	if (StringUtils.equals(nameSpace, targetNS)) {
		    	    		ret = sch;
		    	    		break;
		    	    	}
		    	    	else {
		 			   Map imp = sch.getImports(); 
		 			   List impList = (List) imp.get(targetNS);   
			    		   if(impList != null && impList.size() > 0) {
			    			   SchemaImport schImport = (SchemaImport) impList.get(0);
			    				if(schImport != null) {
					    			ret = schImport.getReferencedSchema();   
					    		} 
			    		   }  
		    			}
		    		}
	    		
		    }
	    		else {
	    			// With no inline schemas, the first import registered for targetNS is used
	    			// only when it is a Schema instance.
	    			List schemaList = wsdl.getImports(targetNS);
	    			if (schemaList != null && schemaList.size() > 0 && schemaList.get(0) instanceof javax.wsdl.extensions.schema.Schema)
	    				ret = (javax.wsdl.extensions.schema.Schema)schemaList.get(0);
	    		}
	    	} else {
	    		Types type = wsdl.getTypes();
	    		if (type != null && type.getExtensibilityElements().size() > 0) {
		    		List schemaList = type.getExtensibilityElements();
		    		boolean bFound = false;
		    		for(int j=0;j<schemaList.size(); j++) {
		    			javax.wsdl.extensions.schema.Schema sch = (javax.wsdl.extensions.schema.Schema) schemaList.get(j);
		    			String nameSpace = sch.getElement().getAttribute("targetNamespace");
	    	    		if (StringUtils.equals(nameSpace, targetNS)) {
		    	    		ret = sch;
		    	    		break;
		    	    	}
		    	    	else {
		 			   Map imp = sch.getImports(); 
		 			   List impList = (List) imp.get(targetNS);   
			    		   if(impList != null && impList.size() > 0) {
			    			   SchemaImport schImport = (SchemaImport) impList.get(0);
			    				if(schImport != null) {
					    			ret = schImport.getReferencedSchema();   
					    		} 
			    		   }  
		    			}	    	    	
		    		}
		    	}
	    		else {
	    			List schemaList = wsdl.getImports(targetNS);
	    			if (schemaList != null && schemaList.size() > 0 && schemaList.get(0) instanceof javax.wsdl.extensions.schema.Schema)
	    				ret = (javax.wsdl.extensions.schema.Schema)schemaList.get(0);
	    		}
	    	}
	    	// Compiles the chosen schema element. On failure the trace is printed, nothing is
	    	// cached and null is returned, so a later call searches again.
	    	try {
	    	if (ret != null) {
 	    	   // The schema's DOM element is compiled directly, so anything it references goes
 	    	   // through the factory's resolver.
 	    	   Source src = new DOMSource(ret.getElement());
 	    	   outschema = schemaFactory.newSchema(src); 
 	    	    synchronized (mTNSValSchema) {
 	    	    	schMap = new SchemaMap(ret, outschema);
 	    	    	mTNSValSchema.put(targetNS, schMap);
 	    	    }
	    	}
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    	}
	return schMap;
    }
  
    
    /**
     * Resolves a namespace reachable from an already found SchemaMap by checking the cache first,
     * then the map itself, then the map's direct imports of targetNS.
     */
    public SchemaMap deepSearchSchema(SchemaMap map, String targetNS) {
    	javax.wsdl.extensions.schema.Schema schema = null;
    	schema = map.getWsdlSchema();
    	SchemaMap schMap = null;
		    synchronized(mTNSValSchema) {
		    	if (mTNSValSchema.containsKey(targetNS)) {
		    		schMap = mTNSValSchema.get(targetNS);
		    		return schMap;
		    	}
		    }
    	// A schema whose targetNamespace is already targetNS is returned without caching.
    	if (targetNS.equals(schema.getElement().getAttribute("targetNamespace"))) {
    		return map;
    	}
    	javax.wsdl.extensions.schema.Schema sch = null;
  		   Map imp = schema.getImports(); 
		   List impList = (List) imp.get(targetNS); 
		   if(impList != null && impList.size() > 0) {
			   // Every import listed for targetNS is visited, so the last non-null one with a
			   // matching namespace wins.
			   for (int j = 0; j < impList.size(); ++j) {
				 SchemaImport schImport = (SchemaImport) impList.get(j);
				 if(schImport != null && schImport.getNamespaceURI().equals(targetNS)) {
		    			sch = schImport.getReferencedSchema();   
		    		} 
			   }
		   }  
    	Schema outschema = null;
    	// If no import matched, null is returned and nothing is cached.
    	if (sch != null) {
			try {
 	 	    	   Source src = new DOMSource(sch.getElement());
 	 	    	   outschema = schemaFactory.newSchema(src);
 	 	    	    synchronized (mTNSValSchema) {
 	 	    	    	schMap = new SchemaMap(sch, outschema);
 	 	    	    	mTNSValSchema.put(targetNS, schMap);
 	 	    	    }
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return schMap;
    } 
    
    // the hash code is based on the protocol only; equality on the protocol and, where both
    // keys name one, the target namespace (a lookup without a namespace finds the protocol's holder)
    private class BCTNSProtocol implements Comparator{
        String mTNS;
        String mProtocol;
        private BCTNSProtocol(String tns, String protocol)
        {
            mTNS = tns;
            mProtocol = protocol;
        }
        public String getTNS(){return mTNS;}
        public String getProtocol() {return mProtocol;}
        /**
         * A key with a protocol hashes by the protocol alone, which fits equals ignoring a null
         * namespace. A key with only a namespace hashes by that namespace, and a key with neither
         * returns the first value of a Random seeded with 1, the same on each call.
         */
        public int hashCode()
        {
        	if (mTNS == null && mProtocol == null) {
        		Random rnd = new Random(1);
        		return rnd.nextInt();
        	}
        	if (mProtocol == null)
        		return mTNS.hashCode();
        	if (mTNS == null)
        		return mProtocol.hashCode();
            return mProtocol.hashCode();
        }
		/**
		 * Returns only 0 or -1, so it expresses equality but no ordering; equals delegates to it.
		 */
		public int compare(Object a, Object b) {
			if (a instanceof BCTNSProtocol && b instanceof BCTNSProtocol)
			{
				BCTNSProtocol aB = (BCTNSProtocol)a;
				BCTNSProtocol bB = (BCTNSProtocol)b;
				// A key without a protocol is unequal to every key, itself included.
				if (aB.getProtocol() != null && bB.getProtocol() != null) {
					if(aB.getProtocol().equals(bB.getProtocol()) && (aB.getTNS() == null
							|| bB.getTNS() == null || aB.getTNS().equals(bB.getTNS())))
						return 0;
					else
						return -1;
				}
				else
					return -1;
			}
			else
				return -1;
		}
		public boolean equals(Object a) 
		{
			if (!(a instanceof BCTNSProtocol))
				return false;
			BCTNSProtocol aB = (BCTNSProtocol)a;
			BCTNSProtocol bB = this;
			if (compare(aB, bB) == 0) {
				return true;
			}
			else
				return false;
			
		}
    }
    /**
     * Parses a namespace-aware DOM with external general entities, external parameter entities and
     * external DTD loading turned off. Parse or read errors are printed and give null; only
     * configuration errors are thrown.
     */
    private Document loadDocument(
    		InputSource inputsource, String s)throws ParserConfigurationException{
    	Document doc = null;
    	try{	    
    	
	    	DocumentBuilderFactoryImpl factory = new DocumentBuilderFactoryImpl();
	    	factory.setNamespaceAware(true);	
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	DocumentBuilderImpl documentBuilder = (DocumentBuilderImpl)factory.newDocumentBuilder();
	
	   	 	doc = documentBuilder.parse(inputsource);
	   	 }catch(SAXException e)
	   	 {
	   		 e.printStackTrace();
	   	 }
	   	 catch(IOException e1)
	   	 {
	   		 e1.printStackTrace();
	   	 }
	    return doc;
    }
    /**
     * Command-line check that registers a bundled WSDL under a test protocol and confirms that an
     * action and a handler resolve. It then compiles the schema imported by the first inline
     * schema and validates the first SOAP header element of the MIME message in the file named by
     * args[0].
     */
    public static void main(String[] args) {
    	java.io.FileInputStream fis = null;
    	try {
    		String wsdlloc="com/tibco/ax/fw/runtime/sfws/resource";
    		String wsdl="com/tibco/ax/fw/runtime/sfws/resource/SFWService.wsdl";
    		String protocol = "EZComm";
    		BCWSRegistryFactory fact = BCWSRegistryFactory.getInstance();
    		fact.registerWSDLMapping(wsdlloc, wsdl, protocol, "com.tibco.ax.fw.runtime.sfws.inbound.impl.IBSFWSHandler");
    		if(!fact.isActionDefined("/SFRetrieveMessagePayload","http://www.tibco.com/2008/AX/BC/StoreForwardService",protocol)) {
    			throw new BCWsException("Action /SFRetrieveMessagePayload not defined");
    		}
    		IBWSH handler = null;
    		if ((handler = fact.getServiceHandler
    				("/SFRetrieveMessagePayload","http://www.tibco.com/2008/AX/BC/StoreForwardService",protocol)) == null) {
    			throw new BCWsException("Handler not registered properly");
    		}
    		javax.xml.validation.SchemaFactory factory = javax.xml.validation.SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
    		Definition mswsdl = fact.getWSDLDefinition("http://www.tibco.com/2008/AX/BC/StoreForwardService",protocol,null);
    		Types t = mswsdl.getTypes();
    		List list = t.getExtensibilityElements(); 
    		javax.wsdl.extensions.schema.Schema sch = null;
    		if (list.size() > 0)
				sch = 
					(javax.wsdl.extensions.schema.Schema) list.get(0);
    		Map imp = sch.getImports();
    		List impList = (List) imp
    		.get("http://www.tibco.com/2008/AX/BC/AbstractWebService");
    		 if(impList != null && impList.size() > 0) {
    			SchemaImport schImport = (SchemaImport) impList
    			.get(0);
    			if(schImport != null) {
    			sch = schImport
    			.getReferencedSchema();
    			} 
    			}
    		Node nod = sch.getElement();
    		Source src = new DOMSource(nod);
    		Schema schema = factory.newSchema(src);
    		fis = new java.io.FileInputStream (args[0]);
    		// The MIME message's headers are copied into SAAJ MimeHeaders so the SOAP parser
    		// receives them.
    		javax.mail.internet.MimeMessage mm = new javax.mail.internet.MimeMessage(javax.mail.Session.getDefaultInstance(new java.util.Properties()),fis);
    		java.util.Enumeration em = mm.getAllHeaders();
    		javax.xml.soap.MimeHeaders mh = new javax.xml.soap.MimeHeaders();
    		while(em.hasMoreElements()) {
    		javax.mail.Header hdr = (javax.mail.Header) em.nextElement();
    		mh.setHeader(hdr.getName(), hdr.getValue());
    		}
    		com.tibco.ax.fw.soap.SOAP s = com.tibco.ax.fw.soap.SOAPFactory.parseSOAP(mh, fis);
    		java.util.Iterator chIter = s.getHeaderElements();
    		SOAPElement me = (SOAPElement)chIter.next();
    		com.tibco.ax.fw.soap.SOAPValidator.validate(schema, me);
    		System.out.println(args[0] + " is valid.");
    		BindingOperation bop = fact.getBindingOp("/SFRetrieveMessagePayload","http://www.tibco.com/2008/AX/BC/StoreForwardService",protocol);
    		assert(bop != null);
    		BindingInput bin = bop.getBindingInput();
    		System.out.println("BindingInput " +bin.getName());
    		list = bin.getExtensibilityElements();
    		Operation op = bop.getOperation();
    		System.out.println("Operation "+ op.getName());
    		list = op.getExtensibilityElements();
    		Input ip = op.getInput();
    		Map messMap = ip.getMessage().getParts();
    		int ii = list.size();
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	finally {
    		// The input stream is closed whether the check succeeded or failed; errors on close
    		// are ignored.
    		if (fis != null) {
    			try {
    				fis.close();
    			} catch (IOException e) {
    			}
    		}
    	}
    }
}
