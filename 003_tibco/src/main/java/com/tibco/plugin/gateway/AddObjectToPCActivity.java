/*
 * Moves an object from the gateway's global cache into the running process context. eval reads the
 * token from its input and removes the object stored under that token through GatewayBootstrap. It
 * then checks the object into the process context under the same token. If nothing is cached for
 * the token, nothing is checked in, and eval always returns no output.
 */
package com.tibco.plugin.gateway;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmFactory;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.build.MutableSupport;
import com.tibco.xml.schema.build.MutableType;
import com.tibco.xml.schema.flavor.XSDL;

import java.io.Serializable;
import java.util.ArrayList;

public class AddObjectToPCActivity
    extends AbstractGatewayActivity {

  /**
   * Local name of the only element in the input schema, a required string. Its value keys both the
   * global cache and the process context.
   */
  public final static String PROP_TOKEN_NAME = "token";
  private SmElement mInputClass;
  ArrayList m_configErrorList = null;
  public XiNode eval(ProcessContext pc, XiNode inputData)
      throws ActivityException {
    BCTrace trace = getTracer(pc);
    if (trace.isDebug()) {
      trace.debug(GatewayPluginUtil.buildTraceMsg(getClass().getName(), "eval",
          "Start"));
    }
    XiNode activityInputNode = null;
    // mInputClass is set only by getInputClass, so the input node is read only after the input
    // schema has been requested; otherwise activityInputNode stays null.
    if (null != mInputClass) {
      activityInputNode = XiChild.getChild(inputData,
                                           ELM_ADDOBJTOPC_INPUT_ROOT_EXP_NAME);
    }
    String tokenName = XiChild.getString(activityInputNode,
                                         ExpandedName.makeName(PROP_TOKEN_NAME));

    // remove the object from the global cache and checkin the object to PC. If
    // there is an object for the token then it check in the object to PC.
    Serializable fromGlobalCache = GatewayBootstrap.removeCheckedObject(
        tokenName);
    // The object is removed from the cache, so a second call with the same token finds nothing and
    // leaves the process context unchanged.
    if (null != fromGlobalCache) {
      pc.checkinObject(fromGlobalCache, tokenName);
    }
    // Null output matches getOutputClass, which declares no output schema.
    return null;
  }

  public boolean cancelled(ProcessContext pc, XiNode input)
      throws ActivityException {
    return false;
  }

  public void destroy() throws Exception {
  }

  public ArrayList getConfigErrorList() {
    // Created on first request; nothing in this class adds entries to it.
    if( m_configErrorList == null )
    {
      m_configErrorList = new ArrayList();
    }
    return m_configErrorList;
  }

  public SmElement getInputClass() {
    // Built once and cached, so later calls return the same element.
    if( mInputClass == null ) {
      MutableSchema schema = SmFactory.newInstance().createMutableSchema();
      schema.setNamespace("www.tibco.com/plugin/gateway/AddObjectToPCActivityInput");
      MutableType rootType = MutableSupport.createType(schema,
          "MTypeAddObjectToPCInputRoot");
      MutableSupport.addRequiredLocalElement(rootType, PROP_TOKEN_NAME,
                                             XSDL.STRING);
      mInputClass = MutableSupport.createElement(schema,
          "AddObjectToPCInputRoot", rootType);
    }
    return mInputClass;
  }

  public SmElement getOutputClass() {
    return null;
  }

}
