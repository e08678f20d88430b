/*
 * Adapts the BCTrace interface onto an MTrace object by turning each trace level into a role
 * string. Level-based calls go through level2role to the private trace(role, msg, t), which
 * appends any stack trace rendered by exp2str before calling m_sdk.trace. The named level methods
 * call the matching MTrace methods directly. No prefix or on/off state is kept, isOn is always
 * true, and fatal output is dropped.
 */
package com.tibco.ax.fw.util;

import com.tibco.sdk.tools.MTrace;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Wrapper for {@link MTrace} - implements {@link BCTrace}.
 * 
 */
public class BCSdkTrace implements BCTrace {
  private MTrace m_sdk;

  public BCSdkTrace(MTrace t) {
    m_sdk = t;
  }

  /**
   * Doesn't set prefix.
   * 
   * @param prefix
   */
  public void setPrefix(String prefix) {
  }

  /**
   * Always returns empty string.
   * 
   * @return ""
   */
  public String getPrefix() {
    return "";
  }

  /**
   * Doesn't unset prefix.
   * 
   */
  public void unsetPrefix() {
  }

  /**
   * @return always true.
   */
  public boolean isOn() {
    return true;
  }
  
  public boolean isPerfTest(){
    return false;
  }

  /**
   * Doesn't turn on
   */
  public void on() {
  }

  /**
   * Doesn't turn off
   */
  public void off() {
  }

  public void println(BCTraceLevel level, Object obj) {
    if (obj != null) {
      trace(level, obj.toString());
    }
  }

  /**
   * No-op
   */
  public void fatal(String msg) {
  }

  public void error(String msg) {
    m_sdk.error(msg);
  }

  public void warn(String msg) {
    m_sdk.warn(msg);
  }

  public void info(String msg) {
    m_sdk.info(msg);
  }

  public void debug(String msg) {
    m_sdk.debug(msg);
  }

  public void trace(String msg) {
    m_sdk.debug(msg);
  }

  public void trace(String role, String msg) {
    trace(role, msg, (Throwable) null);
  }

  /**
   * The prefix is joined into the message text, so prefix "A" and msg "b" give "A b".
   */
  public void trace(BCTraceLevel level, String prefix, String msg) {
    trace(level, prefix + " " + msg, (Throwable) null);
  }

  /**
   * The cast is needed because a bare null would match both trace(BCTraceLevel, String, String)
   * and trace(BCTraceLevel, String, Throwable).
   */
  public void trace(BCTraceLevel level, String msg) {
    trace(level, msg, (Throwable) null);
  }

  public void trace(Throwable t) {
    trace(BCTraceLevel.DEBUG, "", t);
  }

  public void trace(BCTraceLevel level, Throwable t) {
    trace(level, "", t);
  }

  public void trace(BCTraceLevel level, String msg, Throwable t) {
    trace(level2role(level), msg, t);
  }

  public void error(Throwable t) {
    m_sdk.error(exp2str(t));
  }

  public void checkPrintException(Throwable t) {
    m_sdk.debug(exp2str(t));
  }

  public void flush() {
    // no-op
  }

  /**
   * The level argument is not passed on to the stream.
   */
  public PrintStream asStream(BCTraceLevel level) {
    return new BCTraceStream(this);
  }

  public boolean isDebug() {
    return m_sdk.isRoleActive("debugRole");
  }

  public boolean isInfo() {
    return m_sdk.isRoleActive("infoRole");
  }

  public boolean isWarning() {
    return m_sdk.isRoleActive("warnRole");
  }

  public boolean isFatal() {
    return false;
  }

  public boolean isError() {
    return m_sdk.isRoleActive("errorRole");
  }

  /**
   * Renders the stack trace as UTF-8 text; any failure while rendering yields an empty string.
   */
  private String exp2str(Throwable t) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
    String ret = "";
    try {
      final PrintStream ps = (new PrintStream(out, true, "UTF-8"));
      t.printStackTrace(ps);
      ps.flush();
      ret = new String(out.toByteArray(), "UTF-8");
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * Any level other than these four, including null, maps to debugRole.
   */
  private String level2role(BCTraceLevel level) {
    if (BCTraceLevel.ERROR.equals(level)) {
      return "errorRole";
    }
    if (BCTraceLevel.DEBUG.equals(level)) {
      return "debugRole";
    }
    if (BCTraceLevel.WARN.equals(level)) {
      return "warnRole";
    }
    if (BCTraceLevel.INFO.equals(level)) {
      return "infoRole";
    }
    return "debugRole";
  }

  private void trace(String role, String msg, Throwable t) {
    String x = t != null ? exp2str(t) : null;
    if (x != null) {
      msg = msg + " " + x;
    }
    // Concatenating with "" turns a null msg into the text "null"; when a throwable is given, the
    // message becomes msg, a space, then its stack trace.
    m_sdk.trace(role, "" + msg);
  }

}
