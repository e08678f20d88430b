package com.tibco.ax.fw.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This is the implemenation of logging interface {@link BCTrace} with Log4j.
 * 
 * <p>
 * 
 * Usage:
 * 
 * <pre>
 *  BCTrace t = new BCLog4JTrace();
 * </pre>
 * 
 * When no Properties object is supplied, the logger is obtained as follows:
 * <ul>
 * <li> The "bw.logger" logger is used when it has appenders.
 * <li> Otherwise the logger named by the constructor parameter is used when it has appenders.
 * <li> Otherwise a hard-coded configuration (console and rolling file in the temp directory) is
 * applied to the named logger.
 * </ul>
 * 
 * <p>
 * 
 * In proxy mode the messages are queued and passed to the appenders by a background thread.
 * 
 * @see BCTrace
 * @see BCTraceStream
 */
public class BCLog4JTrace implements BCTrace {
  public static final String DEF_LOG = "tibcobc";
  public static final String DEF_DSK = "DISK";

  private static boolean sDefProxyMode = false;

  /**
   * Setting on/off for the static member (affect default) value
   * 
   * @param async
   *          flag
   */
  public static void sSetProxyMode(boolean async) {
    // Each call with true adds another shutdown hook. The hook is registered before the default
    // changes, so queued events are flushed at exit.
    if (async) {
      Dispatcher.initShutdownHook();
    }
    sDefProxyMode = async;
  }

  private boolean m_active;
  private String m_prefix;

  private Logger m_log;
  private boolean m_proxyMode;

  /**
   * With props, that configuration is applied before the logger is looked up; without props, iniz
   * chooses or builds one. on() must come after m_log is set, because it only activates when a
   * logger was found.
   */
  public BCLog4JTrace(String pfx, String logger, Properties props, boolean proxyMode) {
    if (props != null) {
      PropertyConfigurator.configure(props);
      m_log = Logger.getLogger(logger);
    } else {
      m_log = iniz(logger);
    }
    setPrefix(pfx);
    setProxyMode(proxyMode);
    on();

    // Creates the dispatcher and starts its thread now, rather than on the first queued message.
    if (isProxyMode()) {
      Dispatcher.sGetDispatcher(m_log);
    }
  }

  public BCLog4JTrace(String prefix, String logger, Properties props) {
    this(prefix, logger, props, sDefProxyMode);
  }

  /**
   * Argument order is logger then prefix, the reverse of the three-argument constructor.
   */
  public BCLog4JTrace(String logger, String prefix, String level, String logFilePath) {
    this(prefix, logger, inizLoggerProps(logger, level, logFilePath), sDefProxyMode);
  }

  public BCLog4JTrace(String logger, String prefix) {
    this(prefix, logger, null, sDefProxyMode);
  }

  /**
   * The single argument is the prefix; the logger is always DEF_LOG.
   */
  public BCLog4JTrace(String prefix) {
    this(DEF_LOG, prefix);
  }

  public BCLog4JTrace() {
    this(DEF_LOG, "");
  }

  /**
   * Setting proxy mode on/off
   * 
   * @param proxy
   *          on/off flag
   */
  public void setProxyMode(boolean proxy) {
    m_proxyMode = proxy;
  }

  /**
   * @return current proxy mode.
   */
  public boolean isProxyMode() {
    return m_proxyMode;
  }

  /**
   * Set the new value of prefix for all supplied messages, passed through print/printLn methods.
   * Null values set the prefix to an empty String.
   * 
   * @param prefix
   *          new value of the prefix.
   */
  public void setPrefix(String prefix) {
    // isEmpty covers both null and "".
    m_prefix = StringUtils.isEmpty(prefix) ? "" : prefix;
  }

  /**
   * Obtain currently set prefix for logged messages
   * 
   * @return current prefix.
   */
  public String getPrefix() {
    return m_prefix;
  }

  /**
   * Erase prefix. This method is equualent to setting it to an empty String.
   */
  public void unsetPrefix() {
    m_prefix = "";
  }

  /**
   * Obtain internal state of the flag.
   * <p>
   * 
   * @return <code>true</code> when is on and <code>false</code> when is off.
   */
  public boolean isOn() {
    return m_active;
  }

