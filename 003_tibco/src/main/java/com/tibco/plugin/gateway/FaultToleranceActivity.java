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
 * This class is an implementation of Fault Tolerance activity
 * that serves as
 * the proxy for the corresponding flowAPI.
 */
public class FaultToleranceActivity extends AbstractGatewayActivity {
	ArrayList m_configErrorList = null;
	private SmElement mInputClass;

    private SmElement mOutputClass;

    private String mMethodName = null;


	/**
	 * Configure the FaultTolerance activity
	 */
	public void setConfigParms(XiNode configParms, RepoAgent repoAgent) throws ActivityException {
		super.setConfigParms(configParms, repoAgent);
		BCTrace trace = getTracer();
		if (trace.isDebug()) {
			trace.debug(GatewayPluginUtil.buildTraceMsg(getClass().getName(), "setConfigParms"));
		}
		
		// The "Method" child holds the chosen method's display text. If it is missing, a config
		// error is recorded and mMethodName stays null.
		XiNode methodInfoNode = XiChild.getChild(configParms, ExpandedName.makeName("Method")); 
		if (methodInfoNode == null) {
			setConfigError(GatewayPluginUtil.createEmptyFieldConfigError("ae.activities.FaultToleranceActivity","Method"));
			return;
		}
	        mMethodName = methodInfoNode.getStringValue(); 
	        // Only the name before "(" is kept, so "name(args)" becomes "name". Text without "("
	        // is kept whole.
	        int index  = mMethodName.indexOf("(");
	        if(index!=-1)
               mMethodName = mMethodName.substring(0,index);
                             
	}



	/**
	 * If a configuration error is detected, add it to the config error list.  This method allows
	 * multiple configuration errors to be detected and retrieved later.
	 * @param cfgErr
	 */
	private void setConfigError(ConfigError cfgErr) {
		getConfigErrorList().add(cfgErr);
	}

	/**
	 * Get the config error list
	 * @return configErrorList
	 */
	public ArrayList getConfigErrorList() {
		// The list is created on first use, so callers never get null even when no error was
		// recorded.
		if (m_configErrorList == null) {
			m_configErrorList = new ArrayList();
		}
        return m_configErrorList;
	}

	/**
	 * Actual evaluation of FaultTolerance Method goes through this code
	 */
	public XiNode eval(ProcessContext pc, XiNode inputData) throws ActivityException {
		XiNode outputData = null;
		BCTrace trace = getTracer(pc);
		if (trace.isDebug()) {
			trace.debug(GatewayPluginUtil.buildTraceMsg(getClass().getName(), "eval", "Start"));
		}
		// This holds the first failure. Any failure recorded before the invoke step skips the
		// call. A failure while formatting the debug trace is only logged.
		Throwable exception = null;
		try {
			if (trace.isDebug()) {
				trace.debug("FaultToleranceActivity.eval(), inputData = \n" + XiNodeUtil.XiNodeToString(inputData));
			}
		} catch (IOException e) {
			trace.error(e);
		}
		
        XiNode activityInputNode = null;
        // mInputClass is set only after getInputClass has run. Until then the input node passed on
        // is null.
        if (mInputClass != null) {
            activityInputNode = XiChild.getChild(inputData,
                    ELM_FAULTTOLERANCE_INPUT_ROOT_EXP_NAME);
        }

        Object[] objRef = null;
        Method faultToleranceMethod = getFaultToleranceMethod();
		try {
            objRef = FaultToleranceDataBridge.sGetInputData(pc, activityInputNode, faultToleranceMethod, trace);
        } catch (Exception ex) {
           exception = ex;
        }
		Object output = null;		
        // The method is invoked with a null target, so the chosen method must be static.
        if (exception == null) {
            try {
                output = faultToleranceMethod.invoke(null, objRef);
            } catch (IllegalAccessException e) {
                output = exception = e;
            } catch (IllegalArgumentException e) {
                output = exception = e;
            } catch (InvocationTargetException e) {
                output = exception = e.getTargetException();
            }
            
        } else {
            // On failure the Throwable is kept as the output; eval raises it below.
            output = exception;
        }
        if (exception!=null) {
        	String errorMsg = GatewayPluginUtil.buildTraceMsg(getClass().getName(), "eval", "Exception while invoking fault tolerance, caused by: " + exception.getClass().getName() + " Message: " + exception.getMessage());
			trace.error(errorMsg);
			trace.error(exception);    
			throw new ActivityException(errorMsg, null, exception);
        }

        
		return getOutputData(output,pc);

	}

	
    /**
     * This picks the first declared method whose name equals mMethodName.
     * getDeclaredMethods has no fixed order, so with overloads either may match. It returns null
     * when nothing matches.
     */
    private Method getFaultToleranceMethod() {
        Method faultToleranceMethod = null;
        Method[] faultToleranceMethods = FaultToleranceUI.sGetFaultToleranceClass().getDeclaredMethods();
        for (int i = 0; i < faultToleranceMethods.length; i++) {
            if (mMethodName.equals(faultToleranceMethods[i].getName())) {
                faultToleranceMethod = faultToleranceMethods[i]; 
                break;
            }
        }
        return faultToleranceMethod;
    }
	

