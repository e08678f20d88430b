/*
 * Lets a process create a message context by calling a factory method chosen at design time.
 * setConfigParms stores the chosen method name, cut at its first parenthesis. getInputClass and
 * getOutputClass build schemas from that method's parameter and return types. eval resolves each
 * argument, invokes the method and writes the result through MsgContextDataBridge. The method is
 * looked up again on each use, matching the stored name against the class that CreateMsgContextUI
 * exposes.
 */
package com.tibco.plugin.gateway;

import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.util.BCTrace;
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
import com.tibco.xml.xdata.UtilitySchema;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class CreateMsgContextActivity extends AbstractGatewayActivity {
  /**
   * Set only by getInputClass, so eval reads input elements only after the input schema has been
   * built; until then the input node stays null.
   */
  private SmElement mInputClass;
  private SmElement mOutputClass;
  ArrayList m_configErrorList = null;
  /**
   * Null until setConfigParms finds the MsgContextName field; getInputClass skips building while
   * it is null.
   */
  private String mMsgContextName = null;

  @Override
  public void setConfigParms(XiNode configParms, RepoAgent repoAgent) throws
      ActivityException {
    super.setConfigParms(configParms, repoAgent);
    BCTrace trace = getTracer();
    if (trace.isDebug()) {
      trace.debug(GatewayPluginUtil.buildTraceMsg(getClass().getName(),
          "setConfigParms"));
    }
    XiNode serviceInfoNode = XiChild.getChild(configParms,
                                              ExpandedName.makeName(
        "MsgContextName"));
    // A missing field is recorded as a config error, and mMsgContextName keeps its previous value.
    if (null == serviceInfoNode) {
      setConfigError(GatewayPluginUtil.createEmptyFieldConfigError(
          CreateMsgContextUI.RESOURCE_TYPE,
          "MsgContextName"));
      return;
    }
    mMsgContextName = serviceInfoNode.getStringValue();
    /* Operation name is in the format opname(otherdata) */
    int index = mMsgContextName.indexOf("(");
    if (index != -1) {
      mMsgContextName = mMsgContextName.substring(0, index);
    }
  }

  public XiNode eval(ProcessContext pc, XiNode inputData) throws
      ActivityException {
    XiNode outputData = null;
    BCTrace trace = this.getTracer(pc);
    if (trace.isDebug()) {
      trace.debug(GatewayPluginUtil.buildTraceMsg(getClass().getName(), "eval",
          "Start"));
    }
    XiNode activityInputNode = null;
    if (null != mInputClass) {
      activityInputNode = XiChild.getChild(inputData,
                                           ELM_CREATEMSGCONTEXT_INPUT_ROOT_EXP_NAME);
    }
    String tokenName = null;
    String className = null;
    Method msgContextFactoryMethod = this.getMsgContext();
    Class[] inputParameters = msgContextFactoryMethod.getParameterTypes();
    // Holds one argument per factory parameter, in parameter order, for the reflective call below.
    Object objRef[] = new Object[inputParameters.length];
    Throwable exception = null;
    // Resolve each factory argument: transports and plain objects come from the
    // process context by token, String and Long from the process itself, the
    // rest is converted from the input node.
    for (int i = 0; i < inputParameters.length && exception == null; i++) {
      className = inputParameters[i].getName();
      if (className.equals(Object.class.getName()) ||
          className.equals(BoTransport.class.getName()) ||
          className.equals(GatewayTransport.class.getName())
          ) {
        try {
          // The input element for an argument is named by its parameter's fully qualified class
          // name, for example "java.lang.Object", as declared in getInputClass. Its string value
          // is the token under which the object was checked into the process context.
          ExpandedName expandedName = ExpandedName.makeName("" + className);
          tokenName = XiChild.getString(activityInputNode, expandedName);
          objRef[i] = pc.getCheckedObject(tokenName);
        }
        catch (Exception ex) {
          exception = ex;
        }
      }
      else if (className.equals(String.class.getName())) {
        // String parameters receive the process name and Long parameters the process id, so no
        // input element is read for them, even though getInputClass declares one for each
        // parameter.
        String val = pc.getName();
        objRef[i] = val;
      }
      else if (className.equals(Long.class.getName())) {
        long val = pc.getId();
        objRef[i] = new Long(val);
      }
      else {
        XiNode node = XiChild.getChild(activityInputNode,
                                       ExpandedName.makeName(className));
        try {
          // Any other parameter type is converted from the input element named after its class,
          // using the repository's namespace provider.
          objRef[i] = JavaObjectConverter.xiNode2Object(
              node, inputParameters[i], pc,
              repoAgent.getSmNamespaceProvider(), null);
        }
        catch (ConversionException e) {
          exception = e;
        }
      }
    }
    Object output = null;
    if (exception == null) {
      try {
        // With a null receiver, the reflective call succeeds only for a static method; no instance
        // of the factory class is created here.
        output = msgContextFactoryMethod.invoke(null, objRef);
      }
      catch (IllegalAccessException e) {
        output = exception = e;
      }
      catch (IllegalArgumentException e) {
        output = exception = e;
      }
      catch (InvocationTargetException e) {
        // Unwraps the exception thrown inside the factory method, so the trace shows that
        // exception's own type and message.
        output = exception = e.getTargetException();
      }
    }
    else {
      // On any failure, the exception object itself becomes the output, so getOutputData passes it
      // to MsgContextDataBridge in place of a message context.
      output = exception;
    }
    if (exception != null) {
      String errorMsg = GatewayPluginUtil.buildTraceMsg(this.getClass().getName(),
          "eval",
          "Exception while creating message context, caused by: " +
          exception.getClass().getName() +
          " Message: " +
          exception.getMessage());
      trace.error(errorMsg);
      trace.error(exception);
    }

    return this.getOutputData(output, pc);
  }

  public boolean cancelled(ProcessContext pc, XiNode input) throws
      ActivityException {
    return false;
  }

  public void destroy() throws Exception {
  }

  private void setConfigError(ConfigError cfgErr) {
    getConfigErrorList().add(cfgErr);
  }

  public ArrayList getConfigErrorList() {
    if (m_configErrorList == null) {
      m_configErrorList = new ArrayList();
    }
    return m_configErrorList;
  }

  public SmElement getInputClass() {
    // Rebuilt on every call once a name is configured. A method with no parameters, or a name
    // matching no method, sets mInputClass to null, which also stops eval from reading its input.
    if (null != mMsgContextName) {
      MutableSchema schema = SmFactory.newInstance().createMutableSchema();
      schema.setNamespace("www.tibco.com/plugin/gateway/CreateMsgContextActivityInput");
      MutableType rootType = MutableSupport.createType(schema,
          "MTypeCreateMsgContextInputRoot");
      Method serviceOp = this.getMsgContext();
      Class[] inputParameters = null;
      if (null != serviceOp) {
        inputParameters = serviceOp.getParameterTypes();
      }
      if ( (null != serviceOp) &&
          (inputParameters.length > 0)) {
        for (int i = 0; i < inputParameters.length; i++) {
          // Each parameter becomes a required element named by its class name and typed as a Java
          // object reference.
          MutableSupport.addRequiredLocalElement(rootType,
              "" + inputParameters[i].getName()
              , UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        }

        mInputClass = MutableSupport.createElement(schema,
                                                   "CreateMsgContextInputRoot",
                                                   rootType);
      }
      else {
        mInputClass = null;
      }
    }
    return mInputClass;
  }

  private Method getMsgContext() {
    Method msgContext = null;
    Method[] msgContexts = CreateMsgContextUI.sGetMsgContextClass().
        getDeclaredMethods();
    for (int i = 0; i < msgContexts.length; i++) {
      // Takes the first declared method whose name is a prefix of the configured name, so "op"
      // also matches a method named "op" that has other overloads; getDeclaredMethods returns
      // methods in no particular order.
      if (mMsgContextName.startsWith(msgContexts[i].getName())) {
        msgContext = msgContexts[i];
        break;
      }
    }
    return msgContext;
  }

  public SmElement getOutputClass() {
    // Cached after the first call, unlike the input schema. If no method matches, the root type
    // gets no children from the return type.
    if (null == mOutputClass) {
      MutableSchema schema = SmFactory.newInstance().createMutableSchema();
      schema.setNamespace("www.tibco.com/plugin/gateway/CreateMsgContextActivityOutput");
      MutableType rootType = MutableSupport.createType(schema,
          "MTypeCreateMsgContextOutputRoot");
      Method msgContextOp = this.getMsgContext();
      if (null != msgContextOp) {
        MsgContextDataBridge.sAppendOutputClass(rootType,
            msgContextOp.getReturnType());

      }
      mOutputClass = MutableSupport.createElement(schema,
                                                  "CreateMsgContextOutputRoot",
                                                  rootType);
    }
    return mOutputClass;
  }

  private XiNode getOutputData(Object msgContext, ProcessContext pc) throws
      GatewayPluginException {
    XiFactory factory = XiFactoryFactory.newInstance();
    XiNode returnDoc = factory.createDocument();
    // Namespace and local name repeat those declared in getOutputClass, so the output document
    // matches the published schema.
    XiNode outputNode = returnDoc.appendElement(ExpandedName.makeName(
        "www.tibco.com/plugin/gateway/CreateMsgContextActivityOutput"
        , "CreateMsgContextOutputRoot"));
    MsgContextDataBridge.sAppendOutputData(pc, outputNode, msgContext);

    return returnDoc;
  }
}
