package com.tibco.plugin.gateway;

import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.build.MutableSupport;
import com.tibco.xml.schema.build.MutableType;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.xdata.UtilitySchema;

/**
 * This class is a Data Bridge for A MessageContext.
 * This class will have functionality to return MessageContext schema and MessageContext data.
 */
public class MsgContextDataBridge implements GatewayPluginConstants {

    /**
     * Appends the output schema
     *
     * @param rootType        root type the output elements are added to
     * @param msgContextType  the message context class, or null to add nothing
     */
    public static void sAppendOutputClass
            (MutableType rootType
            , Class msgContextType
            ) {

        // With a null type nothing is added. Otherwise three optional elements are added: one
        // named after the context class that holds an object reference, plus errorCode and
        // errorMsg.
        if (msgContextType != null) {
            MutableSupport.addOptionalLocalElement(rootType, "" + msgContextType.getName(), UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
            MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
            MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
        }
    }


    /**
     * Appends the MessageContext data
     *
     * @param pc         the process context
     * @param parent     the node that is the root parent of output data
     * @param msgContext the message context object
     */
    public static void sAppendOutputData
            (ProcessContext pc
                    , XiNode parent
                    , Object msgContext
            ) {
        String errorCode = null;
        String errorMsg = null;

        if (msgContext != null) {
            if (msgContext instanceof MessageContext) {
                MessageContext msgctxtObj = (MessageContext) msgContext;
                // The context is checked into the process context. Only the returned token is
                // written, under an element named, as in the schema, by the class the factory
                // declares: IBMessageContext or OBMessageContext.
                String trToken = pc.checkinObject(msgctxtObj);
                Class ctxType = msgctxtObj instanceof IBMessageContext ? IBMessageContext.class : OBMessageContext.class;
                XiChild.appendString(parent, ExpandedName.makeName("" + ctxType.getName()), trToken);
            } else if (msgContext instanceof GtwyRuntimeException) {
                GtwyRuntimeException cause = (GtwyRuntimeException) msgContext;
                errorCode = cause.getErrorCode();
                errorMsg = cause.getMessage();
            } else {
                errorCode = "500";
                errorMsg = "Internal System Error" +
                        ((msgContext instanceof Throwable) ? (", Cause: " + ((Throwable) msgContext).getMessage()) : "");
            }
        } else {
            // A null context is also reported as "500".
            errorCode = "500";
            errorMsg = "Internal System Error";
        }

        // Error elements are written only when set, so a successful context produces no errorCode
        // or errorMsg. A null code or message from the exception is also left out.
        if (errorCode != null) {
            XiChild.appendString(parent, ExpandedName.makeName("errorCode"), errorCode);
        }

        if (errorMsg != null) {
            XiChild.appendString(parent, ExpandedName.makeName("errorMsg"), errorMsg);
        }
    }
}
