/*
 * Runs a configured operation on a service object that the job passes in as a checked-in token,
 * either inline or on a pool thread. setConfigParms records the service type and operation name.
 * eval finds the service object, copies input into it through OpsDataBridge, attaches a
 * RuntimeEngineAdapter as its execution controller, then either invokes the operation at once or
 * schedules an OperationThread. When a threaded operation has a positive wait, the activity is set
 * pending and output is built in postEval after the thread calls setReady with the service object.
 * sInvokeServiceOp calls a public no-argument method of that name by reflection and wraps any
 * failure in a ServiceException.
 */
package com.tibco.plugin.gateway;

import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.ExecutionController;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.core.CheckpointActivity;
import com.tibco.pe.plugin.ActivityController;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.pe.plugin.ProcessContext;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This class is used to invoke a service operation.
 */
public class InvokeOperationActivity extends AbstractGatewayActivity {
    /********************** Member Variables *********************/
    //store config errors here
    ArrayList m_configErrorList = null;
    /**
     * Configured ServiceType string, or null when it is missing from the configuration. It also
     * names the input element that carries the service token, and it must equal the service
     * object's getServiceID.
     */
    private String mServiceType = null;
    /**
     * Operation name with everything from the first "(" removed. It is used both as the reflective
     * method name and as the key for OpsDataBridge input and output, and it is null when either
     * config field is missing.
     */
    private String mServiceOpName = null;

    /********************** Implemented Methods *********************/
    /**
     * Sets the configuration parameters for the Activity using the XiNode
     *
     * @param configParms configuration parameters for activity
     * @param repoAgent   the reference to the repository agent to access files for non-inline resources
     * @throws ActivityException Thrown if there is an issue in configuration
     */
    public void setConfigParms
            (XiNode configParms, RepoAgent repoAgent
            ) throws ActivityException {

        super.setConfigParms(configParms, repoAgent);

        BCTrace trace = getTracer();
        if (trace.isDebug()) {
            trace.debug(GatewayPluginUtil.buildTraceMsg(this.getClass().getName(), "setConfigParms"));
        }
        XiNode serviceType = XiChild.getChild(configParms, ExpandedName.makeName("ServiceType"));
        XiNode operation = XiChild.getChild(configParms, ExpandedName.makeName("OperationName"));

        // A missing ServiceType clears both names and returns before OperationName is checked, so
        // only one config error is recorded. getOutputClass then returns null.
        if (serviceType == null) {
            setConfigError(GatewayPluginUtil.createEmptyFieldConfigError("ae.activities.InvokeOperationActivity", "ServiceType"));
            mServiceType = null;
            mServiceOpName = null;
            return;
        } else {
            mServiceType = serviceType.getStringValue();
        }
        if (operation == null) {
            setConfigError(GatewayPluginUtil.createEmptyFieldConfigError("ae.activities.InvokeOperationActivity", "OperationName"));
            mServiceOpName = null;
            return;
        } else {
            mServiceOpName = operation.getStringValue();
            // Example: "getStatus(java.lang.String)" becomes "getStatus". A name with no "(" is
            // kept as it is.
            int index = mServiceOpName.indexOf("(");
            if (index != -1) {
                mServiceOpName = mServiceOpName.substring(0, index);
            }
        }
    }


