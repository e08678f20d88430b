package com.tibco.plugin.gateway;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.pe.plugin.Activity;
import com.tibco.pe.plugin.ProcessContext;

/**
 * Base for gateway activities. It declares no annotated, typed or validated input or output and
 * supplies tracers.
 */
public abstract class AbstractGatewayActivity extends Activity
    implements GatewayPluginConstants {

  /**
   * @return true if activity wants custom type-specific data in the input node
   *
   */
  public boolean wantsAnnotatedInput() {
    return false;
  }
  /**
  *
  * @return true if activity wants typed elements
  */
  public boolean wantsTypedInput() {
    return false;
  }

  /**
   *
   * @return true if activity input data wants to be validated
   */
  public boolean wantsValidatedInput() {
    return false;
  }

  /**
   *
   * @return true if activity output data wants to be validated
   */
  public boolean wantsOutputValidated() {
    return false;
  }

  public BCTrace getTracer() {
    return getTracer(null);
  }

  /**
   * With a process context, the tracer is tied to that process's id and name. With null, the
   * default tracer is returned.
   */
  public BCTrace getTracer(ProcessContext pc) {
    if (null != pc) {
      long id = pc.getId();
      String name = pc.getName();
      return TracerFactory.getTracer(id, name);
    }
    return TracerFactory.getTracer();
  }
}
