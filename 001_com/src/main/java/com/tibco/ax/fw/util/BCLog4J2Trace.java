package com.tibco.ax.fw.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * A thin BCTrace wrapper around an underlying Log4j2 Logger.
 */
public class BCLog4J2Trace implements BCTrace {
	static Logger logger = LogManager.getLogger(BCLog4J2Trace.class);
	static public final String DEF_LOG = "tibcobc";

	private static boolean sDefProxyMode = false;
	/**
	 * The custom Log4j2 level for PERFTEST: WARN is 300, so PERFTEST is 301.
	 */
	private static final Level PERFTEST = Level.forName("PERFTEST", Level.WARN.intLevel() + 1);

	private boolean m_active;
	private String m_prefix;
	private Logger m_log;
	private boolean m_proxyMode;

	/**
	 * Creates a trace that writes messages to the Log4j2 logger named loggerName. All output is
	 * prefixed by pfx.
	 * @param pfx
	 * @param loggerName
	 */
	public BCLog4J2Trace(String pfx, String loggerName){
		setPrefix(pfx);
		m_log = LogManager.getLogger(loggerName);
		on();
	}

	/**
	 * Creates a trace that writes messages to the Log4j2 logger of the calling class.
	 * All messages are prefixed by prefix.
	 * @param prefix
	 */
	public BCLog4J2Trace(String prefix){
		setPrefix(prefix);
		m_log = LogManager.getLogger();
		on();
	}

	/**
	 * Creates a trace that writes messages to the logger named "" with the prefix DEF_LOG.
	 */
	public BCLog4J2Trace(){
		// The empty name is the Log4j2 root logger name, so this trace logs through the root
		// logger.
		this(DEF_LOG, "");
	}

	public void setProxyMode(boolean proxy){
		m_proxyMode = proxy;
	}