    /**
     * Evaluates an Activity with the given input data and returns the output data
     *
     * @param pc        processContext used for evaluation of the activity
     * @param inputData the inputData for the activity
     * @return Output data from the activity
     * @throws ActivityException Thrown if there is an error in eval of a activity
     */
    public XiNode eval(ProcessContext pc, XiNode inputData
            ) throws ActivityException {

        BCTrace trace = getTracer(pc);
        XiNode outputData = null;
        XiNode activityInputNode = null;

        // The input root holds a child named after mServiceType whose text is the checked-in
        // service token.
        activityInputNode = XiChild.getChild(inputData, ELM_INVOKEOP_INPUT_ROOT_EXP_NAME);
        final AbstractService serviceObject = getServiceObject(pc, activityInputNode, trace);
        if (trace.isDebug()) {
            trace.debug(GatewayPluginUtil.buildTraceMsg(this.getClass().getName(), "eval", serviceObject.getClass().getName() + "." + mServiceOpName));
        }

        final String opID = serviceObject.getOpIDForName(mServiceOpName);

        // Input data must be in the service object before the operation runs, both on this thread
        // and on a pool thread.
        OpsDataBridge.sAppendOpsInputData(pc, activityInputNode, serviceObject, mServiceOpName, trace);

        long wait = serviceObject.getOpExecutionWait(opID);
        final ActivityController actController = pc.getActivityController();
        boolean executeOpInThread = serviceObject.executeOpInThread(opID);
        // The three cases are as follows. If run inline, both flags are false. If threaded with
        // wait > 0, setPending is true and proceeded is false, so eval returns null and output
        // comes from postEval. If threaded with wait <= 0, proceeded is true, so the adapter's
        // delayExecution and proceedExecution do nothing and return false. Example: wait 5000 with
        // a thread gives setPending(5000).
        final boolean setPending = (wait > 0 && executeOpInThread);
        boolean proceeded = (wait <= 0 && executeOpInThread);
        final RuntimeEngineAdapter eadapter = new RuntimeEngineAdapter(pc, serviceObject, actController, setPending, proceeded);
        // The controller is attached before the operation starts, so the operation can call
        // delayExecution, proceedExecution or checkpoint while it runs.
        serviceObject.setExecutionController(opID, eadapter);
        if (executeOpInThread) {
            if (setPending) {
                // Marks the job pending with wait as the timeout value. The thread's later
                // setReady call resumes it.
                actController.setPending(wait);
            } else {
                serviceObject.resetOpExecutionInThread(opID);
            }
            OperationThread opThread = new OperationThread(mServiceOpName, serviceObject, actController, trace);

            serviceObject.getOpExecutionThreadPool().schedule(opThread);
        } else {
            // Inline run on the engine thread. A ServiceException thrown here leaves eval without
            // output.
            sInvokeServiceOp(mServiceOpName, serviceObject, trace);
        }
        // This is equivalent to !executeOpInThread || wait <= 0. Only the pending case returns
        // null here.
        if (!executeOpInThread || (executeOpInThread && wait <= 0)) {
            // If we are not scheduling the operation, set the output data with 0 as wait.
            outputData = getOutputData(pc, serviceObject, trace);
        }
        return outputData;

    }

    /**
     * Builds output once a pending operation is ready. When the service reports
     * raiseStoredException and holds a stored exception, such as one saved by OperationThread,
     * that exception is thrown wrapped in a GtwyRuntimeException instead. A closure that is not an
     * AbstractService yields null output.
     */
    public XiNode postEval(ProcessContext pc, Object closure) throws ActivityException {
        // Closure will be the internal service
        BCTrace trace = getTracer(pc);
        XiNode outputData = null;
        if (closure != null && closure instanceof AbstractService) {
            AbstractService as = (AbstractService) closure;
            if (as.raiseStoredException()) {
                Throwable t = as.getStoredException();
                if (t != null) {
                    throw new GtwyRuntimeException(t);
                }
            }
            outputData = getOutputData(pc, (AbstractService) closure, trace);
        }
        return outputData;
    }


    /**
     * Sets config errors for the activity
     *
     * @param cfgErr config error to set
     */
    private void setConfigError(ConfigError cfgErr) {
        getConfigErrorList().add(cfgErr);
    }


    /**
     * Gets the list of config errors associated with activity
     *
     * @return ArrayList of config errors for the activity
     */
    public ArrayList getConfigErrorList() {
        // Created lazily, so callers of getConfigErrorList always get a list, which is empty if no
        // error was added.
        if (m_configErrorList == null) {
            m_configErrorList = new ArrayList();
        }
        return m_configErrorList;
    }

    /**
     * Gets the class of input for the activities.
     *
     * @return SmElement the class of input for the activities
     */
    public SmElement getInputClass() {
        // Builds a new schema on each call, with the fields supplied by OpsDataBridge for the
        // configured type and operation. Unlike getOutputClass, it runs even when those names are
        // null.
        SmElement inputClass = null;
        MutableSchema schema = SmFactory.newInstance().createMutableSchema();
        schema.setNamespace("www.tibco.com/plugin/gateway/InvokeOperationActivityInput");
        MutableType rootType = MutableSupport.createType(schema, "MTypeInvokeOperationInputRoot");
        OpsDataBridge.sAppendOpsInputClass(rootType, mServiceType, mServiceOpName);

        inputClass = MutableSupport.createElement(schema, "InvokeOperationInputRoot", rootType);
        return inputClass;
    }

