package com.tibco.plugin.gateway;

import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.ax.fw.util.BufferPoint;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmParticleTerm;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.build.MutableSupport;
import com.tibco.xml.schema.build.MutableType;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.xdata.UtilitySchema;

import java.lang.reflect.Method;

/**
 * This class helps to map the transport input/output to the
 * service method.
 */
public class TransportDataBridge implements GatewayPluginConstants {
	
	/**
	 * This method appends the class type of service method argument
	 * into TIBCO defined ProcessContext schema. 
	 */
	static public void sAppendInputClass(MutableType rootType, Method serviceOp, MutableSchema schema) {
		Class[] inputParameters = null;
		// inputParameters stays null when serviceOp is null, so the serviceOp check below must
		// come before the length check. A method with no parameters adds nothing to the schema.
		inputParameters = serviceOp != null ? serviceOp.getParameterTypes() : null;
		if (serviceOp != null && (inputParameters.length > 0)) {
			for (int i = 0; i < inputParameters.length; i++) {
				Class inputParameter = inputParameters[i];
				String inputParamClassName = inputParameter.getName();
				// Only parameters declared exactly as Object get the 'anydata' element; subclasses
				// fall through to the native object reference branch.
				if (inputParamClassName.equals(Object.class.getName())) {
					// If Object.class is used, we map it to the
					// special ProcessContext schema element 'anydata'.
					MutableType anytype = MutableSupport.createType(schema, "anydata");
					MutableSupport.addOptionalLocalElement(rootType,
					                                       inputParamClassName,
														   anytype);
					SmParticleTerm anyterm =
						(SmParticleTerm) schema.createComponent(7);
					MutableSupport.addParticleTerm(anytype, anyterm, 1, 1);					                 
				} else if (inputParamClassName.equals(String.class.getName())) {
					// String is the only parameter type added as a required element; the others
					// are optional.
					MutableSupport.addRequiredLocalElement(rootType,
					                                       inputParamClassName,
														   XSDL.STRING);
				} else {
					// We use the special element from
					// UtilitySchema to handle some special cases.
					if (inputParamClassName.equals(BufferPoint.class.getName())) {
						MutableSupport.addOptionalLocalElement(rootType,
						                                       inputParamClassName,
						                                       UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
					} else if (inputParamClassName.equals(new byte[0].getClass().getName())) {
						MutableSupport.addRequiredLocalElement(rootType,
														       "ByteArray",
															   XSDL.BASE64_BINARY);
					} else {
						// Everything else, including primitives such as "int", becomes an opaque
						// Java object element named after the class.
						MutableSupport.addOptionalLocalElement(rootType,
						                                       inputParamClassName,
						                                       UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
					}
				}
			}
		} 
	}
	
	/**
	 * This method appends the class type of service method response
	 * or exception into TIBCO defined ProcessContext schema, so that
	 * it will be passed to private process as opaque Java object.
	 */
	static public void sAppendOutputClass(MutableType rootType, Class trType) {
		// A null type adds nothing, not even the error and wait placeholders.
		if (trType != null) {
			// The element names below must match the names that sAppendOutputData writes.
			MutableSupport.addOptionalLocalElement(rootType,
												   "" + trType.getName(),
												   UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
			// error message placeholders
			MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
			MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
			// Wait for the Process response for the given amount of milliseconds
			MutableSupport.addOptionalLocalElement(rootType, "waitMilliSeconds", XSDL.INT);
			// Publish the message to the cluster instance
			MutableSupport.addOptionalLocalElement(rootType, "clusterName", XSDL.STRING);
		}
	}
	
	/**
	 * This method appends the output data (Java object bound) into the TIBCO
	 * ProcessContext schema, i.e. the transport or an exception. The transport
	 * is checked into the ProcessContext and referenced by its token.
	 */
	static public void sAppendOutputData(ProcessContext pc,
										 XiNode parent,
										 Object output,
										 int wait) {
		String errorCode = null;
		String errorMsg = null;
		if (output != null) {
			if (output instanceof Transport) {
				Transport trObj = (Transport) output;
				// Only the check-in token goes into the XML. The element is named after the
				// transport ID.
				String trToken = pc.checkinObject(trObj);
				XiChild.appendString(parent, ExpandedName.makeName("" + trObj.getID()), trToken);
				// A negative wait omits the element. Zero is still written.
				if (wait >= 0) {
					XiChild.appendInt(parent, ExpandedName.makeName("waitMilliSeconds"), wait);
				}
				if (output instanceof GatewayTransport) {
					// Publish this message to the cluster instance
					String cluster = ((GatewayTransport) output).getClusterName();
					if (cluster != null) {
						// The cluster name is written with a leading dot, e.g. "east" becomes
						// ".east".
						XiChild.appendString(parent, ExpandedName.makeName("clusterName"), "." + cluster);
					}
				}
			} else if (output instanceof GtwyRuntimeException) {
				// This means there is some error in processing the request
				GtwyRuntimeException cause = (GtwyRuntimeException) output;
				// If the exception has no error code, the check below skips both error elements.
				errorCode = cause.getErrorCode();
				errorMsg = cause.getMessage();
			} else {
				// Any other object becomes a 500. Only a Throwable adds its message, e.g.
				// "Internal System Error, Cause: timeout". A null message shows as "Cause: null".
				errorCode = "500";
				errorMsg = "Internal System Error"
						   + ((output instanceof Throwable) ? (", Cause: " + ((Throwable)output).getMessage()) : "");
			}
		} else {
			// Something went seriously wrong
			errorCode = "500";
			errorMsg = "Internal System Error";
		}
		// Only the transport branch leaves errorCode null, so a transport never gets error
		// elements.
		if (errorCode != null) {
			XiChild.appendString(parent, ExpandedName.makeName("errorCode"), errorCode);
			XiChild.appendString(parent, ExpandedName.makeName("errorMsg"), errorMsg);
		}
	}

}