	public boolean isProxyMode() {
		return m_proxyMode;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#setPrefix(java.lang.String)
	 */
	public void setPrefix(String prefix) {
		// A null or empty prefix is stored as "", so format() never prints the word "null".
		m_prefix = StringUtils.isEmpty(prefix) ? "" : prefix;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#getPrefix()
	 */
	public String getPrefix() {
		return StringUtils.isEmpty(m_prefix) ? "" : m_prefix;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#unsetPrefix()
	 */
	public void unsetPrefix(){
		m_prefix = "";
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#isOn()
	 */
	public boolean isOn() {
		return m_active;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#on()
	 */
	public void on() {
		// m_active is true only when a logger exists. Every check against m_log first tests
		// isOn(), so nothing touches m_log while the trace is off.
		m_active = m_log != null;
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#off()
	 */
	public void off() {
		m_active = false;
	}

	/**
	 * A null message is dropped, not logged as "null".
	 */
	protected void doLog(Logger logger, Level level, Object msg){
		if(msg != null)
			logger.log(level, format(msg));
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#println(com.tibco.ax.fw.util.BCTraceLevel, java.lang.Object)
	 */
	public void println(BCTraceLevel level, Object obj) {
		Level ll = xref(level);
		// isOn() is tested first so m_log is not dereferenced when the trace is off.
		if(isOn() && m_log.isEnabled(ll)){
			doLog(m_log, ll, obj);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#fatal(java.lang.String)
	 */
	public void fatal(String msg) {
		if(isFatal()){
			doLog(m_log, Level.FATAL, msg);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#error(java.lang.String)
	 */
	public void error(String msg) {
		if(isError()){
			doLog(m_log, Level.ERROR, msg);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#warn(java.lang.String)
	 */
	public void warn(String msg) {
		if(isWarning()){
			doLog(m_log, Level.WARN, msg);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#info(java.lang.String)
	 */
	public void info(String msg) {
		if(isInfo()){
			doLog(m_log, Level.INFO, msg);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#debug(java.lang.String)
	 */
	public void debug(String msg) {
		if(isDebug()){
			doLog(m_log, Level.DEBUG, msg);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#checkPrintException(java.lang.Throwable)
	 */
	public void checkPrintException(Throwable ex) {
		// When on, the trace goes both to standard error and to the log at ERROR.
		if (isOn())
			ex.printStackTrace();

		dumpExp(BCTraceLevel.ERROR, "", ex);
	}


	/**
	 * Writes the message line, if any, then the stack trace, at the given level. A null Throwable
	 * logs the message alone. Nothing is built while the trace is off.
	 */
	private void dumpExp(BCTraceLevel level, String msg, Throwable ex){
		if (isOn()) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (ex != null)
				ex.printStackTrace(new PrintStream(bos, true));
			StringBuffer b = new StringBuffer(1024);
			if (StringUtils.isNotEmpty(msg))
				b.append(msg + "\n");
			b.append(bos.toString());
			trace(level, b.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#trace(java.lang.String)
	 */
	public void trace(String msg) {
		debug(msg);
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#trace(java.lang.String, java.lang.String)
	 */
	public void trace(String role, String msg) {
		println(BCTraceLevel.fromString(role), msg);
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#trace(com.tibco.ax.fw.util.BCTraceLevel, java.lang.String, java.lang.String)
	 */
	public void trace(BCTraceLevel level, String prefix, String msg) {
		// The prefix is swapped only for this one call. The finally block restores it even when
		// logging throws.
		String old = getPrefix();
		try {
			setPrefix(prefix);
			trace(level, msg);
		} finally {
			setPrefix(old);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#trace(com.tibco.ax.fw.util.BCTraceLevel, java.lang.String)
	 */
	public void trace(BCTraceLevel level, String msg) {
		println(level, msg);
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#trace(java.lang.Throwable)
	 */
	public void trace(Throwable t) {
		trace(BCTraceLevel.DEBUG, t);
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#trace(com.tibco.ax.fw.util.BCTraceLevel, java.lang.Throwable)
	 */
	public void trace(BCTraceLevel level, Throwable t) {
		dumpExp(level, "", t);
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#trace(com.tibco.ax.fw.util.BCTraceLevel, java.lang.String, java.lang.Throwable)
	 */
	public void trace(BCTraceLevel level, String msg, Throwable t) {
		dumpExp(level, msg, t);
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#error(java.lang.Throwable)
	 */
	public void error(Throwable t) {
		trace(BCTraceLevel.ERROR, t);
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#flush()
	 */
	public void flush(){
	}

	private String format(Object msg){
		// Prefix "xx" and message "hello" give "xx hello". An empty prefix still adds the space,
		// giving " hello".
		return new StringBuilder(getPrefix()).append(" ").append(msg).toString();
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.util.BCTrace#asStream(com.tibco.ax.fw.util.BCTraceLevel)
	 */
	public PrintStream asStream(BCTraceLevel l){
		// Each call makes a new stream bound to this trace and level.
		return new BCTraceStream(this, l);
	}

	/**
	 * Returns null for any level not listed, such as PERFTEST.
	 */
	public BCTraceLevel getLevel(){
		Level level = m_log.getLevel();
		if(Level.ALL.equals(level))
			return BCTraceLevel.ALL;
		else if(Level.DEBUG.equals(level))
			return BCTraceLevel.DEBUG;
		else if(Level.INFO.equals(level))
			return BCTraceLevel.INFO;
		else if(Level.WARN.equals(level))
			return BCTraceLevel.WARN;
		else if(Level.ERROR.equals(level))
			return BCTraceLevel.ERROR;
		else if(Level.FATAL.equals(level))
			return BCTraceLevel.FATAL;
		else if(Level.OFF.equals(level))
			return BCTraceLevel.OFF;
		else if(Level.ALL.equals(level))
			return BCTraceLevel.ALL;
		else
			return null;
	}

	/**
	 * Sets the root logger level, not only the level of this trace's logger.
	 */
	public void setLevel(BCTraceLevel level){
		// This affects every logger that takes its level from the root, not just m_log.
		Configurator.setRootLevel(xref(level));
	}

	/**
	 * Returns null for a null level or one that is not listed.
	 */
	private static Level xref(BCTraceLevel level){
		if(BCTraceLevel.ALL == level)
			return Level.ALL;
		else if(BCTraceLevel.DEBUG == level)
			return Level.DEBUG;
		else if(BCTraceLevel.INFO == level)
			return Level.INFO;
		else if(BCTraceLevel.WARN == level)
			return Level.WARN;
		else if(BCTraceLevel.ERROR == level)
			return Level.ERROR;
		else if(BCTraceLevel.FATAL == level)
			return Level.FATAL;
		// PERFTEST maps to the custom Log4j2 level
		else if(BCTraceLevel.PERFTEST == level)
			return PERFTEST;
		else if(BCTraceLevel.OFF == level)
			return Level.OFF;
		else
			return null;
	}


	public static void main(String[] args) {
		try{
			BCLog4J2Trace t = new BCLog4J2Trace("xx", "Test");
			t.info("hello");
			int i = 0;
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	public boolean isPerfTest() {
		// This matches the level exactly rather than as a threshold. It is true only when the
		// logger's level is PERFTEST itself.
		return isOn() && (PERFTEST.intLevel() == m_log.getLevel().intLevel());
	}

	public boolean isError(){
		return isOn() && m_log.isEnabled(Level.ERROR);
	}

	public boolean isDebug(){
		return isOn() && m_log.isEnabled(Level.DEBUG);
	}

	public boolean isInfo(){
		return isOn() && m_log.isEnabled(Level.INFO);
	}

	public boolean isWarning(){
		return isOn() && m_log.isEnabled(Level.WARN);
	}

	public boolean isFatal(){
		return isOn() && m_log.isEnabled(Level.FATAL);
	}
}