    /**
     * Gets the class of output for the activities.
     *
     * @return SmElement the class of output for the activities
     */
    public SmElement getOutputClass() {
        SmElement outputClass = null;

        // Without both config values there is no output schema, and null is returned.
        if (mServiceType != null && mServiceOpName != null) {
            MutableSchema schema = SmFactory.newInstance().createMutableSchema();
            schema.setNamespace("www.tibco.com/plugin/gateway/InvokeOperationActivityOutput");
            MutableType rootType = MutableSupport.createType(schema, "MTypeInvokeOperationOutputRoot");
            OpsDataBridge.sAppendOpsOutputClass(rootType, mServiceType, mServiceOpName);

            outputClass = MutableSupport.createElement(schema, "InvokeOperationOutputRoot", rootType);
        }
        return outputClass;
    }


    /**
     * Called upon cancellation for this activity
     */
    public boolean cancelled(ProcessContext pc, XiNode inputData) throws ActivityException {
        // Resolves the same service object as eval and marks the operation timed out. It returns
        // false in every case.
        BCTrace trace = getTracer(pc);
        XiNode activityInputNode = null;

        activityInputNode = XiChild.getChild(inputData, ELM_INVOKEOP_INPUT_ROOT_EXP_NAME);
        AbstractService serviceObject = getServiceObject(pc, activityInputNode, trace);
        String opID = serviceObject.getOpIDForName(mServiceOpName);
        serviceObject.setExecutionTimedOut(opID);
        return false;
    }

    public void destroy() throws Exception {
    }


    /********************* Utility Methods **************************/
    static Object sInvokeServiceOp(String operatioName, AbstractService serviceObject, BCTrace trace) {
        //Invoke the method and return the output data if all is well else throw the exception
        String opID = serviceObject.getOpIDForName(operatioName);
        // The opID and hints are attached to any ServiceException raised below, and that exception
        // is also stored on the service through setException before it is thrown.
        int currentHints = serviceObject.getHintsForOp(operatioName);

        Object returnData = null;
        Method method = null;
        Throwable exception = null;
        try {
            // getMethod with no parameter types matches only a public method that takes no
            // arguments, declared or inherited. Any other name or signature fails here with an
            // HTTP-style 500 ServiceException.
            method = serviceObject.getClass().getMethod(operatioName);
            //Found the method .. so invoke as a normal java method
        }
        catch (NoSuchMethodException e) {
            exception = e;
        }
        catch (SecurityException e) {
            exception = e;
        }

        if (exception != null) {
            ServiceException se = new ServiceException("500", "Internal Server Error", exception);
            se.setErrorExecStateID(opID);
            se.setErrorHints(currentHints);
            serviceObject.setException(se);
            throw se;
        }
        //Invoke the method now:
        try {
            returnData = method.invoke(serviceObject);
        }
        catch (IllegalAccessException e) {
            exception = e;
        }
        catch (IllegalArgumentException e) {
            exception = e;
        }
        catch (InvocationTargetException e) {
            // Unwraps the operation's own exception so that its message and cause reach the
            // ServiceException.
            exception = e.getTargetException();
        }

        if (exception != null) {
            String msg = "Internal Server Error";
            // Example: if the target threw with the message "timeout", the text is "Internal
            // Server Error timeout". A null message leaves only "Internal Server Error".
            msg += (exception.getMessage() != null) ? (" " + exception.getMessage()) : "";
            ServiceException se = new ServiceException("500", msg, exception);
            se.setErrorExecStateID(opID);
            se.setErrorHints(currentHints);
            serviceObject.setException(se);
            throw se;
        }
        return returnData;
    }


    private AbstractService getServiceObject(ProcessContext pc, XiNode activityInputNode, BCTrace trace) throws GatewayPluginException {
        AbstractService serviceObject = null;

        // The string concatenation turns a null mServiceType into the element name "null" rather
        // than failing.
        String objectToken = XiChild.getString(activityInputNode, ExpandedName.makeName("" + mServiceType));
        try {
            serviceObject = (AbstractService) pc.getCheckedObject(objectToken);
            // A token that resolves to a service of another type is rejected with the same
            // conversion error as a failed lookup.
            if (!(serviceObject.getServiceID().equals(mServiceType))) {
                throw new GatewayPluginException("ACTIVITY_INPUT_CONVERSION_ERROR");
            }
            return serviceObject;
        }
        catch (ActivityException e) {
            trace.error(e);
            // The lookup failure is logged, then rethrown as a GatewayPluginException that carries
            // the original exception, its class name and its text.
            throw new GatewayPluginException(e, "ACTIVITY_INPUT_CONVERSION_ERROR", e.getClass().getName(), e.toString());
        }
    }

