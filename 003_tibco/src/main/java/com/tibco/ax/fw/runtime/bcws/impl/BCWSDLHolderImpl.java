package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.runtime.inbound.impl.IBWSH;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Operation;
import javax.wsdl.PortType;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;

/**
 *  A reference implementation of {@link IBCWSDLHolder bcws wsdl 
 *  structure holder}. Given a WSDL document, it provides a method 
 *  to map relative WS-A action to concrete WSDL operation. Also, 
 *  it provides an API e.g. {@link #IsActionAvailable(String)} to check 
 *  whether action is defined.
 */

public class BCWSDLHolderImpl implements IBCWSDLHolder {

	// <attributes>
	
	// WSDL definition object model.
	protected Definition mswsdl;

	// Protocol.
	protected String mProtocol;
	
	// Class name associated with each service handler.
	protected String mClassName;

	// Class object for this class.
	protected Class mClass;

	// Target namespace of the WSDL.
	protected String mTNS;

	// Whether to change action or not.
	private boolean bAdjustAction;

	// Action to operation map.
	private ConcurrentHashMap<String, Operation> mAction2OpMap;

	// Bind operation for each action.
	private ConcurrentHashMap<String, BindingOperation> mAction2BOpMap;

	// </attributes>

	// <operations>
	
	/**
	 * Constructor to initialize runtime wsdl Holder
	 * @param wsdl WSDL definition object model. 
	 * @param protocol Protocol information e.g. HTTP, SMTP
	 * @param adjustAction Whether to adjust action or not.
	 */
	public BCWSDLHolderImpl(Definition wsdl, String protocol, boolean adjustAction) {
		mswsdl = wsdl;
		mProtocol = protocol;
		mAction2OpMap = new ConcurrentHashMap<String, Operation>();
		mAction2BOpMap = new ConcurrentHashMap<String, BindingOperation>();
		bAdjustAction = adjustAction;
		// Both maps are filled here, once, from the WSDL given to the constructor.
		fragmentDefinition();					
	}

	/**
	 * Checks whether given action is available in current {@link Definition
	 * WSDL definition container}. Basic algorithm used to check action is: <br>
	 * <written5>
	 * <li>Parse through all binding and get soap action string.</li>
	 * <li> Action count as available if soap action is non null string and
	 * action matches with input parameter.</li>
	 * </written5>
	 * 
	 * @param wsaAction:
	 *            as defined {@link XMLStreamWrapper#getDDDXLAction()
	 *            here}.
	 * @return true is action is available or else false.
	 */
	public boolean IsActionAvailable(String wsaAction) {
		// The guard also keeps null away from ConcurrentHashMap.containsKey, which would throw
		// NullPointerException.
		if (wsaAction == null || wsaAction.length() == 0) {
			return false;
		}
		return actionAvailable(wsaAction);
	}

	/**
	 * Supporting method for {@link #IsActionAvailable(String)}.
	 * 
	 * @param wsaAction
	 *            :as defined {@link XMLStreamWrapper#getDDDXLAction()
	 *            here}
	 * @return true is action is available or else false.
	 */
	private boolean actionAvailable(String wsaAction) {
		boolean keypresent = true;
		// fragmentDefinition puts every key into both maps, so the second lookup only matters if
		// the maps differ.
		if (!(mAction2OpMap.containsKey(wsaAction))) {
			keypresent = mAction2BOpMap.containsKey(wsaAction);
		}
		
		return keypresent;
	}

	/**
	 * Initializes {@link #mClass Class object} with className.
	 * 
	 * @param className Class name of given service handler.
	 * @throws BCWsException Throws exception if className is invalid.
	 */
	public void initializeClass(String className) throws BCWsException {
		initializeClass(className, null);
	}

