package com.tibco.plugin.gateway;

import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.util.ErrorReport;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.IJobController;
import com.tibco.ax.fw.util.ThreadPool;
import com.tibco.ax.fw.util.ThreadPoolUser;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.plugin.share.java.JavaObjectConverter;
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
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.xdata.UtilitySchema;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class serves as the Activity execution class for the Poller Service palette
 * 
 * 
 */
public class PollerServiceActivity extends AbstractGatewayActivity {

    // Default Constructor
    public PollerServiceActivity() {
    }

    // Error list -
    ArrayList m_configErrorList = null;

    private String mPollerOpName = null;// Op which is being invoked from the

    // poller object.

    private Vector mPollerOpParameters;

    private SmElement mInputClass;

    private SmElement mOutputClass;

    // Read the configuration of the activity and the selected poller operation.

    @Override
    public void setConfigParms(XiNode configParms, RepoAgent repoAgent) throws ActivityException {

        super.setConfigParms(configParms, repoAgent);

        // Get the tracer
        BCTrace tr = getTracer();
        if (tr.isDebug()) {
            tr.debug(GatewayPluginUtil.buildTraceMsg(this.getClass().getName(), "setConfigParms"));
        }
        /*
         * With a MappingLayerJavaImpl, the input XiNode may be a document. So use the
         * XiChild method rather than a direct XSL node access.
         */
        XiNode pollerInfoNode = XiChild.getChild(configParms, ExpandedName.makeName("operation"));

        if (pollerInfoNode == null) {
            setConfigError(GatewayPluginUtil.createEmptyFieldConfigError("ae.activities.CreateServiceActivity",
                    "operation"));
            // Leaves mPollerOpName null, so getInputClass and getOutputClass build no schema.
            return;
        }

        mPollerOpName = pollerInfoNode.getStringValue();
        int index = mPollerOpName.indexOf("(");

        if (index != -1) {
            // The operation string has the form name(type,type), and its last character is the
            // closing parenthesis. For "poll(java.lang.String,long)" this yields parameters
            // "java.lang.String,long" and name "poll". For "poll()" it yields an empty list.
            String parameters = mPollerOpName.substring(index + 1, mPollerOpName.length() - 1);
            // The parameter list is assigned only when the configured string contains "(".
            mPollerOpParameters = new Vector(2);

            if (parameters.length() > 0) {
                // Tokens are not trimmed. Each must equal the Class.getName() of its parameter
                // type exactly, such as "long" or "java.lang.String", to match in
                // getPollerOperation.
                StringTokenizer st = new StringTokenizer(parameters, ",");
                while (st.hasMoreTokens()) {
                    mPollerOpParameters.add(st.nextToken());
                }
            }
            // Cut the name only after the parameters are read, since both come from the same
            // string.
            mPollerOpName = mPollerOpName.substring(0, index);
        }
    }

    public XiNode eval(ProcessContext pc, XiNode inputData) throws ActivityException {

        BCTrace tr = getTracer(pc);

        // Return object.
        XiNode outputNode = null;

        // Complete input node, to get the activity input data from.
        XiNode activityInputNode = null;

        // Get the activity input node.
        if (mInputClass != null) {
            // mInputClass is set only by getInputClass. Until that has run, the operation gets a
            // null input node.
            activityInputNode = XiChild.getChild(inputData, ELM_POLLERSERVICE_INPUT_ROOT_EXP_NAME);
        }

        //getting the poller object instance is implementation specific. A binding token or a static call
        // could be used. Encapsulate this in the getPollerObject method
        Poller pollerObj = null;

        try {
            pollerObj = getPollerObject(pc, activityInputNode);
        } catch (Exception e) {
            // failed to get the poller object
            tr.error(GatewayPluginUtil.buildTraceMsg(this.getClass().getName(), "eval"));
            tr.error(e);
            throw new ActivityException("Error invoking Poller operation", null, e);
        }

        // Poller op may be placed on a thread pool.
        ThreadPool pollerThreadpool = null;

        if (pollerObj != null) {

            // Get the thread pool from the Poller object.
            pollerThreadpool = pollerObj.getThreadPool();

            if (tr.isDebug()) {
                tr.debug("invoking poller operation for poller object: " + pollerObj.getClass().getName());
            }

            // Run the poller operation on the threadpool if we have one.
            if (pollerThreadpool != null) {

                // On the pool path eval returns null, and the result reaches the process later
                // through setReady and postEval.
                pollerThreadpool.schedule(new PollerThread(pollerObj, pc, activityInputNode));
            }

            // Invoke poller operation on this thread.
            else {
                try {
                    outputNode = invokeOp(pc, activityInputNode, pollerObj);
                } catch (Exception e) {
                    // the poller operation failed
                    tr.error(GatewayPluginUtil.buildTraceMsg(this.getClass().getName(), "eval"));
                    tr.error(e);
                    throw new ActivityException("Error invoking Poller operation", null, e);
                }
            }
        } else {
            throw new ActivityException("Error invoking Poller operation, poller object is null");
        }
        return outputNode;

    }