    /**
     * Builds a new document with the output root element. OpsDataBridge fills it from the service
     * object's current data for mServiceOpName.
     */
    private XiNode getOutputData(ProcessContext pc, AbstractService service, BCTrace trace) {
        XiFactory factory = XiFactoryFactory.newInstance();
        XiNode returnDoc = factory.createDocument();
        XiNode outputNode = returnDoc.appendElement(ELM_INVOKEOP_OUTPUT_ROOT_EXP_NAME);
        OpsDataBridge.sAppendOpsOutputData(pc, outputNode, service, mServiceOpName, trace);
        return returnDoc;
    }

    /**
     * Gives the running service operation control over its job: delaying or resuming it,
     * checkpointing it, and reading its ID and name. A new adapter is created for each eval.
     */
    class RuntimeEngineAdapter
            implements ExecutionController {
        private transient ProcessContext mJobContext;
        private transient AbstractService mServiceObject;
        private transient ActivityController mActivityController;
        private transient boolean mProceeded;
        private transient boolean mAlreadyPending;

        public RuntimeEngineAdapter
                (ProcessContext jobContext
                        , AbstractService serviceObj
                        , ActivityController activityController
                        , boolean alreadyPending, boolean proceeded
                ) {
            mJobContext = jobContext;
            mServiceObject = serviceObj;
            mActivityController = activityController;
            mAlreadyPending = alreadyPending;
            mProceeded = proceeded;
        }

        /**
         * Returns true unless the job has already proceeded. setPending is called only when eval
         * did not already set the job pending. Example: an inline run calls setPending(delay) and
         * returns true, and a threaded run with wait > 0 returns true without a second setPending.
         */
        public boolean delayExecution(long delay) {
            boolean state = false;
            if (!mProceeded) {
                if (!mAlreadyPending) {
                    mActivityController.setPending(delay);
                }
                state = true;
            }
            return state;
        }

        /**
         * Resumes the job at most once. mProceeded is set only when setReady does not throw. An
         * ActivityException is swallowed, so the call returns false and a later call may retry.
         */
        public boolean proceedExecution() {
            boolean state = false;
            if (mActivityController != null && !mProceeded) {
                try {
                    state = mActivityController.setReady(mServiceObject);
                    mProceeded = true;
                } catch (ActivityException e){}
            }
            return state;
        }

        /**
         * Runs a CheckpointActivity against this job's context. Any failure becomes a
         * GtwyRuntimeException with the code ERROR_CHECKPOINT; otherwise the result is true.
         */
        public boolean checkpoint() throws GtwyRuntimeException
        {
            boolean state = true;
            try {
                CheckpointActivity checkpoint = new CheckpointActivity();
                checkpoint.eval(mJobContext, null);
                checkpoint.destroy();
                checkpoint = null;
            } catch (Exception ex) {
                throw new GtwyRuntimeException("ERROR_CHECKPOINT",ex.getMessage(), ex);
            }
            return state;
        }

         public long getJobID() {
            return mJobContext.getId();
        }

        public String getJobName() {
            return mJobContext.getName();
        }

    }

    /**
     * Runs the operation on the service's execution thread pool. Errors are stored on the service
     * object rather than thrown.
     */
    class OperationThread implements Runnable {
        private String mOpName;
        private AbstractService mServiceObject;
        private ActivityController mActController;
        private BCTrace mTrace;

        public OperationThread(String methodName,
                               AbstractService serviceObject,
                               ActivityController controller,
                               BCTrace trace) {
            mOpName = methodName;
            mServiceObject = serviceObject;
            mActController = controller;
            // Uses its own tracer, named by the caller's prefix plus this class name.
            mTrace = TracerFactory.getTracer(trace.getPrefix() + ":" + this.getClass().getName());
        }

        /**
         * A ServiceException is stored and setReady is still called, so postEval can rethrow it.
         * Any other Throwable, including one from setReady, is only logged and stored, and
         * setReady is not called.
         */
        public void run() {
            try {
                try {
                    InvokeOperationActivity.sInvokeServiceOp(mOpName, mServiceObject, mTrace);
                } catch (ServiceException e) {
                    if (mTrace.isDebug()) {
                        mTrace.debug("ServiceException occurred while invoking operation '" + mOpName + "' on service object '" + mServiceObject.getClass().getName() + "'");
                    }
                    mTrace.error(e);
                    mServiceObject.setStoredException(e);
                }
                if (mActController != null) {
                    mActController.setReady(mServiceObject);
                }
            } catch (Throwable t) {
                if (mTrace.isDebug()) {
                    mTrace.debug("Exception occurred while invoking operation '" + mOpName + "' on service object '" + mServiceObject.getClass().getName() + "'");
                }
                mTrace.error(t);
                mServiceObject.setStoredException(t);
            }
        }
    }

}
