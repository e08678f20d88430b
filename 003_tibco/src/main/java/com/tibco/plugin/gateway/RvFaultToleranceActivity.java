package com.tibco.plugin.gateway;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.XiNodeUtil;
import com.tibco.bw.store.RepoAgent;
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

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This class serves as the Activity execution class for the Rv Fault Tolerance Activity
 * 
 * 
 */
public class RvFaultToleranceActivity extends AbstractGatewayActivity {

    private SmElement mInputClass;

    private SmElement mOutputClass;

    // Default Constructor
    public RvFaultToleranceActivity() {

    }

    // Error list -
    ArrayList m_configErrorList = null;

    private String mMethodName = null;// Op which is being invoked from the FaultTolerance

    // Read the configuration of the activity and the selected fault tolerance method.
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
        XiNode methodInfoNode = XiChild.getChild(configParms, ExpandedName.makeName("Method"));

        if (methodInfoNode == null) {
            setConfigError(GatewayPluginUtil.createEmptyFieldConfigError("ae.activities.FaultToleranceActivity", "Method"));
            // Leaves mMethodName null.
            return;

        } else {
            mMethodName = methodInfoNode.getStringValue();
            int index = mMethodName.indexOf("(");
            if (index != -1) {
                // The parameter list is dropped, so overloaded methods cannot be told apart.
                // getFaultToleranceMethod takes the first declared method whose name equals the
                // configured name.
                mMethodName = mMethodName.substring(0, index);
            }
        }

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

        if (m_configErrorList == null) {

            // create
            m_configErrorList = new ArrayList();

        }

        return m_configErrorList;

    }

    @Override
    public XiNode eval(ProcessContext pc, XiNode inputData) throws ActivityException {
        XiNode outputData = null;
        BCTrace tr = getTracer(pc);
        // Any exception recorded before invocation skips the method call. A failure of the debug
        // dump of the input is only logged.
        Throwable exception = null;
        if (tr.isDebug()) {
            tr.debug(GatewayPluginUtil.buildTraceMsg(this.getClass().getName(), "eval", "Start"));

            try {
                tr.debug("RvFaultToleranceActivity.eval(), inputData = \n" + XiNodeUtil.XiNodeToString(inputData));
            } catch (IOException e) {
                tr.error(e);
            }
        }

        XiNode activityInputNode = null;

        // mInputClass is set only by getInputClass. Until that has run, the bridge receives a null
        // input node.
        if (mInputClass != null) {
            activityInputNode = XiChild.getChild(inputData, ELM_RVFAULTTOLERANCE_INPUT_ROOT_EXP_NAME);
        }

        Object obj = null;
        Object[] objRef = null;

        Method faultToleranceMethod = getFaultToleranceMethod();

        try {
            obj = RvFaultToleranceDataBridge.sGetInstance(pc, activityInputNode, faultToleranceMethod, tr);
            objRef = RvFaultToleranceDataBridge.sGetInputData(pc, activityInputNode, faultToleranceMethod, tr);

        } catch (Exception ex) {
            exception = ex;
        }
        Object output = null;
        if (exception == null) {
            try {
                output = faultToleranceMethod.invoke(obj, objRef);
            } catch (IllegalAccessException e) {
                output = exception = e;
            } catch (IllegalArgumentException e) {
                output = exception = e;
            } catch (InvocationTargetException e) {
                // Unwrap so the output carries the fault tolerance method's own exception rather
                // than the reflection wrapper.
                output = exception = e.getTargetException();
            }
        } else {
            // Failures are not thrown. The exception itself becomes the output and is written by
            // sAppendOutputData in place of a result.
            output = exception;
        }
        if (exception != null) {
            String errorMsg = GatewayPluginUtil.buildTraceMsg(this.getClass().getName(), "eval",
                    "Exception while invoking Rv fault tolerance, caused by: " + exception.getClass().getName() + " Message: "
                            + exception.getMessage());
            tr.error(errorMsg);

            tr.error(exception);

        }

        return getOutputData(output, pc, faultToleranceMethod);

    }

    private Method getFaultToleranceMethod() {

        Method faultToleranceMethod = null;
        Method[] faultToleranceMethods = RvFaultToleranceUI.sGetFaultToleranceClass().getDeclaredMethods();
        for (int i = 0; i < faultToleranceMethods.length; i++) {
            // getDeclaredMethods returns methods in no particular order, so with overloads
            // the name alone does not fix the chosen method. Null is returned
            // when nothing matches.
            if (mMethodName.equals(faultToleranceMethods[i].getName())) {
                faultToleranceMethod = faultToleranceMethods[i];
                break;
            }
        }
        return faultToleranceMethod;

    }

    public SmElement getInputClass() {

        MutableSchema rvFaultToleranceSchema = SmFactory.newInstance().createMutableSchema();
        rvFaultToleranceSchema.setNamespace("www.tibco.com/plugin/gateway/RvFaultToleranceActivityInput");
        MutableType rvFaultToleranceInputType = MutableSupport.createType(
                rvFaultToleranceSchema, "MTypeRvFaultToleranceInputRoot");

        //Create the activity root input class...
        Method faultToleranceMethod = getFaultToleranceMethod();

        // Create the input class for the service.

        mInputClass = RvFaultToleranceDataBridge.sAppendInputClass(rvFaultToleranceSchema,rvFaultToleranceInputType, faultToleranceMethod);

        return mInputClass;

    }

    public SmElement getOutputClass() {

        // Built once and cached, unlike getInputClass, which rebuilds the schema on every call.
        if (mOutputClass == null) {

        	MutableSchema rvFaultToleranceSchema = SmFactory.newInstance().createMutableSchema();
        	rvFaultToleranceSchema.setNamespace("www.tibco.com/plugin/gateway/RvFaultToleranceActivityOutput");
        	MutableType rvFaultToleranceOutputType = MutableSupport.createType( rvFaultToleranceSchema, "MTypeRvFaultToleranceOutputRoot");

            // Write the schema for the Output Class

            Method faultToleranceOp = getFaultToleranceMethod();

            // With no matching method, the output root is declared with no content.
            if (faultToleranceOp != null) {
                RvFaultToleranceDataBridge.sAppendOutputClass(rvFaultToleranceOutputType, faultToleranceOp.getReturnType());
            }
            mOutputClass = MutableSupport.createElement(rvFaultToleranceSchema, "RvFaultToleranceOutputRoot", rvFaultToleranceOutputType);

        }

        return mOutputClass;

    }

    @Override
    public boolean cancelled(ProcessContext pc, XiNode inputData) throws ActivityException {
        // never cancelled.
        return false;
    }

    /**
     * Get the output XML
     */
    private XiNode getOutputData(Object output, ProcessContext pc, Method method) throws GatewayPluginException {
        XiFactory factory = null;
        XiNode returnDoc = null;
        XiNode outputNode = null;
        // Root name and namespace must match those declared in getOutputClass.
        String rootName = "RvFaultToleranceOutputRoot";
        String nsName = "www.tibco.com/plugin/gateway/RvFaultToleranceActivityOutput";

        factory = XiFactoryFactory.newInstance();
        returnDoc = factory.createDocument();
        ExpandedName expNodeRoot = ExpandedName.makeName(nsName, rootName);
        outputNode = returnDoc.appendElement(expNodeRoot);

        RvFaultToleranceDataBridge.sAppendOutputData(pc, outputNode, output);
        return returnDoc;
    }    

    @Override
    public void destroy() throws Exception {
        //nothing special to do here
    }
}