	/* 
	 * Initializes {@link #mClass Class object} with className using classloader.
	 */
	public void initializeClass(String className, ClassLoader cl)
			throws BCWsException {

		Class handlerClass = null;
		// Recorded before loading, so the error messages in getServiceHandler can name the class.
		mClassName = className;

		//not for dddxl
		Constructor handlerClassConstructor = null;
		
		// A null name leaves mClass as it was.
		if (className != null) {			
			try {
				if(cl == null){
					// With no loader, Class.forName resolves against the loader of this class.
					handlerClass = Class.forName(className);
				}else{
					//Handle anything loaded within a jar. Even though dependencies 
					//are loaded into the correct classloader, the lookup for
					//className may not be directed to that particular classloader.
					handlerClass = cl.loadClass(className);
				}

				//for dddxl
				Class[] ctrParams = new Class[0];
				
				mClass = handlerClass;
			} catch (ClassNotFoundException cnfe) {
				throw new BCWsException("Failed to register class "
						+ className + ". Class does not seem to exist");
			}
		}
	}

	/**
	 * Method to get a {@link IBWSH service handler} via reflection.
	 * 
	 * @return IBWSH
	 * @throws BCWsException on reflection error
	 */
	public IBWSH getServiceHandler() throws BCWsException {
		return getServiceHandler(null);
	}	

	/* 
	 * Method to get a {@link IBWSH service handler} instance from given IWrappedMessage Class via reflection.	
	 */
	public IBWSH getServiceHandler(Class[] ctrParams, Object[] paramVal,
			ClassLoader cl) throws BCWsException {
		Class serviceClass = null;	
		Constructor serviceClassConstructor = null;
		IBWSH handler = null;
		
		//inst class - dddxl
		try {	
			// Requires initializeClass to have set mClass. If mClass is null, the failure is
			// reported as an instantiation error.
			serviceClassConstructor = mClass.getConstructor(ctrParams);
			handler = (IBWSH) serviceClassConstructor.newInstance(paramVal);						
			return handler;
		} catch (NoSuchMethodException nsme) {
			// No public constructor matches ctrParams. With empty ctrParams this means there is no
			// public no-argument constructor.
			throw new BCWsException("Failed to register class " + mClassName
					+ " Default constructor doesn't exist");
		} catch (Exception ex) {							
			// Any other failure lands here with no cause attached, including a constructor that
			// throws or a class that is not an IBWSH.
			throw new BCWsException("Failed to instantiate class "
					+ mClassName);			
		}
	}

	
	/**
	 * Method to get a {@link IBWSH service handler} instance from given IWrappedMessage Class via reflection.
	 * 
	 * @param cl the class loader
	 * @return service handler
	 * @throws BCWsException on reflection error
	 */
	public IBWSH getServiceHandler(ClassLoader cl)
			throws BCWsException {
		IBWSH handler = null;
		
		//inst class - dddxl
		Class[] ctrParams = new Class[0];
		// Empty arrays select the public no-argument constructor.
		Object[] args = new Object[0];
		return getServiceHandler(ctrParams,args,cl);		
	}

