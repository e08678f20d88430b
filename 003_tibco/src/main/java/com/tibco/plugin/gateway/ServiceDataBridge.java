/*
 * Describes and fills the output of activities whose result is an AbstractService, or an error in
 * its place. sAppendOutputClass declares an optional object reference named after the service
 * class. It adds boolean hints for non-DMZ services, confirmation elements for IBBMHService, and
 * optional error fields. sAppendOutputData checks the service into the process context and writes
 * the token and the matching values. The data side names elements by getServiceID() and the schema
 * side by class name, so the two line up when the ID equals the class name.
 */
package com.tibco.plugin.gateway;

import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.Confirmation;
import com.tibco.ax.fw.runtime.impl.DMZService;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.inbound.impl.IBBMHService;
import com.tibco.ax.fw.runtime.inbound.transport.FILETransport;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.build.MutableSupport;
import com.tibco.xml.schema.build.MutableType;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.xdata.UtilitySchema;

public class ServiceDataBridge implements GatewayPluginConstants
{
	/**
	 * Hint element names shared by the schema declaration and the data writer.
	 */
	public static final String HINT_CHKPT = "checkpoint";
	public static final String HINT_ISFILE = "isfile";
	public static final String HINT_ISSTREAM = "streaming";

	/**
	 * A null serviceType adds nothing. The error fields are declared for every non-null type
	 * because sAppendOutputData can write them in place of service data.
	 */
	public static void sAppendOutputClass(MutableType rootTypeDef, Class serviceType)
	{
		if (serviceType != null)
		{
			MutableSupport.addOptionalLocalElement(rootTypeDef,
					"" + serviceType.getName(),
					UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
			
            // DMZ messages get no checkpoint, isfile or streaming hints.
            if (!serviceType.getName().equals(DMZService.class.getName()))
            {
    			MutableSupport.addRequiredLocalElement(rootTypeDef,HINT_CHKPT,XSDL.BOOLEAN);
    			MutableSupport.addRequiredLocalElement(rootTypeDef,HINT_ISFILE,XSDL.BOOLEAN);
    			MutableSupport.addRequiredLocalElement(rootTypeDef,HINT_ISSTREAM,XSDL.BOOLEAN);
            }
			
            if (serviceType.getName().equals(IBBMHService.class.getName()))
            {
                MutableSupport.addOptionalLocalElement(rootTypeDef,
                        "" + Confirmation.class.getName(),
                        UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
                MutableSupport.addOptionalLocalElement(rootTypeDef,
                        "confirmation-closure", XSDL.STRING);
            }

			MutableSupport.addOptionalLocalElement(rootTypeDef, "errorCode", XSDL.STRING);
			MutableSupport.addOptionalLocalElement(rootTypeDef, "errorMsg", XSDL.STRING);
		}
	}

	/**
	 * This has three outcomes: service data with no error fields, an error code and message from a
	 * failure object, or a generic 500 when the root or the data is null.
	 */
	public static void sAppendOutputData(ProcessContext ctx, XiNode rootNode, Object outputData)
	{
		String errorCode = null;
		String errorMsg = null;

		if (rootNode != null && outputData != null)
		{
			if (outputData instanceof AbstractService)
			{
				AbstractService service = (AbstractService) outputData;
				// The token stands for the service, and later activities fetch the instance with
				// it.
				String serviceToken = ctx.checkinObject(service);
				XiChild.appendString(rootNode, ExpandedName.makeName(""
						+ service.getServiceID()), serviceToken);

				if (!service.getServiceID().equals(DMZService.class.getName()))
				{
				XiChild.appendBoolean(rootNode, ExpandedName.makeName(HINT_CHKPT), service
						.persistAtStart());

				// isfile is true only when the service's runtime transport is a FILETransport.
				Transport tr = service.getMessageContext().getRuntimeTransport();
				XiChild.appendBoolean(rootNode, ExpandedName.makeName(HINT_ISFILE),
						(tr instanceof FILETransport));
				XiChild.appendBoolean(rootNode, ExpandedName.makeName(HINT_ISSTREAM), 
						service.isStreamingContent());
				}
				
				if (service.getServiceID().equals(IBBMHService.class.getName()))
				{
					// The confirmation gets its own token, written under the Confirmation class
					// name declared by sAppendOutputClass.
					Confirmation confirmation = ((IBBMHService) service).getBMHConfirmation();
				    String objectToken = ctx.checkinObject(confirmation);
				    // also register the confirmation with the gateway bootstrap
					GatewayBootstrap.checkinObject(confirmation, objectToken);
                    XiChild.appendString(rootNode, ExpandedName.makeName("" + 
                    		Confirmation.class.getName()), objectToken);
                    String waitClosure = null;

                    waitClosure = confirmation.getWaitClosure();
                    // The closure is written only when present, which is why the schema marks it
                    // optional.
                    if (waitClosure != null)
                    {
                        XiChild.appendString(rootNode, ExpandedName
                            .makeName("confirmation-closure"), waitClosure);
                    }
                 }
			}
			else
			{
				if (outputData instanceof GtwyRuntimeException)
				{
					GtwyRuntimeException cause = (GtwyRuntimeException) outputData;
					// A missing error code falls back to "500"; the message is taken as-is.
					errorCode = (cause.getErrorCode() != null ?
							cause.getErrorCode() : "500");
					errorMsg = cause.getMessage();
				}
				else
				{
					// For example, an IllegalStateException with the message "x" yields "Internal
					// System Error, Cause: x", while a non-Throwable yields "Internal System
					// Error" alone.
					errorCode = "500";
					errorMsg = "Internal System Error"
							+ 	(outputData instanceof Throwable ?
									", Cause: " + ((Throwable) outputData).getMessage() : "");
				}
			}
		}
		else
		{
			errorCode = "500";
			errorMsg = "Internal System Error";
		}

		// The service branch leaves both values null, so successful output carries no error
		// elements.
		if (errorCode != null)
		{
			XiChild.appendString(rootNode, ExpandedName.makeName("errorCode"), errorCode);
		}

		if (errorMsg != null)
		{
			XiChild.appendString(rootNode, ExpandedName.makeName("errorMsg"), errorMsg);
		}
	}
}
