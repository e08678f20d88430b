/*
 * Service variant whose audit entries go to the logger of its message context, which must be an
 * InteractiveIBMessageContext because both methods cast it. The data and trace arguments are not
 * used.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.runtime.impl.InteractiveIBMessageContext;
import com.tibco.ax.fw.util.BCTrace;

public class InteractiveIBMSHService extends IBMSHService
{
  private static final long serialVersionUID = -6443269204277308598L;

  public InteractiveIBMSHService(IBMessageContext context, BCTrace trace)
  {
    super(context, trace);
  }

  protected void auditLog(String state, String status, String description, Object data, BCTrace trace) {
    InteractiveIBMessageContext mcx = (InteractiveIBMessageContext)getMessageContext();
    // The logger takes status before state, the reverse of this method's parameter order.
    mcx.getLogger().log(mcx, status, state, description);
  }

  protected void auditLogForError(String state, String errorMsg, Object data, BCTrace trace)
  {
    InteractiveIBMessageContext mcx = (InteractiveIBMessageContext)getMessageContext();
    // Errors are logged with the fixed status "ERROR" and the message as the description.
    mcx.getLogger().log(mcx, "ERROR", state, errorMsg);
  }
}
