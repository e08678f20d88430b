/*
 * Calls a static factory method of the transport class returned by
 * CreateTransportUI.sGetTransportClass, chosen by name at design time, and turns its return value
 * into the activity output. setConfigParms stores that name and an e-mail throttle read from a
 * plugin property. getTransportOp finds the method, and getInputClass and getOutputClass build
 * schemas from it through TransportDataBridge. eval fills one argument per parameter according to
 * its declared type, taking values from the event context, input elements, tokens or the tracer.
 * It then invokes the method and passes the result or failure to TransportDataBridge, adding a
 * random delay when the last String argument contains email.
 */
package com.tibco.plugin.gateway;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferPoint;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.pe.plugin.EventContext;
import com.tibco.pe.plugin.PluginProperties;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.plugin.share.java.JavaObjectConverter;
import com.tibco.plugin.share.jms.impl.JMSEventContext;
import com.tibco.xml.conversion.ConversionException;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmFactory;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.build.MutableSupport;
import com.tibco.xml.schema.build.MutableType;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.jms.BytesMessage;

/**
 * The CreateTransport activity is called at run time to create the transport
 * selected in the CreateTransportUI.
 *
 * @see CreateTransportUI the corresponding graphical builder UI.
 *
 */

public class CreateTransportActivity
                extends AbstractGatewayActivity
{

    /**
     * Created eagerly, so setConfigError and getConfigErrors can use it without a null check.
     */
    ArrayList m_configErrorList = new ArrayList();

    /**
     * Holds only the method name; the parameter list in the configured entry is discarded, so
     * getTransportOp matches by name alone.
     */
    private String mTransportName = null;

    /**
     * Upper bound in milliseconds for the random e-mail delay; it is at least 1 once
     * setConfigParms has read a TransportName.
     */
    private int mEmailThrottle;

    /**
     * Set by getInputClass; eval reads the input node only when it is non-null.
     */
    private SmElement mInputClass;

    private SmElement mOutputClass;

    /**
     * Reads the transport operation name and the e-mail throttle interval.
     *
     * @param config the configuration data of the activity.
     */

    public void setConfigParms(XiNode config, RepoAgent repoAgent) throws ActivityException
    {
        super.setConfigParms(config, repoAgent);

        BCTrace trace = getTracer();
        if (trace.isDebug()) {
            trace.debug(GatewayPluginUtil.buildTraceMsg(getClass().getName(),
                    "setConfigParms"));
        }

        XiNode serviceInfoNode = XiChild.getChild(config, ExpandedName
                .makeName("TransportName"));

        if (serviceInfoNode == null) {
            setConfigError(GatewayPluginUtil.createEmptyFieldConfigError(
                    "ae.activities.CreateTransportActivity", "TransportName"));
            return;
        }
        else {
            mTransportName = serviceInfoNode.getStringValue();
            int index = mTransportName.indexOf("(");
            if (index != -1) {
                mTransportName = mTransportName.substring(0, index);
            }

            String s = com.tibco.pe.plugin.PluginProperties.getProperty(
                "tibco.clientVar.gatewayProperties/server/fanOutEmailThrottleIntervalInMilliSecs");
            int nn = 0;
            // A missing or non-numeric property makes parseInt throw, and the value then counts as
            // 0.
            try {
                nn = Integer.parseInt(s);  
            }
            catch (Exception exp) {
                nn = 0;
            }
            // Zero or negative values become 1. For example, a property of 500 stays 500, while an
            // absent property gives 1, which makes every delay 1 ms.
            mEmailThrottle = (nn <= 0) ? 1 : nn;  
            if (trace.isDebug()) {
                trace.debug("CreateTransportActivity: tx= " + mTransportName +
                            "; EmailThrottle = " + mEmailThrottle);
            }
        }

    }

    /**
     * Create the transport defined by the users.
     */
    public XiNode eval(ProcessContext pc, XiNode inputData) throws ActivityException
    {

        BCTrace trace = getTracer(pc);
        Throwable exception = null;
        if (trace.isDebug())
            trace.debug(GatewayPluginUtil.buildTraceMsg(getClass().getName(),
                    "eval", "Start"));
        XiNode activityInputNode = null;
        if (mInputClass != null) {
            activityInputNode = XiChild.getChild(inputData,ELM_CREATETRANSPORT_INPUT_ROOT_EXP_NAME);
        }
        String className = null;
        Method transportOp = getTransportOp();
        // Resolved again on every call rather than cached.
        Class[] inputParameters = transportOp.getParameterTypes();
        Object[] objRef = new Object[inputParameters.length];
        String txType = null;
        XiNode lastString = null;
        for (int i = 0; i < inputParameters.length && exception == null; i++) {
            className = inputParameters[i].getName();
            XiNode node = XiChild.getChild(activityInputNode, ExpandedName
                    .makeName(className));
            // Object and Serializable parameters are resolved from the event
            // context or the input node.
            boolean obj = false;
            boolean ser = false;

            // The assignments inside the condition record which type matched; because of
            // short-circuit evaluation, ser is set only when the type is not Object.
            if (((obj = className.equals(Object.class.getName())) || (ser = className.equals(Serializable.class.getName())))) {
                try {
                    // Only the first event context is examined. An empty list makes get(0) throw;
                    // that exception is caught below and ends argument binding.
                    List ecv = pc.getEventContext();
                    EventContext ec = null;
                    if (ecv != null) {
                        ec = (EventContext) ecv.get(0);
                    }
                    boolean isjms = ec instanceof  JMSEventContext;
                    boolean isbyte = ec == null ? false :
                          (isjms ? (((JMSEventContext) ec).getMessage() instanceof javax.jms.BytesMessage) : false);
                    // Without a JMS context, including when there is no event context at all, the
                    // element text is treated as a token name.
                    if (!isjms) {
                        objRef[i] = pc.getCheckedObject(node.getStringValue());
                    }
                    else if (!isbyte && obj) {
                        // For a JMS message that is not a BytesMessage, an Object parameter starts
                        // as null here, and the fallback below replaces it with the input node.
                        objRef[i] = null;
                    }
                    else if (!isbyte && ser) {
                        objRef[i] = pc.getCheckedObject(node.getStringValue());
                    }
                    else if (isbyte) {
                        // For a BytesMessage, both parameter types start as null and take the
                        // fallback below.
                        objRef[i] = null;
                    }
                    // Fallback: a Serializable parameter gets the element's value decoded as
                    // base64 bytes and stays null if decoding fails; an Object parameter gets the
                    // XiNode itself. A token lookup that returned null also ends up here.
                    if (objRef[i] == null) {
                        if (ser) {
                            try {
                                objRef[i] = node.getAtomicValue().castAsBase64Binary();
                            } catch (Exception exp) {
                            }
                        }
                        else {
                            objRef[i] = node;
                        }
                    }
                } catch (Exception exp) {
                    exception = exp;
                }
                // Skips the type checks below; the remaining branches handle every other parameter
                // type.
                continue;
            }

            // String parameters are read in order from the String input
            // elements; the last one read is kept as the transport type.
            else if (className.equals(String.class.getName())) {
                    // getChildAfter continues from the previous String element. With two String
                    // parameters, the first reads the first String element and the second reads
                    // the next one.
                    XiNode str = XiChild.getChildAfter(activityInputNode, lastString, ExpandedName.makeName(className));
                    String val = str != null ? str.getStringValue() : null;
                    lastString = str;
                    // Overwritten by each String parameter, so the last one decides whether
                    // getOutputData applies the e-mail delay.
                    txType = val;
                    objRef[i] = val;
            }

            // BufferPoint parameters are looked up as tokens, falling back to
            // the input node itself.
            else if (className.equals(BufferPoint.class.getName())) {
                if (node != null)
                {
                    // If the token lookup finds nothing, the element itself is passed instead.
                    objRef[i] = pc.getCheckedObject(node.getStringValue());
                    if (objRef[i] == null) {
                        objRef[i] = node;
                    }
                } else {
                    objRef[i] = null;
                }
            }

            // BCTrace parameters receive the activity tracer.
            else if (className.equals(BCTrace.class.getName())) {
                objRef[i] = trace;
            }

            // byte[] parameters are read from the ByteArray element.
            else if (className.equals(new byte[0].getClass().getName())) {

                // Matches a byte[] parameter, whose class name is [B; the search for the ByteArray
                // element starts after the last String element read.
                XiNode str = XiChild.getChildAfter(activityInputNode, lastString, ExpandedName.makeName("ByteArray"));
                try {
                    // A missing element and a decoding failure both give null.
                    objRef[i] = (str == null) ? null : str.getAtomicValue().castAsBase64Binary();
                } catch (Exception e) {
                    objRef[i] = null;
                }

            }
            else {
                try {
                    // Any other type is converted from its XML element using the repository's
                    // schema namespaces. A ConversionException stops binding and skips the
                    // invocation.
                    objRef[i] = JavaObjectConverter.xiNode2Object(node,
                            inputParameters[i], pc, repoAgent
                                    .getSmNamespaceProvider(), null);

                } catch (ConversionException e) {
                    exception = e;
                }
            }
        }
        // Ends up holding either the binding failure or the method's return value; both go to
        // getOutputData.
        Object output = exception;

        if (exception == null) {
            try {
                // The target is null, so the transport operation must be static.
                output = transportOp.invoke(null, objRef);
            } catch (IllegalAccessException e) {
                trace.error(e);
                output = exception = e;
            } catch (IllegalArgumentException e) {
                trace.error(e);
                output = exception = e;
            } catch (InvocationTargetException e) {
                trace.error(e);
                // Unwraps the operation's own exception, which is then logged and returned as
                // output.
                output = exception = e.getTargetException();
            }
        }
        else {
            output = exception;
        }
        if (exception != null) {
            if (trace.isDebug())
                trace.debug(GatewayPluginUtil.buildTraceMsg(getClass()
                        .getName(), "eval"));
            trace.error(exception);
        }

        return getOutputData(txType, output, pc, trace);
    }

    private void setConfigError(ConfigError cfgErr)
    {
        this.m_configErrorList.add(cfgErr);
    }

    public ConfigError[] getConfigErrors()
    {

        // Copies the list into a typed array of the same size.
        return
            (ConfigError[]) this.m_configErrorList
                    .toArray(new ConfigError[this.m_configErrorList.size()]);
    }

    /**
     * Return the input schema of the activity. In this case, we need to
     * generate the schema dynamically based the inputClass(parameters) of the
     * transport methods.
     */
    public SmElement getInputClass()
    {
        // Rebuilt on every call while a name is set; TransportDataBridge adds the elements derived
        // from the method's parameters.
        if (mTransportName != null) {
            MutableSchema schema = SmFactory.newInstance()
                    .createMutableSchema();
            schema.setNamespace("www.tibco.com/plugin/gateway/CreateTransportInput");
            MutableType rootType = MutableSupport.createType(schema,
                    "MTypeCreateTransportInputRoot");
            Method serviceOp = getTransportOp();
            TransportDataBridge.sAppendInputClass(rootType, serviceOp, schema);
            mInputClass = MutableSupport.createElement(schema,
                    "CreateTransportInputRoot", rootType);
        }
        else {
            mInputClass = null;
        }
        return mInputClass;
    }

    /**
     * Returns the first declared method whose name equals the stored name. The order of
     * getDeclaredMethods is not specified, so overloads are not distinguished reliably.
     */
    private Method getTransportOp()
    {
        Method transportOp = null;
        Method[] transportOps = CreateTransportUI.sGetTransportClass()
                .getDeclaredMethods();
        for (int i = 0; i < transportOps.length; i++) {
            // Uses exact name equality, unlike the prefix match used for service operations.
            if (mTransportName.equals(transportOps[i].getName())) {
                transportOp = transportOps[i];
                break;
            }
        }
        return transportOp;
    }

    /**
     * Return the output schema, built from the return type of the transport
     * operation.
     */
    public SmElement getOutputClass()
    {
        // Built on the first call and reused afterwards.
        if (mOutputClass == null) {
            MutableSchema schema = SmFactory.newInstance()
                    .createMutableSchema();
            schema.setNamespace("www.tibco.com/plugin/gateway/CreateTransportActivityOutput");
            MutableType rootType = MutableSupport.createType(schema,
                    "MTypeCreateTransportOutputRoot");
            Method transportOp = getTransportOp();
            TransportDataBridge.sAppendOutputClass(rootType, transportOp
                    .getReturnType());
            mOutputClass = MutableSupport.createElement(schema,
                    "CreateTransportOutputRoot", rootType);
        }
        return mOutputClass;
    }

    /**
     * Cancellation is not handled; always returns false.
     */
    public boolean cancelled(ProcessContext pc, XiNode inputData) throws ActivityException
    {
        return false;
    }

    /**
     * Add your resource clean-up code
     */
    public void destroy() throws Exception
    {
    }

    private XiNode getOutputData(String txType, Object transportObj, ProcessContext pc, BCTrace tracer)
            throws GatewayPluginException
    {
        XiFactory factory = XiFactoryFactory.newInstance();
        XiNode returnDoc = factory.createDocument();
        XiNode outputNode = returnDoc.appendElement(ExpandedName.makeName(
                "www.tibco.com/plugin/gateway/CreateTransportActivityOutput",
                "CreateTransportOutputRoot"));
        // A value of -1 means no delay, for transports whose type does not contain email.
        int wait = -1;
        // The check ignores case, so any txType containing email in any mix of case triggers the
        // delay.
        if (txType != null &&
            txType.toLowerCase().indexOf("email") >= 0) {
            // Draws a fresh delay on each call, bounded by mEmailThrottle.
            wait = this.getRandomDelayTimeInMilliSecs(mEmailThrottle, tracer);
        }
        TransportDataBridge.sAppendOutputData(pc, outputNode, transportObj, wait);
        return returnDoc;
    }

    private int getRandomDelayTimeInMilliSecs(int maxDelayMilliSecs, BCTrace tracer) {
        int i = 1;
        // A bound of 1 or less returns 1 without drawing.
        if (maxDelayMilliSecs > 1) {
            // A new generator with a distinct default seed is created on each call.
            Random r = new Random();
            // nextInt(max) returns 0 to max-1, and zero is raised to 1, so with a bound of 500 the
            // result is 1 to 499.
            i = r.nextInt(maxDelayMilliSecs); // < 0 - ceiling >
            i = (i == 0) ? 1 : i;
        }
        if (tracer.isDebug()) {
            tracer.debug("CreateTransportActivity: EmailThrottle random throttle = " + i);
        }
        return i;
    }

}