	/**
	 * Maps the actions of the {@link #mswsdl Definition object} to their
	 * operations and {@link BindingOperation binding operations}. Done in
	 * following four steps: 1) Get target namespace of the definition
	 * object. 2) Get on the Bindings of this definition object. 3) Get list
	 * of binding operations 4) Get on the extensibility element of each
	 * binding operation to see if it is soap operation; otherwise use the
	 * wsaw:Action attribute of the input, or else a default action.
	 * 
	 */
	private void fragmentDefinition() {
		Binding bnd = null;

		// Any exception ends the scan and is not reported. Entries mapped before it stay, and the
		// rest of the WSDL is left unmapped.
		try {
			mTNS = mswsdl.getTargetNamespace();

			// get bindings
			Set<Map.Entry> entry = mswsdl.getBindings()
					.entrySet();
			Iterator<Map.Entry> iter = entry.iterator();
			boolean soapActionFound = false;

			while (iter.hasNext()) {
				Map.Entry e = iter.next();
				// extract value
				bnd = (Binding) e.getValue();
				soapActionFound = false;
				String inputAction = "";
				String opName = "";
				String inputName = "";

				PortType port = bnd.getPortType();

				// get the target namespace token of WSDL
				String tns = mswsdl.getTargetNamespace();

				// get the binding operations from given binding 'bnd'
				List<BindingOperation> bopList = bnd.getBindingOperations();

				// Get on each binding operation against AWSDL binding
				Iterator<BindingOperation> listIter = bopList.iterator();
				while (listIter.hasNext()) {
					BindingOperation bndOp = listIter.next();
					// each operation is mapped by its own SOAP action, wsaw:Action or default
					soapActionFound = false;
					// get operation name for each binding operation
					opName = bndOp.getOperation().getName();

					// GET the extensibility element of binding operation.
					List<ExtensibilityElement> soap_opList = bndOp
							.getExtensibilityElements();

					// Get the ExtensibilityElement iterator of the list
					Iterator<ExtensibilityElement> soapOpIter = soap_opList
							.iterator();
					while (soapOpIter.hasNext()) {
						ExtensibilityElement ee = soapOpIter.next();
						if (!(ee instanceof SOAPOperation)) {
							continue;
						}
						// Get SoapBindingOperation
						SOAPOperation so_op = (SOAPOperation) ee;
						// get SOAP action uri in this extension element
						String soapAction = so_op.getSoapActionURI();
						// Blank SOAP actions are skipped, so a later element or the fallbacks
						// below can supply the key.
						if (soapAction == null || soapAction.trim().length() <= 0) {
							continue;
						}
						soapActionFound = true;
						inputAction = soapAction;
						if(bAdjustAction){
							// No separator is added after the protocol. Example: protocol HTTP and
							// action urn:x/Op give the key /HTTPurn:x/Op, and lookups must use
							// that same form.
							inputAction = "/" + mProtocol + inputAction;	
						}						
						mAction2OpMap.put(inputAction, bndOp.getOperation());
						mAction2BOpMap.put(inputAction, bndOp);
						// Only the first non-blank SOAP action of an operation is mapped.
						break;
					}

					if (!soapActionFound) {
						Operation op = bndOp.getOperation();
						Input op_in = op.getInput();
						inputAction = op_in.getName();
						Object value = op_in.getExtensionAttribute(
								new QName("http://www.w3.org/2006/05/addressing/wsdl", "Action"));
						if (value != null && value.toString().trim().length() > 0) {
							soapActionFound = true;
							inputAction = value.toString();
						}
						
						if (soapActionFound){
							if(bAdjustAction){
								inputAction = "/" + mProtocol + inputAction;	
							}
							mAction2OpMap.put(inputAction, op);
							mAction2BOpMap.put(inputAction, bndOp);
						}
					}

					// in case soap action was not specfied, then use
					// default actio
					if (!soapActionFound) {
						// The default key is tns/portType local name/operation name/input name.
						// Example: tns urn:t, port type PT, operation Op and input OpReq give
						// urn:t/PT/Op/OpReq.
						StringBuffer sb = new StringBuffer(tns);
						sb.append("/").append(port.getQName().getLocalPart());
						sb.append("/").append(bndOp.getOperation().getName());
						sb.append("/").append(bndOp.getOperation().getInput().getName());

						inputAction = sb.toString();
						sb = null;
						if(bAdjustAction){
							inputAction = "/" + mProtocol + inputAction;	
						}					
						// A later binding with the same key overwrites the earlier entry in both
						// maps.
						mAction2OpMap.put(inputAction, bndOp.getOperation());
						mAction2BOpMap.put(inputAction, bndOp);
					}
				}
			}

		} catch (Exception e) {
			// ignore exception, if unable to parse wsdl.
		}
	}

	
		
	
	/* 
	 * Returns WSDL Definition object.
	 */
	public Definition getWSDLDefinition(ClassLoader cl) throws BCWsException {
		return mswsdl;
	}


	/* 
	 * Returns {@link BindOp}.
	 */
	public BindingOperation getBindOp(String wsaAction) {
		// Returns null for an action with no mapping. A null argument throws NullPointerException
		// from ConcurrentHashMap.
		return mAction2BOpMap.get(wsaAction);
	}
}
// </operations>