  /**
   * Turn on the logging. Set the flag.
   */
  public void on() {
    // Stays off when no logger was obtained, so the methods that check isOn() never touch a null
    // m_log.
    m_active = m_log != null;
  }

  /**
   * Turn the logging off. Unset the flag.
   */
  public void off() {
    m_active = false;
  }

  /**
   * Make actual log. This will appliy a bit of reformating to the supplied object by converting it
   * toString. Adding prefix to the resulting message.
   * <p>
   * 
   * @param logger
   *          where to send output
   * 
   * @param level
   *          log level - one the standard values
   * @param msg
   *          the supplied object
   */
  protected void doLog(Logger logger, Level level, Object msg) {
    // Null messages are dropped. In proxy mode the text is formatted on the caller's thread and
    // only delivery is deferred.
    if (msg != null) {
      if (isProxyMode()) {
        Dispatcher.sGetDispatcher(logger).queue(level, format(msg));
      } else {
        logger.log(level, format(msg));
      }
    }
  }

  /**
   * Log Object. Transfer/Buffer the objects to appropriate logger instances.
   * <p>
   * 
   * @param level
   *          loging level matching to the corresponding object.
   * @param obj
   *          object to be logged.
   */
  public void println(BCTraceLevel level, Object obj) {
    final Level ll = xref(level);
    if (isOn() && m_log.isEnabledFor(ll)) {
      doLog(m_log, ll, obj);
    }
  }

  /**
   * Make log statement at fatal level
   * 
   * @param msg
   *          message to log
   */
  public void fatal(String msg) {
    if (isFatal()) {
      doLog(m_log, Level.FATAL, msg);
    }
  }

  /**
   * Make log statement at error level
   * 
   * @param msg
   *          error message
   */
  public void error(String msg) {
    if (isError()) {
      doLog(m_log, Level.ERROR, msg);
    }
  }

  /**
   * Make log statement at warning level
   * 
   * @param msg
   *          warning that will be logged
   */
  public void warn(String msg) {
    if (isWarning()) {
      doLog(m_log, Level.WARN, msg);
    }
  }

  /**
   * Make log statement at info log level.
   * 
   * @param msg
   *          message that will go into the log
   */
  public void info(String msg) {
    if (isInfo()) {
      doLog(m_log, Level.INFO, msg);
    }
  }

  /**
   * Make log statement at debug level
   * 
   * @param msg
   *          message to be logged
   */
  public void debug(String msg) {
    if (isDebug()) {
      doLog(m_log, Level.DEBUG, msg);
    }
  }

  /**
   * Print the stack trace of the exception to the standard error stream when tracing is on, and
   * log it at error level.
   * 
   * @param ex
   *          exception to report
   */
  public void checkPrintException(Throwable ex) {
    if (isOn()) {
      // The stack trace goes to standard error as well as to the log. dumpExp checks isOn() again.
      ex.printStackTrace();
    }
    dumpExp(BCTraceLevel.ERROR, "", ex);
  }

  // Print stack trace of an exception into a string buffer and log it with the message.