	/**
	 * The input schema is rebuilt on every call and not cached. The stored element is what eval
	 * checks before it reads the input root.
	 */
	public SmElement getInputClass() {
        MutableSchema schema = SmFactory.newInstance().createMutableSchema();
        schema.setNamespace("www.tibco.com/plugin/gateway/FaultToleranceActivityInput");
        MutableType rootType = MutableSupport.createType(schema,"MTypeFaultToleranceInputRoot");
        Method faultToleranceMethod = getFaultToleranceMethod();
        mInputClass = FaultToleranceDataBridge.sAppendInputClass(schema,rootType,faultToleranceMethod);
	    return mInputClass;	

	}
	

	public SmElement getOutputClass()
    {
        // The output schema is built once and reused on later calls.
        if (mOutputClass == null) {
            MutableSchema schema = SmFactory.newInstance().createMutableSchema();
            schema.setNamespace("www.tibco.com/plugin/gateway/FaultToleranceActivityOutput");
            MutableType rootType = MutableSupport.createType(schema, "MTypeFaultToleranceOutputRoot");
            final Method faultToleranceOp = getFaultToleranceMethod();
            // With no matching method, the output root type gets no child element.
            if (faultToleranceOp != null) { 
                final Class iLockType = faultToleranceOp.getReturnType();
                FaultToleranceDataBridge.sAppendOutputClass(rootType,iLockType);
            }
            mOutputClass = MutableSupport.createElement(schema, "FaultToleranceOutputRoot", rootType);
        }
        return mOutputClass;
    }

	/**
	 * Cancellation is not supported; always returns false.
	 */
	public boolean cancelled(ProcessContext pc, XiNode inputData) throws ActivityException {
		return false;
	}


	/**
	 * Builds the output document, appending a claim check for the lock if one was returned.
	 * @param lock the result of the fault tolerance call
	 * @param pc the process context
	 * @throws GatewayPluginException
	 */
	private XiNode getOutputData(Object lock, ProcessContext pc) throws GatewayPluginException {
		// The namespace and element name must match the schema built in getOutputClass.
		XiFactory factory = XiFactoryFactory.newInstance();
		XiNode returnDoc = factory.createDocument();
		XiNode outputNode = returnDoc.appendElement(ExpandedName.makeName("www.tibco.com/plugin/gateway/FaultToleranceActivityOutput", "FaultToleranceOutputRoot"));		
		FaultToleranceDataBridge.sAppendOutputData(pc,outputNode,lock);
		return returnDoc; 
	}


	public void destroy() throws Exception {
		
	}

}
