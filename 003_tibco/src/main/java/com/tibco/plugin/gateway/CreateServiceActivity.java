/*
 * Runs a static operation of the service factory class chosen at design time, binding its
 * arguments from the running process and from input tokens. setConfigParms splits the configured
 * entry into an operation name and a list of parameter class names. getServiceOperation matches
 * both against the declared methods of the class returned by CreateServiceUI.sGetServiceClass.
 * getInputClass and getOutputClass build schemas from that method's parameters and return type.
 * eval fills an argument array in the same parameter order, invokes the method with a null target,
 * and hands the result or the caught failure to ServiceDataBridge; it reads the input node only
 * once getInputClass has set mInputClass.
 */
package com.tibco.plugin.gateway;

import com.tibco.ax.fw.util.BCTrace;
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
import com.tibco.xml.xdata.UtilitySchema;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The CreateService activity is called at run time to invoke the service
 * operation selected in the CreateServiceUI.
 *
 * @see CreateServiceUI the corresponding graphical builder UI.
 */
public class CreateServiceActivity extends AbstractGatewayActivity
{

    /**
     * Created on first use by getConfigErrorList; setConfigParms adds an entry to it when the
     * ServiceName element is absent.
     */
    ArrayList m_configErrorList = null;
    private String mServiceOpName = null;
    /**
     * Fully qualified parameter type names in declaration order, for example java.lang.String and
     * long for an entry ending in (java.lang.String,long). It stays unset when the entry has no
     * opening parenthesis.
     */
    private Vector mServiceOpParameters;
    /**
     * Set only by getInputClass; eval checks it to decide whether there is an input node to read.
     */
    private SmElement mInputClass;
    /**
     * Built on the first getOutputClass call and reused afterwards.
     */
    private SmElement mOutputClass;

    /**
     * Reads the service operation name and its parameter type names from the
     * configuration.
     *
     * @param config the configuration data of the activity.
     */

    public void setConfigParms(XiNode config, RepoAgent repoAgent) throws ActivityException
    {
        super.setConfigParms(config, repoAgent);

        BCTrace trace = getTracer();
        if (trace.isDebug()) {
            trace.debug(GatewayPluginUtil.buildTraceMsg(getClass().getName(), "setConfigParms"));
        }

        // A missing element records a config error and returns early, leaving the operation name
        // unset.
        XiNode serviceInfoNode = XiChild.getChild(config, ExpandedName
                .makeName("ServiceName"));

        if (serviceInfoNode == null) {
            setConfigError(GatewayPluginUtil.createEmptyFieldConfigError(
                    "ae.activities.CreateServiceActivity", "ServiceName"));
            return;
        }
        else {
            mServiceOpName = serviceInfoNode.getStringValue();
            int index = mServiceOpName.indexOf("(");
            if (index != -1) {
                // Takes everything between the first ( and the last character, on the assumption
                // that the entry ends in ). For create(java.lang.String,long) this gives
                // java.lang.String,long; for create() it gives an empty string, so the vector
                // stays empty.
                String parameters = mServiceOpName.substring(index + 1,
                        (mServiceOpName.length() - 1));
                mServiceOpParameters = new Vector(2);
                if (parameters.length() > 0) {
                    StringTokenizer st = new StringTokenizer(parameters, ",");
                    while (st.hasMoreTokens()) {

                        mServiceOpParameters.add(st.nextToken());

                    }
                }
                // Must come after the substring above, because that call reads the length of the
                // full entry.
                mServiceOpName = mServiceOpName.substring(0, index);
            }
        }

    }

    /**
     * Invokes the selected service operation with arguments taken from the
     * process context and the input tokens, and returns its result.
     */
    public XiNode eval(ProcessContext pc, XiNode inputData) throws ActivityException
    {

        BCTrace trace = getTracer(pc);
        XiNode outputData = null;
        if (trace.isDebug())
            trace.debug(GatewayPluginUtil.buildTraceMsg(getClass().getName(),
                    "eval", "Start"));
        XiNode activityInputNode = null;
        if (mInputClass != null) {
            activityInputNode = XiChild.getChild(inputData, ELM_CREATESERVICE_INPUT_ROOT_EXP_NAME);
        }
        String tokenName = null;
        String className = null;
        // Resolved again from the stored name and parameter list on every call rather than cached.
        Method serviceFactoryMethod = getServiceOperation();
        Class[] inputParameters = serviceFactoryMethod.getParameterTypes();
        Object[] objRef = new Object[inputParameters.length];
        Object cacheObject = null;
        Throwable exception = null;
        for (int i = 0; i < inputParameters.length && exception == null; i++) {

            className = inputParameters[i].getName();
            // Parameters are filled by declared type: java.lang.String receives the process name
            // and java.lang.Long receives the process id.
            if (className.equals(String.class.getName())) {
                String val = pc.getName();

                objRef[i] = val;
            }
            else if (className.equals(Long.class.getName())) {
                long val = pc.getId();
                objRef[i] = new Long(val);
            }
            else {
                // Any other type reads the child element named after the class, as created by
                // getInputClass. That element's text is a token name, which getCheckedObject
                // resolves to an object.
                ExpandedName enm = ExpandedName.makeName(className + "");
                tokenName = XiChild.getString(activityInputNode, enm);
                objRef[i] = pc.getCheckedObject(tokenName);
            }
            // Rejects a token whose object cannot be assigned to the declared parameter type,
            // throwing instead of recording the failure. Null objects and primitive types are not
            // checked.
            if (inputParameters[i] != null && objRef[i] != null && !inputParameters[i].isPrimitive())
                if (!inputParameters[i].isAssignableFrom(objRef[i].getClass()))
                    throw new ActivityException(
                            "Incorrect token received. Incoming token of type:"
                                    + objRef[i].getClass().getName()
                                    + " Expected type:" + className);
        }
        Object output = null;
        if (exception == null) {
            try {
                // The target is null, so the selected operation must be static.
                output = serviceFactoryMethod.invoke(null, objRef);
            } catch (IllegalAccessException e) {
                output = exception = e;
            } catch (IllegalArgumentException e) {
                output = exception = e;
            } catch (InvocationTargetException e) {
                // Unwraps the operation's own exception, so the logged and returned failure is the
                // real cause.
                output = exception = e.getTargetException();
            } catch (Exception e) {
                output = exception = e;
            }
        }
        else {
            output = exception;
        }

        if (exception != null) {
            String errorMsg = GatewayPluginUtil.buildTraceMsg(getClass()
                    .getName(), "eval",
                    "Exception while creating service, caused by: "
                            + exception.getClass().getName() + " Message: "
                            + exception.getMessage());
            trace.error(errorMsg);
            trace.error(exception);
        }
        // On failure the Throwable itself is passed on as the output object, so callers receive it
        // as output data rather than as an ActivityException.
        return getOutputData(output, pc);
    }