  private void dumpExp(final BCTraceLevel level, final String msg, final Throwable ex) {
    // With a null throwable only the message is logged. Output is the message, a newline, then the
    // stack trace.
    if (isOn()) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      if (ex != null) {
        ex.printStackTrace(new PrintStream(bos, true));
      }
      StringBuffer b = new StringBuffer(1024);
      if (StringUtils.isNotEmpty(msg)) {
        b.append(msg).append('\n');
      }
      b.append(bos.toString());
      // Goes through println, so the level filter and prefix still apply.
      trace(level, b.toString());
    }
  }

  /**
   * Log message
   * 
   * @param msg
   *          some string
   */
  public void trace(String msg) {
    debug(msg);
  }

  /**
   * Log string with specified role
   * 
   * @param role
   *          role.
   * @param msg
   *          some string
   */
  public void trace(String role, String msg) {
    println(BCTraceLevel.fromString(role), msg);
  }

  /**
   * Log string with specified trace level and prefix.
   * <p>
   * 
   * @param level
   *          trace level of the message.
   * @param prefix
   *          temporary prefix.
   * @param msg
   *          string that we specified
   */
  public void trace(BCTraceLevel level, String prefix, String msg) {
    // The temporary prefix is set on the instance itself. finally puts back the previous one even
    // if logging throws.
    String old = getPrefix();
    try {
      setPrefix(prefix);
      trace(level, msg);
    } finally {
      setPrefix(old);
    }
  }

  /**
   * Log string with specified trace level. Do not apply changes to prefix
   * 
   * @param level
   *          trace level at which message is generated
   * @param msg
   *          message that we specify
   */
  public void trace(BCTraceLevel level, String msg) {
    println(level, msg);
  }

  /**
   * Logs a supplied Throwable with log level "debug".
   * <p>
   * 
   * @param t
   *          throwable that we are receiving.
   */
  public void trace(Throwable t) {
    trace(BCTraceLevel.DEBUG, t);
  }

  /**
   * Log throwable with specified log level. Supplied throwable will be rendered as a string from
   * its stacktrace
   * <p>
   * 
   * @param level
   *          log level.
   * 
   * @param t
   *          An exception that will be evaluated.
   * 
   */
  public void trace(BCTraceLevel level, Throwable t) {
    dumpExp(level, "", t);
  }

  /**
   * Log message together with throwable object.
   * <p>
   * 
   * @param level
   *          loging level.
   * @param msg
   *          custom annotation for the throwable
   * @param t
   *          throwable, that will be reported such as an error or warning
   */
  public void trace(BCTraceLevel level, String msg, Throwable t) {
    dumpExp(level, msg, t);
  }

  /**
   * Log throwable as error.
   * <p>
   * 
   * @param t
   *          exception to log.
   */
  public void error(Throwable t) {
    trace(BCTraceLevel.ERROR, t);
  }

  /**
   * Flush the accumulated data in print stream. Noop in case of Log4j
   */
  public void flush() {
    // noop
  }

  public boolean isPerfTest()

  {
    // Compares level integers, so this is true only when the level set on this logger is exactly
    // PERFTEST.
    return isOn() && m_log.getLevel() != null
      && BCLog4JLevel.PERFTEST.toInt() == m_log.getLevel().toInt();
  }

  /**
   * Is the current level is error level.
   * <p>
   * 
   * @return <code>true</code> when is passed level is error level.
   */
  public boolean isError() {
    return isOn() && m_log.isEnabledFor(Level.ERROR);
  }

  /**
   * Is the current level is debug level - development related logging level.
   * <p>
   * 
   * @return <code>true</code> when debugging is turned on.
   */
  public boolean isDebug() {
    return isOn() && m_log.isEnabledFor(Level.DEBUG);
  }

  /**
   * Does the current trace level is info level.
   * <p>
   * 
   * @return true when is internal flag is in the passed level.
   */
  public boolean isInfo() {
    return isOn() && m_log.isEnabledFor(Level.INFO);
  }

  /**
   * Is the current trace level is warning level. Warning levels are situated some where between
   * errors and information.
   * <p>
   * 
   * @return true when in this level.
   */
  public boolean isWarning() {
    return isOn() && m_log.isEnabledFor(Level.WARN);
  }

  /**
   * Does the current level is fatal level.
   * <p>
   * 
   * @return <code>true</code> when in this level.
   */
  public boolean isFatal() {
    return isOn() && m_log.isEnabledFor(Level.FATAL);
  }

  /**
   * Obtain a stream print object that when written to it through {@link PrintStream#print(String)},
   * {@link PrintStream#println(String)} methods will perform the logging.
   * <p>
   * 
   * @param l
   *          level of logging of data send to the stream.
   * @return stream print object
   */
  public PrintStream asStream(BCTraceLevel l) {
    return new BCTraceStream(this, l);
  }

  private String format(Object msg) {
    // A space is always added after the prefix: prefix "Svc" and msg "up" give "Svc up"; no prefix
    // gives " up".
    return new StringBuilder(getPrefix()).append(' ').append(msg).toString();
  }

  /**
   * Obtain the current trace level of the logger.
   * 
   * @return one of the Log levels, or null when the logger has no matching level set
   */
  public BCTraceLevel getLevel() {
    // Reads only the level set directly on this logger. Unmatched levels, PERFTEST among them,
    // give null.
    final Level level = m_log.getLevel();
    if (Level.ALL.equals(level)) {
      return BCTraceLevel.ALL;
    } else if (Level.DEBUG.equals(level)) {
      return BCTraceLevel.DEBUG;
    } else if (Level.INFO.equals(level)) {
      return BCTraceLevel.INFO;
    } else if (Level.WARN.equals(level)) {
      return BCTraceLevel.WARN;
    } else if (Level.ERROR.equals(level)) {
      return BCTraceLevel.ERROR;
    } else if (Level.FATAL.equals(level)) {
      return BCTraceLevel.FATAL;
    } else if (Level.OFF.equals(level)) {
      return BCTraceLevel.OFF;
    } else if (Level.ALL.equals(level)) {
      return BCTraceLevel.ALL;
    } else {
      return null;
    }
  }

  /**
   * Set the trace level of the underlying logger.
   * <p>
   * 
   * @param level
   *          supplied trace level.
   */
  public void setLevel(final BCTraceLevel level) {
    final Level l = xref(level);
    m_log.setLevel(l);
  }

  /**
   * Any value not listed, including null, maps to null.
   */
  private static Level xref(BCTraceLevel level) {
    if (BCTraceLevel.ALL == level)
      return Level.ALL;
    if (BCTraceLevel.DEBUG == level)
      return Level.DEBUG;
    if (BCTraceLevel.INFO == level)
      return Level.INFO;
    if (BCTraceLevel.WARN == level)
      return Level.WARN;
    if (BCTraceLevel.ERROR == level)
      return Level.ERROR;
    if (BCTraceLevel.FATAL == level)
      return Level.FATAL;
    if (BCTraceLevel.PERFTEST == level){
      return BCLog4JLevel.PERFTEST; // custom Log4j level
    }
    if (BCTraceLevel.OFF == level)
      return Level.OFF;
    return null;
  }

  /**
   * Find a logger with appenders ("bw.logger" first, then the named one); when none is found,
   * configure the named logger to log to the console and to a file in the temp directory.
   */
  private static Logger iniz(String logger) {
    // Order of preference: "bw.logger" with appenders, then the named logger with appenders, then
    // a fresh configuration. An exception during lookup also leads to the fresh configuration.
    Logger log = maybeBWLogger();
    try {
      if (log == null) {
        log = Logger.getLogger(logger);
        if (!log.getAllAppenders().hasMoreElements()) {
          log = null;
        }
      }
    } catch (Exception e) {
      log = null;
    }

    if (log == null) {
      // Example: logger "tibcobc" writes to tibcobc.log in the temp directory.
      String tmpLog = MiscUtil.normalizeGetTmpDir() + '/' + logger + ".log";
      Properties p = inizLoggerProps(logger, "INFO", tmpLog);
      PropertyConfigurator.configure(p);
      log = Logger.getLogger(logger);
    }
    return log;
  }

  private static Logger maybeBWLogger() {
    Logger log = LogManager.getLogger("bw.logger");
    // Only appenders attached to this logger itself count; appenders on parent loggers do not.
    if (log != null && !log.getAllAppenders().hasMoreElements()) {
      log = null;
    }
    return log;
  }

  protected static Properties inizLoggerProps(String logger, String level, String logFilePath) {
    Properties p = new Properties();
    // Creates the parent directory so the file appender can open the file. A bare file name has no
    // parent, so nothing is created.
    File ff = (new File(logFilePath));
    ff = ff.getParentFile();
    if (ff != null) {
      ff.mkdirs();
    }

    p.put("log4j.logger.org.apache.commons", "OFF");
    p.put("log4j.loggerFactory", "com.tibco.ax.fw.util.BCLog4JFactory");
    // "INFO#...BCLog4JLevel" has the level parsed by that class, so custom levels such as PERFTEST
    // can be named. Both appenders are attached.
    p.put("log4j.logger." + logger, "" + level + "#com.tibco.ax.fw.util.BCLog4JLevel,STDOUT,DISK");
    p.put("log4j.additivity." + logger, "true");
    p.put("log4j.appender.STDOUT", "org.apache.log4j.ConsoleAppender");
    p.put("log4j.appender.STDOUT.layout", "org.apache.log4j.PatternLayout");
    p.put("log4j.appender.STDOUT.layout.ConversionPattern", "[%d{ISO8601} (%-5p)] %x %m%n");

    p.put("log4j.appender.DISK", "org.apache.log4j.RollingFileAppender");
    p.put("log4j.appender.DISK.File", logFilePath);
    // One backup of at most 1MB, so about 2MB of disk per logger.
    p.put("log4j.appender.DISK.MaxBackupIndex", "1");
    p.put("log4j.appender.DISK.MaxFileSize", "1MB");
    p.put("log4j.appender.DISK.Append", "true");
    p.put("log4j.appender.DISK.layout", "org.apache.log4j.PatternLayout");
    p.put("log4j.appender.DISK.layout.ConversionPattern",
      "[%d{ISO8601} (%-5p)] %x %m%n");
    return p;
  }

  // naive async logging
  //
  private static class Dispatcher implements Runnable {
    /**
     * One dispatcher, and so one thread, per logger name. Entries are added only under the map's
     * lock.
     */
    private static Map<String, Dispatcher> sDispatchers = new ConcurrentHashMap<String, Dispatcher>();

    /**
     * Obtain the dispatcher for the logger, starting its daemon thread on first use.
     */
    public static Dispatcher sGetDispatcher(Logger logger) {
      // Double-checked lookup: the entry is stored only after its thread has started, and the
      // second check runs under the lock.
      Dispatcher dispatcher = sDispatchers.get(logger.getName());
      if (dispatcher == null) {
        synchronized (sDispatchers) {
          dispatcher = sDispatchers.get(logger.getName());
          if (dispatcher == null) {
            dispatcher = new Dispatcher(logger);
            Thread thread = new Thread(dispatcher, "LoggerDispatcher-" + logger.getName());
            thread.setDaemon(true);
            thread.start();
            sDispatchers.put(logger.getName(), dispatcher);
          }
        }
      }
      return dispatcher;
    }

    private BlockingQueue<LoggingEvent> queue;
    private Logger logger;

    private Dispatcher(Logger logger) {
      this.logger = logger;
      // Bounded at 1000 events in fair order. When the queue is full, queue() blocks the logging
      // caller until the thread drains it.
      this.queue = new ArrayBlockingQueue(1000, true);
    }

    public void queue(Level level, String message) {
      try {
        queue.put(new LoggingEvent(logger.getClass().getName(), logger, level, message, null));
      } catch (InterruptedException ex) {
        // retry once, then restore the interrupt flag
        try {
          queue.put(new LoggingEvent(logger.getClass().getName(), logger, level, message, null));
        } catch (InterruptedException never) {
        }
        Thread.currentThread().interrupt();
      }
    }

    public void run() {
      while (true) {
        try {
          // Calls the appenders directly; the level was already checked by the caller. Loops until
          // interrupted.
          logger.callAppenders(queue.take());
        } catch (InterruptedException ex) {
          break;
        }
      }
    }

    /**
     * Writes on the calling thread whatever is still queued at that moment. Events already taken
     * by run() are written by that thread.
     */
    public synchronized void flush() {
      Collection<LoggingEvent> remains = new ArrayList();
      if (queue.drainTo(remains) > 0) {
        for (LoggingEvent event : remains) {
          logger.callAppenders(event);
        }
      }
    }

    private static class Flusher implements Runnable {
      public void run() {
        try {
          // An exception stops the remaining flushes and is swallowed, so shutdown continues.
          for (Iterator<Dispatcher> i = sDispatchers.values().iterator(); i.hasNext();) {
            (i.next()).flush();
          }
        } catch (Exception ignore) {
          // ignore
        }
      }
    }

    /**
     * Register a shutdown hook that flushes the queued events of all dispatchers.
     */
    public static void initShutdownHook() {
      // Each call registers a separate hook.
      Runtime.getRuntime().addShutdownHook(new Thread(new Flusher()));
    }
  }

  // ////////////////////////////////////////////////////////////
  // test
  // ////////////////////////////////////////////////////////////
  public static void main(String[] arg) {
    try {
      // Logger "Test", prefix "xx", level INFO.
      BCLog4JTrace t = new BCLog4JTrace("Test", "xx", "INFO", "c:/temp/YYYY.log");
      t.info("hello");
      int x = 0;
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

}