    private Poller getPollerObject(ProcessContext pc, XiNode activityInputNode) throws ActivityException {

        String tokenName = null;
        Method pollerMethod = getPollerOperation();
        Class pollerClass = PollerServiceUI.sGetPollerClass();
        // Non-static operations need the poller instance, checked in under a token.
        if (!Modifier.isStatic(pollerMethod.getModifiers())) {
            // The poller instance token is read from the element named after the poller class, the
            // same element getInputClass adds for non-static operations.
            tokenName = XiChild.getString(activityInputNode, ExpandedName.makeName("" + pollerClass.getName()));
        }

        return (Poller) pc.getCheckedObject(tokenName);

    }

    private XiNode invokeOp(ProcessContext pc, XiNode activityInputNode, Poller pollerObj) throws Exception {

        BCTrace tr = getTracer(pc);

        // Input parameter object for the poller operation.
        Object[] objRef = null;

        // Return object.
        Object returnData = null;

        // Get operation method from input service.
        Method pollerMethod = getPollerOperation();

        // Collect the input parameters of the operations
        Class[] inputParameters = null;

        // Factory used to create the output xml node.
        XiFactory factory = null;

        // Token name - for objects coming in from ProcessContext.
        String tokenName = null;

        // Class name string.
        String className = null;

        inputParameters = pollerMethod.getParameterTypes();

        objRef = new Object[inputParameters.length];
        for (int i = 0; i < inputParameters.length; i++) {
            className = inputParameters[i].getName();
            // Each input element is named after its parameter's class name, so parameters of the
            // same type read the same element.
            XiNode node = XiChild.getChild(activityInputNode, ExpandedName.makeName(className));

            // Object and ErrorReport parameters are checked-in objects fetched by their token name.
            if (className.equals(Object.class.getName()) || className.equals(ErrorReport.class.getName())) {
                try {
                    ExpandedName expandedName = ExpandedName.makeName("" + className);
                    tokenName = XiChild.getString(activityInputNode, expandedName);
                    objRef[i] = pc.getCheckedObject(tokenName);
                } catch (Exception ex) {
                    // some operations do not have an object input field - that's okay.
                    objRef[i] = node;
                    tr.error("***** PollerServiceActivity EVAL ERROR FETCHING CHECKED OBJECT");
                    tr.error(ex);
                }
            } else if (className.equals(String.class.getName())) {
                String val = XiChild.getString(activityInputNode, ExpandedName.makeName(className));
                // An empty string is replaced by the process name. A missing value stays null.
                if (val != null && "".equals(val)) {
                    val = pc.getName();
                }
                objRef[i] = val;
            } else if (className.equals(Long.class.getName())) {
                long val = XiChild.getLong(activityInputNode, ExpandedName.makeName(className));
                // -1 means not supplied and is replaced by the process id.
                if (val == -1) {
                    val = pc.getId();
                }
                objRef[i] = new Long(val);
            } else if (className.equals(BCTrace.class.getName())) {
                // A BCTrace parameter always gets this job's tracer, never an input value.
                objRef[i] = tr;
            } else {
                try {
                    objRef[i] = JavaObjectConverter.xiNode2Object(node, inputParameters[i], pc,
                            repoAgent.getSmNamespaceProvider(), null);
                } catch (ConversionException e) {
                    objRef[i] = node;
                    tr.error("***** PollerServiceActivity EVAL ERROR CONVERTING NODE TO OBJECT");
                    tr.error(e);
                }
            }
            // Each argument must be an instance of the declared parameter type, otherwise the
            // operation is not invoked.
            if (wrapperOf(inputParameters[i]).isAssignableFrom(objRef[i].getClass())) {
                // do nothing, this is ok.
            } else {
                throw new ActivityException("Incorrect token received. Incoming token of type:"
                        + objRef[i].getClass().getName() + " Expected type:" + className);

            }
        }

        returnData = pollerMethod.invoke(pollerObj, objRef);
        factory = XiFactoryFactory.newInstance();

        XiNode returnDoc = factory.createDocument();
        XiNode outputNode = returnDoc.appendElement(ExpandedName.makeName(
                "www.tibco.com/plugin/gateway/PollerServiceActivityOutput", "PollerServiceOutputRoot"));
        // Results of primitive boolean and long operations fill the continue and waitDuration
        // elements declared in getOutputClass. Other Serializable results are checked in and
        // referenced by token. Null or any other result leaves the root empty.
        if (returnData instanceof Boolean && pollerMethod.getReturnType() == boolean.class) {
            XiChild.appendBoolean(outputNode, ExpandedName.makeName("continue"), ((Boolean) returnData).booleanValue());
        } else if (returnData instanceof Long && pollerMethod.getReturnType() == long.class) {
            XiChild.appendLong(outputNode, ExpandedName.makeName("waitDuration"), ((Long) returnData).longValue());
        }

        else if (returnData instanceof Serializable) {
            // Other results are checked in and referenced by their token.
            String objectToken = pc.checkinObject((Serializable) returnData);
            String cName = pollerMethod.getReturnType().getName();
            // The element is named after the declared return type, as in getOutputClass.
            XiChild.appendString(outputNode, ExpandedName.makeName("" + cName), objectToken);

        }

        return returnDoc;

    }