    private void setConfigError(ConfigError cfgErr)
    {
        // Goes through the getter so that the list exists before the first add.
        getConfigErrorList().add(cfgErr);
    }

    /**
     * This method returns the list of configuration errors. The
     * ConfigErrorList is lazy initialized, when the method is called it will
     * return the ArrayList, creating it if necessary.
     */

    public ArrayList getConfigErrorList()
    {
        if (m_configErrorList == null) {
            m_configErrorList = new ArrayList();
        }
        return m_configErrorList;
    }

    /**
     * Return the input schema: one Java object reference element per
     * parameter of the selected service operation, or null if it has none.
     */
    public SmElement getInputClass()
    {
        // While a name is set, the schema is rebuilt on every call; with no name, the previously
        // stored value is returned.
        if (mServiceOpName != null) {
            MutableSchema schema = SmFactory.newInstance()
                    .createMutableSchema();
            schema.setNamespace("www.tibco.com/plugin/gateway/CreateServiceActivityInput");
            MutableType rootType = MutableSupport.createType(schema,
                    "MTypeCreateServiceInputRoot");
            Method serviceOp = getServiceOperation();
            Class[] inputParameters = null;

            if (serviceOp != null) {
                inputParameters = serviceOp.getParameterTypes();
            }

            // A method with no parameters, or no matching method, gives a null input schema.
            if (serviceOp != null && inputParameters.length > 0) {
                inputParameters = serviceOp.getParameterTypes();

                for (int i = 0; i < inputParameters.length; i++) {
                    // Each element is named with the parameter's class name and typed as a Java
                    // object reference; eval reads it back under the same name.
                    MutableSupport
                            .addRequiredLocalElement(rootType, ""
                                    + inputParameters[i].getName(),
                                    UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
                }
                mInputClass = MutableSupport.createElement(schema,
                        "CreateServiceInputRoot", rootType);
            }
            else {
                mInputClass = null;
            }
        }
        return mInputClass;
    }

    private Method getServiceOperation()
    {
        Method serviceOp = null;
        Method[] serviceOpList = CreateServiceUI.sGetServiceClass()
                .getDeclaredMethods();
        Class[] parameters;
        for (int i = 0; i < serviceOpList.length; i++) {
            // Names are matched by prefix and then confirmed by exact parameter count and type
            // names. The first declared method that passes both checks is returned, or null if
            // none does.
            if (mServiceOpName.startsWith(serviceOpList[i].getName())) {
                parameters = serviceOpList[i].getParameterTypes();
                // For create(java.lang.String,long), a declared create(String, long) passes this
                // check, while create(String) fails on count.
                if (mServiceOpParameters.size() == parameters.length) {
                    boolean noMatch = false;
                    for (int j = 0; j < parameters.length; j++) {
                        if (!mServiceOpParameters.elementAt(j)
                                .equals(parameters[j].getName())) {
                            noMatch = true;
                        }
                    }
                    if (!noMatch) {
                        serviceOp = serviceOpList[i];
                        break;

                    }
                }

            }
        }
        return serviceOp;
    }

    /**
     * Return the output schema.
     */
    public SmElement getOutputClass()
    {
        if (mOutputClass == null) {
            MutableSchema schema = SmFactory.newInstance()
                    .createMutableSchema();
            schema.setNamespace("www.tibco.com/plugin/gateway/CreateServiceActivityOutput");
            MutableType rootType = MutableSupport.createType(schema,
                    "MTypeCreateServiceOutputRoot");
            Method serviceOp = getServiceOperation();
            if (serviceOp != null) {
                // With no matching method, the root type stays empty.
                ServiceDataBridge.sAppendOutputClass(rootType, serviceOp
                        .getReturnType());
            }
            mOutputClass = MutableSupport.createElement(schema,
                    "CreateServiceOutputRoot", rootType);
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

    private XiNode getOutputData(Object outputData, ProcessContext pc)
            throws GatewayPluginException
    {
        XiFactory factory = XiFactoryFactory.newInstance();
        XiNode returnDoc = factory.createDocument();
        // The namespace and element name match those built by getOutputClass, so the document fits
        // the declared output schema.
        XiNode outputNode = returnDoc.appendElement(ExpandedName.makeName(
                "www.tibco.com/plugin/gateway/CreateServiceActivityOutput",
                "CreateServiceOutputRoot"));
        ServiceDataBridge.sAppendOutputData(pc, outputNode, outputData);
        return returnDoc;
    }

}
