package com.tibco.ax.fw.util;

/**
 * Users of the threadpool pattern must implement this
 * interface to use the default semantics. If additional execution
 * control is required, then the IJobController
 * variant is used.
 */
public interface ThreadPoolUser {
  public void execute ();
  /**
   * The pool calls this one, instead of execute(), when it was built with wantsJobController.
   */
  public void execute (IJobController jobController );
}