    private static Class wrapperOf(Class type) {
        // The default element of a one-element primitive array is boxed into its wrapper class.
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
    }

    /**
     * Set any Configuration errors encountered
     * 
     * param cfgErr [in] ConfigError
     */
    private void setConfigError(ConfigError cfgErr) {

        getConfigErrorList().add(cfgErr);
    }

    /**
     * Get the configuration error list
     * 
     * return ArrayList - list of configuration error(s)
     */
    public ArrayList getConfigErrorList() {

        // Created on first use, so callers never receive null.
        if (m_configErrorList == null) {

            // create
            m_configErrorList = new ArrayList();

        }

        return m_configErrorList;

    }

    /**
     * Returns the input class definition for this activity.
     * 
     * @return the input class definition.
     */
    public SmElement getInputClass() {

        String tokenName = null;
        Class pollerClass = PollerServiceUI.sGetPollerClass();

        Class[] inputParameters = null;

        if (mPollerOpName != null) {

            MutableSchema pollerSchema = SmFactory.newInstance().createMutableSchema();
            pollerSchema.setNamespace("www.tibco.com/plugin/gateway/PollerServiceActivityInput");
            MutableType pollerInputType = MutableSupport.createType(
                    pollerSchema, "MTypePollerServiceInputRoot");

            Method pollerOp = getPollerOperation();

            if (pollerOp != null && !Modifier.isStatic(pollerOp.getModifiers())) {
                // Non-static operations also need the poller instance, which getPollerObject reads
                // from this element.
                MutableSupport.addRequiredLocalElement(pollerInputType, "" + pollerClass.getName(), UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
            }

            if (pollerOp != null) {
                inputParameters = pollerOp.getParameterTypes();

                if (inputParameters.length > 0) {

                    inputParameters = pollerOp.getParameterTypes();

                    for (int i = 0; i < inputParameters.length; i++) {
                        // One required element per parameter, named by the type's class name,
                        // which invokeOp uses to find each argument.
                        tokenName = "" + inputParameters[i].getName();
                        MutableSupport.addRequiredLocalElement(pollerInputType, tokenName,
                                UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
                    }
                }
            }
            mInputClass = MutableSupport.createElement(pollerSchema, "PollerServiceInputRoot", pollerInputType);
        }

        // No operation configured, so there is no input class.
        else {
            mInputClass = null;
        }

        return (mInputClass);
    }

    private Method getPollerOperation() {
        // This operation defines the input class for the operation.
        Method[] operations = null;
        Method pollerOp = null;
        operations = PollerServiceUI.sGetPollerClass().getDeclaredMethods();

        for (int i = 0; i < operations.length; i++) {
            // A method is a candidate when the configured name equals its name. The parameter
            // type names then choose between overloads. The first full match wins, and null is
            // returned when none matches.
            if (mPollerOpName.equals(operations[i].getName())) {

                // If there are multiple methods with the same name get the one
                // with the matching parameters.

                Class[] parameters = operations[i].getParameterTypes();
                if (mPollerOpParameters != null && mPollerOpParameters.size() == parameters.length) {
                    boolean noMatch = false;
                    for (int j = 0; j < parameters.length; j++) {
                        if (!mPollerOpParameters.elementAt(j).equals(parameters[j].getName())) {
                            noMatch = true;
                        }
                    }
                    if (!noMatch) {
                        pollerOp = operations[i];
                        break;
                    }
                }
            }
        }
        return pollerOp;
    }

    /**
     * Returns the output class definition for this activity.
     * 
     * @return the output class definition.
     */
    public SmElement getOutputClass() {
        // Without a configured operation, the class built earlier, or null, is returned.
        if (mPollerOpName != null) {

            MutableSchema pollerSchema = SmFactory.newInstance().createMutableSchema();
            pollerSchema.setNamespace("www.tibco.com/plugin/gateway/PollerServiceActivityOutput");
            MutableType pollerOutputType = MutableSupport.createType(
                    pollerSchema, "MTypePollerServiceOutputRoot");
            Method pollerOp = getPollerOperation();
            // Return type.
            Class returnType = pollerOp != null ? pollerOp.getReturnType() : void.class;

            // Only primitive boolean and long returns map to continue and waitDuration. A boxed
            // return type falls to the Serializable branch, and any other type gives an empty
            // output type.
            if (boolean.class.isAssignableFrom(returnType)) {

                MutableSupport.addRequiredLocalElement(pollerOutputType, "continue",
                        XSDL.BOOLEAN);

            } else if (long.class.isAssignableFrom(returnType)) {

                MutableSupport.addRequiredLocalElement(pollerOutputType, "waitDuration", XSDL.LONG);

            } else if (Serializable.class.isAssignableFrom(returnType)) {

                MutableSupport.addRequiredLocalElement(pollerOutputType, "" + returnType.getName(),
                        UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);

            }
            mOutputClass = MutableSupport.createElement(pollerSchema, "PollerServiceOutputRoot", pollerOutputType);
        }
        return mOutputClass;
    }

    public boolean cancelled(ProcessContext pc, XiNode inputData) throws ActivityException {
        return false;
    }

    /**
     * Receives the closure that PollerThread passes to setReady. An XiNode is the output document
     * and a Throwable becomes the activity error. Anything else, including null, is reported as a
     * generic failure.
     */
    public XiNode postEval(ProcessContext pc, Object closure) throws ActivityException {
        BCTrace tr = getTracer(pc);
        if (closure instanceof Throwable) {
            throw new ActivityException("Error invoking Poller operation", null, (Throwable) closure);
        } else if (closure instanceof XiNode) {
            return (XiNode) closure;
        } else {
            if (closure != null) {
                tr.error("PollerServiceActivity.postEval() received closure of unexpected type: " + closure.getClass());
            }
            throw new ActivityException("Error invoking Poller operation");
        }
    }

    @Override
    public void destroy() throws Exception {
        // do nothing
    }

    class PollerThread implements ThreadPoolUser {
        private Poller mPollerObj;

        private ProcessContext mContext;

        private XiNode mInputNode;

        public PollerThread(Poller pollerObj, ProcessContext context, XiNode activityInputNode) {
            mPollerObj = pollerObj;
            mContext = context;
            mInputNode = activityInputNode;
            // Keep the activity pending for up to a day until the poller operation completes.
            mContext.getActivityController().setPending(1000 * 60 * 60 * 24);
        }

        public void execute() {
            execute(null);
        }

        public void execute(IJobController jc) {
            Object returnValue = null;
            try {
                returnValue = invokeOp(mContext, mInputNode, mPollerObj);
            } catch (Exception e) {
                // Method.invoke wraps the operation's exception in InvocationTargetException, so
                // the cause is the poller's own exception. An exception without a cause is passed itself.
                returnValue = e.getCause() != null ? e.getCause() : e;
            } finally {
                try {
                    // Runs in finally so the pending activity is always released. On success
                    // postEval receives the XiNode, on failure the cause, or the exception itself
                    // when it has no cause.
                    mContext.getActivityController().setReady(returnValue);
                } catch (ActivityException e) {
                }
            }
        }

    }

}
