/*
 * Builds one process-wide JMS topic connection and one queue connection from transport settings,
 * and rebuilds them after the server drops the link. The constructor fills a shared JNDI property
 * table, adding SSL keys when asked, and opens an InitialContext from it. It then creates and
 * starts the topic and queue connections through retry loops that look up each connection factory
 * by name. All of this state sits in static fields, so a later construction replaces what an
 * earlier one set up. When reconnect is enabled, the instance listens for failures on the topic
 * connection; onException starts a restore thread that holds the lock while it closes, recreates
 * and publishes both connections, and the getters wait on that lock whenever they find a null
 * connection.
 */
package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.security.TIBCOSecurity;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;

public class JMSConnectionHandler implements ExceptionListener {
  /**
   * Provider-specific JNDI environment keys written into the shared table by maybeSetupSSL;
   * SSL_PASSWORD is only read back, in setupConnectionFactory.
   */
  private static final String SECURITY_PROTOCOL =
    "com.tibco.tibjms.naming.security_protocol";
  private static final String SSL_TRUSTED_CERTS =
    "com.tibco.tibjms.naming.ssl_trusted_certs";
  private static final String SSL_IDENTITY =
    "com.tibco.tibjms.naming.ssl_identity";
  private static final String IDENTITY_ENCODING =
    "com.tibco.tibjms.naming.ssl_identity_encoding";
  private static final String SSL_PASSWORD =
    "com.tibco.tibjms.naming.ssl_password";
  private static final String SSL_VENDOR =
    "com.tibco.tibjms.naming.ssl_vendor";
  private static final String SSL_CIPHER_SUITES =
    "com.tibco.tibjms.naming.ssl_cipher_suites";
  private static final String SSL_TRACE =
    "com.tibco.tibjms.naming.ssl_trace";
  private static final String SSL_DEBUG_TRACE =
    "com.tibco.tibjms.naming.ssl_debug_trace";
  private static final String SSL_ENABLE_VERIFY_HOST =
    "com.tibco.tibjms.naming.ssl_enable_verify_host";
  private static final String SSL_EXPECTED_HOSTNAME =
    "com.tibco.tibjms.naming.ssl_expected_hostname";

  /**
   * Property that sets the startup retry limit in milliseconds; when it is absent the constructor
   * uses three times the default interval, 90000 ms.
   */
  public static final String JMS_CONNECTION_RECONNECT_ON_STARTUP_WAIT =
    "bc.jms.reconnectOnStartup.interval";
  public static final int JMS_CONNECTION_RECONNECT_DEFAULT_INTERVAL = 30000;

  // Timeout value meaning "retry forever"
  private static final int CONNECTION_RECONNECT_MAXCOUNT_FOREVER = -1;

  /**
   * Pause in milliseconds between tryLock attempts made by the restore thread.
   */
  protected static final int LOCK_THREAD_SLEEP_TIME = 1000;

  /**
   * Shared static state: every instance and every restore thread read and replace these fields, so
   * they always describe the most recently constructed or restored setup.
   */
  private static Hashtable sJNDIProperties;
  private static String sTopicConnectionFactory;
  private static String sQueueConnectionFactory;
  private static String sJMSClientID;
  private static QueueConnection sQueueConnection;
  private static TopicConnection sTopicConnection;
  private static InitialContext sInitialContext;
  private static String JMSUsername;
  private static String JMSPassword;
  private static BCTrace bcTrace;
  /**
   * Created only when reconnect is enabled; the restore thread holds it for the whole rebuild, and
   * the getters wait on it.
   */
  protected ReentrantLock lock;

  /**
   * Upper bound in milliseconds on how long the getters wait for a restore; the transport gives it
   * in minutes, so 5 becomes 300000 ms.
   */
  protected int mConnectionWaitTime;
  /**
   * Last failure text passed to closeConnections; the getters append it to their timeout
   * exception.
   */
  private static String mErrorMessage;
  
  /**
   * The order of steps matters: the JNDI properties, SSL ones included, must be complete before
   * the InitialContext is built, and the context must exist before either factory lookup. Each
   * failure is logged and rethrown as GtwyRuntimeException, so construction stops at the first
   * step that fails.
   */
  protected JMSConnectionHandler(final IJmsTransport transport, BCTrace trace) {
    String errMsg = null;
    String debugTrace = null;
    Exception exp = null;
    
    // A fresh table is created, so keys from an earlier construction, such as SSL settings, do not
    // carry over.
    sJNDIProperties = new Hashtable();
    
    String jndiUserName = null;
    String jndiPassword = null;
    String userName     = null;
    String password     = null;
    
    sJNDIProperties.put(Context.INITIAL_CONTEXT_FACTORY,
        transport.getJndiContextFactory());
    sJNDIProperties.put(Context.PROVIDER_URL,
        transport.getJndiContextUrl());
    
    jndiUserName = transport.getJndiName();
    userName     = transport.getJmsUsername();
    password     = transport.getJmsPassword();

    // The principal and credentials are added only when non-empty; otherwise the keys are left out
    // of the environment.
    if (!StringUtils.isEmpty(jndiUserName)) {
      sJNDIProperties.put(Context.SECURITY_PRINCIPAL, jndiUserName);
    }
    jndiPassword = transport.getJndiPassword();
    if (!StringUtils.isEmpty(jndiPassword)) {
      sJNDIProperties.put(Context.SECURITY_CREDENTIALS, jndiPassword);
    }

    sJMSClientID =  "";

    sTopicConnectionFactory = transport.getTopicConnFactory();
    sQueueConnectionFactory = transport.getQueueConnFactory();

    // This must run before the InitialContext is created, because it adds its keys to the same
    // table.
    maybeSetupSSL(transport, trace);

    try {
      sInitialContext = new InitialContext(sJNDIProperties);
    } catch (NamingException ex) {
      errMsg =
        "Error creating JNDI InitialContext";
      debugTrace =
        errMsg + ", parameter=" + sJNDIProperties;
      exp = ex;
      sThrowRuntimeException(errMsg, debugTrace, exp, trace);
    }

    // Default startup limit of 3 × 30000 = 90000 ms. Trace: failures at sleep totals 0, 30000 and
    // 60000 are retried; at 90000 the check 90000 < 90000 fails, so the fourth failed attempt
    // propagates.
    int DEFAULT_RETRY_INTERVAL = JMS_CONNECTION_RECONNECT_DEFAULT_INTERVAL * 3;
    
    int timeoutDuration =  PropertyUtil.sGetBCPropertyAsInteger(
        JMS_CONNECTION_RECONNECT_ON_STARTUP_WAIT, DEFAULT_RETRY_INTERVAL);
    
    boolean isReconnectEnabled = transport.isReconnectEnabled();
    
    // Converts minutes to milliseconds: a duration of 2 gives 120000 ms. Only the getters' wait
    // loop uses this value; the startup retries use timeoutDuration.
    mConnectionWaitTime = transport.getReconnectMaxDuration() * 60 * 1000;
    
    // The topic connection is created and started first. If that fails, the thrown runtime
    // exception ends construction before the queue connection is attempted.
    try {
      sTopicConnection =
          sCreateTopicConnection(sInitialContext,
              sTopicConnectionFactory, userName, password,
              sJMSClientID, isReconnectEnabled, timeoutDuration, trace);
      sTopicConnection.start();
    } catch (JMSException ex) {
      errMsg =
          "Error creating JMS Topic Connection";
      debugTrace =
          errMsg
              + ", parameters: "
              + " initial context parameter="
              + sJNDIProperties + " topicConnectionFactory="
              + sTopicConnectionFactory + " user name="
              + userName + " jmsClientID="
              + sJMSClientID;
      exp = ex;
      sThrowRuntimeException(errMsg, debugTrace, exp, trace);
    } catch (NamingException ex) {
      errMsg =
        "Error while looking up topic connection factory: "
            + sTopicConnectionFactory;
      debugTrace = errMsg;
      exp = ex;
      sThrowRuntimeException(errMsg, debugTrace, exp, trace);
    } catch (BoTransportException ex) {
      errMsg =
        "Error while looking up topic connection factory: "
            + sTopicConnectionFactory;
      debugTrace = errMsg;
      exp = ex;
      sThrowRuntimeException(errMsg, debugTrace, exp, trace);
    }
    
    try {
      sQueueConnection =
          sCreateQueueConnection(sInitialContext,
              sQueueConnectionFactory, userName, password,
              sJMSClientID, isReconnectEnabled, timeoutDuration, trace);
      sQueueConnection.start();
    } catch (JMSException ex) {
      errMsg =
          "Error creating JMS Queue Connection";
      debugTrace =
          errMsg
              + ", parameters: "
              + " initial context parameter="
              + sJNDIProperties + " queueConnectionFactory="
              + sQueueConnectionFactory + " user name="
              + userName + " jmsClientID="
              + sJMSClientID;
      exp = ex;
      sThrowRuntimeException(errMsg, debugTrace, exp, trace);
    } catch (NamingException ex) {
      errMsg =
        "Error while looking up queue connection factory: "
            + sQueueConnectionFactory;
      debugTrace = errMsg;
      exp = ex;
      sThrowRuntimeException(errMsg, debugTrace, exp, trace);
    } catch (BoTransportException ex) {
      errMsg =
        "Error while looking up queue connection factory: "
            + sQueueConnectionFactory;
      debugTrace = errMsg;
      exp = ex;
      sThrowRuntimeException(errMsg, debugTrace, exp, trace);
    }

    // Stored so the restore thread can recreate both connections with the same credentials.
    JMSUsername = userName;

    JMSPassword = password;

    // Replaces the static tracer that the getters and the restore thread use; the constructor's
    // own failures go to the trace argument instead.
    bcTrace = TracerFactory
        .getTracer("JMSBoCommunicator:");

    // If reconnection is set create a lock.
    // This lock will be used to block threads while the connection is being restored
    if (transport.isReconnectEnabled()) {
      // Only the topic connection gets this handler as its listener, so a lost link is detected
      // through it, while a restore rebuilds both connections.
      lock = new ReentrantLock();
      // Set a JMS connection lost handler to handle connection failure
      try {
        sTopicConnection.setExceptionListener(this);
      } catch (JMSException e) {
	// If this fails, the connections still work but are not restored automatically after a
	// failure.
	bcTrace.debug
	("Error: Could not set error handler for JMS connection. JMS connection retore not enabled. "
	 + e.getMessage());
      }
    }
  }

  /**
   * Adds SSL keys to the shared JNDI table only when the transport asks for SSL. The cipher suites
   * are stored as one comma-separated string, and the trace and verify flags are stored as Boolean
   * objects.
   */
  private static void maybeSetupSSL(final IJmsTransport transport, 
      BCTrace trace) {
    if (!transport.isUseSSL()) {
      return;
    }

    sJNDIProperties.put(SECURITY_PROTOCOL, "ssl");

    ICertificateCredential cred =
        transport.getRemoteServerIdentity();
    if (cred != null) {
      // The trusted certificates are copied one by one into a Vector, which is the collection
      // stored under the trusted-certs key.
      X509Certificate[] certs = cred.getTrustedCertificates();
      Vector cv = new Vector();
      for (int i = 0; i < certs.length; i++) {
        cv.add(certs[i]);
      }
      sJNDIProperties.put(SSL_TRUSTED_CERTS, cv);
    }
    // The security library's vendor name is stored whenever SSL is on.
    String vendor = TIBCOSecurity.getVendor();
    sJNDIProperties.put(SSL_VENDOR, vendor);

    if (transport.isStrongCiphersOnly()) {
      /*
       * restrict the connection to the cipher suites listed below
       */
      String sc =
        "TLS_RSA_WITH_AES_256_CBC_SHA,"
            + "TLS_RSA_WITH_AES_128_CBC_SHA,"
            + "TLS_DHE_RSA_WITH_AES_256_CBC_SHA,"
            + "TLS_DHE_RSA_WITH_AES_128_CBC_SHA,"
            + "TLS_DHE_DSS_WITH_AES_128_CBC_SHA,"
            + "TLS_DHE_DSS_WITH_AES_256_CBC_SHA";
      sJNDIProperties.put(SSL_CIPHER_SUITES, sc);
    }

    if (transport.isTrace()) {
      sJNDIProperties.put(SSL_TRACE, new Boolean(true));
      sJNDIProperties.put(SSL_DEBUG_TRACE, new Boolean(true));
    }

    // Host verification is always written, as true or false, while the expected host name is added
    // only when it is set.
    sJNDIProperties.put(SSL_ENABLE_VERIFY_HOST, new Boolean(transport.isVerifyHost()));
    String exphost = transport.getExpectedHost();
    if (exphost != null) {
      sJNDIProperties.put(SSL_EXPECTED_HOSTNAME, exphost);
    }
  }

  /**
   * Installs the trace's error-level stream as the SSL client tracer by reflection, so this
   * compiles and runs without that class present. It does nothing unless the trace is non-null
   * with error level on, and any failure, including a missing class, only logs an error.
   */
  private static void setupEMSTraceSink(BCTrace trace) {
    try {
      // Sets the EMS SSL client tracer through reflection
      if ((trace == null) || (!trace.isError()))
        return;
      Class tracerClass = Class.forName("com.tibco.tibjms.TibjmsSSL");
      Method m = tracerClass.getMethod("setClientTracer",
          new Class[]{PrintStream.class});

      m.invoke(null, new Object[]{trace.asStream(BCTraceLevel.ERROR)});
    } catch (Exception e) {
      if ((trace != null) && (trace.isError()))
        trace.error("TIBCO EMS libraries not found");
    }
  }

  /*
   * This function creates a Queue Connection from the given details. It also takes care of enabling retries on disconnect from server.
   */
  private static QueueConnection sCreateQueueConnection(
      InitialContext initialContext, String queueFactoryName,
      String jndiUserName, String jndiPassword, final String jmsClientID, boolean retryEnabled
      ,long timeoutDuration, BCTrace trace) throws JMSException,
      NamingException, BoTransportException {
    // Loops until a connection object exists. Each round looks up the factory by name and creates
    // an XA or plain connection, using credentials only when the user name is non-empty. JMS and
    // naming failures are retried every 30000 ms while retry is enabled and either the limit is -1
    // (forever) or the summed sleep time is still below the limit; otherwise they are rethrown. A
    // null factory name skips the loop and returns null.
    Object object;
    Object connection = null;
    boolean xa = false;

    // Create the connection
    if (queueFactoryName != null) {
      // 1. Lookup the QueueConnectionFactory
      QueueConnectionFactory qcf = null;
      //Interval in miliseconds
      int reconnectInterval = JMS_CONNECTION_RECONNECT_DEFAULT_INTERVAL;
      // Counts only sleep time; time spent in the lookup and create calls is not added.
      int reconnectTime = 0; // Time reconnected in miliseconds
      do {
	try{
	  object = initialContext.lookup(queueFactoryName);
	  if (object == null) {
	    throw new BoTransportException("JNDI lookup of '" + queueFactoryName
		+ "' returned null");
	  }
	  if (!(object instanceof QueueConnectionFactory)) {
	    throw new BoTransportException("JNDI lookup of '" + queueFactoryName
		+ "' returned an instance of: "
		+ object.getClass().getName() + ", expecting: "
		+ QueueConnectionFactory.class.getName());
	  }
	  qcf = (QueueConnectionFactory) object;

	  // 2. Create the Queue Connection
	  if (jndiUserName != null && jndiUserName.length() > 0) {
	    // The XA call is chosen when the factory also implements the XA interface; the result is
	    // still returned as a QueueConnection, which the JMS XA queue connection type extends.
	    if (qcf instanceof XAQueueConnectionFactory) {
	      connection = ((XAQueueConnectionFactory) qcf)
		  .createXAQueueConnection(jndiUserName,
		      jndiPassword);
	      xa = true;
	    } else {
	      connection = qcf.createQueueConnection(jndiUserName,
		  jndiPassword);
	    }
	  } else {
	    if (qcf instanceof XAQueueConnectionFactory) {
	      connection = ((XAQueueConnectionFactory) qcf)
		  .createXAQueueConnection();
	      xa = true;
	    } else {
	      connection = qcf.createQueueConnection();
	    }
	  }
	}catch (JMSException e) {
	  //Retry only if reconnection is enabled
	  if(retryEnabled && (timeoutDuration==CONNECTION_RECONNECT_MAXCOUNT_FOREVER
	      || reconnectTime < timeoutDuration)  )
	  {
	    // With a limit of -1, as the restore thread passes, this branch is always taken, so the
	    // loop ends only on success or on a BoTransportException.
	    trace.error
	    ("Error connecting to JMS Server."
	     + e.getMessage()
	     + " . Attempting to reconnect.");


	    // if enabled retry to connect if timeout not reached
	    reconnectTime = reconnectTime + reconnectInterval;
	    // An interrupt during the sleep is swallowed, and the loop goes on with the next attempt.
	    try {
	      Thread.sleep(reconnectInterval);
	    } catch (InterruptedException e1) {
	    }
	  }
	  else
	  {
	    throw e;
	  }
	} catch( NamingException e)
	{
	  //Retry only if reconnection is enabled
	  if(retryEnabled && (timeoutDuration==CONNECTION_RECONNECT_MAXCOUNT_FOREVER
	      || reconnectTime < timeoutDuration)  )
	  {
	    trace.error
	    ("Error connecting to JMS Server."
	     + e.getMessage()
	     + " . Attempting to reconnect.");


	    // if enabled retry to connect if timeout not reached
	    reconnectTime = reconnectTime + reconnectInterval;
	    try {
	      Thread.sleep(reconnectInterval);
	    } catch (InterruptedException e1) {
	    }
	  }
	  else
	  {
	    throw e;
	  }
	}
      }while(connection ==null);
    }
    return (QueueConnection) connection;
  }

  /*
   * This function creates a Topic Connection from the given details. It also takes care of enabling retries on disconnect from server.
   */
  private static TopicConnection sCreateTopicConnection(
      InitialContext initialContext, String topicFactoryName,
      String jndiUserName, String jndiPassword,
      final String jmsClientID, boolean retryEnabled, long timeoutDuration,
      BCTrace trace) throws JMSException, NamingException,
  BoTransportException {

    // Uses the same lookup, create and retry scheme as the queue helper, for topic connections.
    // The two helpers keep separate counters, so at startup each may use the full limit.
    Object object;
    Object connection = null;
    boolean xa = false;

    if (topicFactoryName != null) {
      // 1. Lookup the TopicConnectionFactory
      TopicConnectionFactory tcf = null;
      //Interval in miliseconds
      int reconnectInterval = JMS_CONNECTION_RECONNECT_DEFAULT_INTERVAL;
      int reconnectionTime = 0; // Time reconnected in miliseconds
      do {
	try{
	  object = initialContext.lookup(topicFactoryName);
	  if (object == null) {
	    throw new BoTransportException("JNDI lookup of '" + topicFactoryName
		+ "' returned null");
	  }

	  if (!(object instanceof TopicConnectionFactory)) {
	    throw new BoTransportException("JNDI lookup of '" + topicFactoryName
		+ "' returned an instance of: "
		+ object.getClass().getName() + ", expecting: "
		+ TopicConnectionFactory.class.getName());
	  }

	  tcf = (TopicConnectionFactory) object;

	  // 2. Create the Topic Connection
	  if (jndiUserName != null && jndiUserName.length() > 0) {
	    if (tcf instanceof XATopicConnectionFactory) {
	      connection = ((XATopicConnectionFactory) tcf)
		  .createXATopicConnection(jndiUserName,
		      jndiPassword);
	      xa = true;
	    } else {
	      connection = tcf.createTopicConnection(jndiUserName,
		  jndiPassword);
	    }
	  } else {
	    if (tcf instanceof XATopicConnectionFactory) {
	      connection = ((XATopicConnectionFactory) tcf)
		  .createXATopicConnection();
	      xa = true;
	    } else {
	      connection = tcf.createTopicConnection();
	    }
	  }
	} catch (JMSException e) {
	  //Retry only if reconnection is enabled
	  if( retryEnabled && (timeoutDuration==CONNECTION_RECONNECT_MAXCOUNT_FOREVER 
	      || reconnectionTime < timeoutDuration)  )
	  {
	    trace.error
	    ("Error connecting to JMS Server." 
		+ e.getMessage()
		+ " . Attempting to reconnect."); 

	    // if enabled retry to connect if timeout not reached
	    reconnectionTime = reconnectionTime + reconnectInterval;
	    try {
	      Thread.sleep(reconnectInterval);
	    } catch (InterruptedException e1) {
	    }
	  }
	  else
	  {
	    throw e;
	  }
	}catch (NamingException e)
	{
	  //Retry only if reconnection is enabled
	  if( retryEnabled && (timeoutDuration==CONNECTION_RECONNECT_MAXCOUNT_FOREVER 
	      || reconnectionTime < timeoutDuration)  )
	  {
	    trace.error
	    ("Error connecting to JMS Server." 
		+ e.getMessage()
		+ " . Attempting to reconnect."); 

	    // if enabled retry to connect if timeout not reached
	    reconnectionTime = reconnectionTime + reconnectInterval;
	    try {
	      Thread.sleep(reconnectInterval);
	    } catch (InterruptedException e1) {
	    }
	  }
	  else
	  {
	    throw e;
	  }
	}
      }while(connection == null);
    }
    return (TopicConnection) connection;
  }

  /**
   * Calls setSSLPassword(String) on the factory through reflection, passing the SSL password held
   * in the context's environment. Any failure, including a factory that lacks the method, becomes
   * a JMSException that carries only the message text.
   */
  private static void setupConnectionFactory(
      InitialContext initialContext, ConnectionFactory connectionFactory) throws JMSException {
    try {
      Hashtable env = initialContext.getEnvironment();

      // Reflection
      Class factoryClass = connectionFactory.getClass();

      Method m = factoryClass.getMethod("setSSLPassword", new Class[]{String.class});

      m.invoke(connectionFactory, new Object[]{(String) env.get(SSL_PASSWORD)});
    } catch (Exception e) {
      throw new JMSException(e.getMessage());
    }
  }

  /**
   * Returns the existing QueueConnection instance. If there is none,
   * waits for the connection to be restored.
   * 
   * @return QueueConnection
   * @throws JMSException
   */
  public QueueConnection getQueueConnection() throws JMSException {
    // Returns at once when the connection exists. Otherwise a restore is in progress: the method
    // tries the lock for up to 30000 ms at a time and releases it at once when it gets it, because
    // the restore thread keeps the lock until both connections are published. The loop ends when
    // the lock is acquired or when the summed wait reaches mConnectionWaitTime; with 120000 ms
    // that allows four tries, and with 0 it allows one.
    long reconnectInterval = JMS_CONNECTION_RECONNECT_DEFAULT_INTERVAL;
    long connectionTime = 0;
    if (sQueueConnection == null) {
      boolean lockAcquired = false;
      do {
	bcTrace.error("JMS connection lost. Wait till the connection is restored.");
	// The lock will be free only when the connection re-established 

	/*
           try to obtain a lock to proceed 
	   If threads does not get the lock, they will be blocked here

	 */
	try {

	  // An interrupt leaves lockAcquired false but still counts as a full interval toward the
	  // timeout.
	  lockAcquired = lock.tryLock(reconnectInterval, TimeUnit.MILLISECONDS);

	}catch (InterruptedException e) {
	} finally{
	  if(lockAcquired)
	    lock.unlock();
	}
	connectionTime = connectionTime + reconnectInterval;
      }while(!lockAcquired && connectionTime < mConnectionWaitTime);

      // The field is checked again after the wait, so a timeout and a restore that still failed
      // both end in this exception.
      if(sQueueConnection==null)
      {
	throw new JMSException("Timeout waiting to connect to JMS server."+mErrorMessage);
      }

      bcTrace.error("Connection restored.");
      return sQueueConnection;
    } else {
      return sQueueConnection;
    }

  }

  /**
   * Returns the existing TopicConnection instance. If there is none,
   * waits for the connection to be restored.
   * 
   * @return TopicConnection
   * @throws JMSException
   */
  public TopicConnection getTopicConnection() throws JMSException {
    // Mirrors getQueueConnection for the topic connection, with the same lock-based wait, interval
    // and timeout, and the same exception when the field is still null.
    int reconnectInterval = JMS_CONNECTION_RECONNECT_DEFAULT_INTERVAL;
    if (sTopicConnection == null) {
      long connectionTime = 0;
      boolean lockAcquired = false;
      do{
	// The lock will be free only when the connection re-established 

	/*
           try to obtain a lock to proceed 
	   If threads does not get the lock, they will be blocked here

	 */
	bcTrace.error("JMS connection lost. Wait till the connection is restored.");
	try {
	  lockAcquired =lock.tryLock(reconnectInterval,
	      TimeUnit.MILLISECONDS);
	} catch (InterruptedException e) {
	} finally{
	  if(lockAcquired)
	    lock.unlock();
	}

	connectionTime = connectionTime + reconnectInterval;
      }while(!lockAcquired && connectionTime < mConnectionWaitTime);

      if(sTopicConnection==null)
      {
	throw new JMSException("Timeout waiting to connect to JMS server."+mErrorMessage);
      }
      bcTrace.error("Connection restored.");
      return sTopicConnection;
    } else {
      return sTopicConnection;
    }
  }

  /**
   * Logs the detailed text and the cause, then always throws, so code after a call to it is not
   * reached; only the short message goes into the exception.
   */
  private static void sThrowRuntimeException(String errMsg, String debugTrace,
      Exception cause, BCTrace trace) {
    trace.debug(debugTrace);
    trace.trace(cause);
    throw new GtwyRuntimeException(errMsg, cause);
  }

  /**
   * Looks up the name in the shared context, so it needs a constructed handler and no shutdown
   * since. The cast fails if the bound object is not a Destination.
   */
  public Destination lookupDestination(String destinationName)
      throws NamingException {
    return (Destination) sInitialContext.lookup(destinationName);
  }

  /**
   * Clears the settings and closes the context before closing the connections, ignoring close
   * errors. Passing null keeps the last recorded error text.
   */
  public static void sShutdown() {
    sJNDIProperties = null;
    sTopicConnectionFactory = null;
    sQueueConnectionFactory = null;
    sJMSClientID = null;
    try {
      if (sInitialContext != null) {
        sInitialContext.close();
      }
    } catch (NamingException e) {
      // close failures are ignored
    }
    sInitialContext = null;
    closeConnections(null);
  }

  // Closes both connections and records the error message reported to waiting callers
  protected static void closeConnections(String errorMessage)
  {
    // A null message leaves the previously recorded text in place.
    if(errorMessage!=null){
      mErrorMessage = errorMessage;
    }
    // Both fields are nulled in finally, so after the call both are null even when a close throws.
    try {
      if (sQueueConnection != null) {
	sQueueConnection.close();
      }
      if (sTopicConnection != null) {
	sTopicConnection.close();
      }
    } catch (JMSException e) {
      // close failures are ignored
    } finally{
      sQueueConnection =null;
      sTopicConnection = null;
    }
  }

  /**
   * Has the restore thread close and clear both connections and record the failure text under the
   * lock before restoring, so waiting getters can report it.
   */
  public void onException(JMSException jmse) {

    // Called on a failure of the topic connection. It only starts a restore thread and returns, so
    // each reported failure gets its own thread, and such threads take turns through the lock.
    bcTrace.error("Connection with JMS server terminated.");

    JMSConnectionRestoreThread connectionRestoreThread =
      new JMSConnectionRestoreThread(this);
    // The text is set before start, so the thread has it when it closes the connections.
    connectionRestoreThread.mCloseMessage = jmse.getMessage();
    connectionRestoreThread.start();
  }

  /* 
     This thread tries to create the connection.
     It will run only once as the connection is re-established.
   */
  class JMSConnectionRestoreThread extends Thread {

    /**
     * Listener to attach to the new topic connection; onException passes the handler itself.
     */
    ExceptionListener mExceptionListener;
    /**
     * Failure text that closeConnections records once the lock is held.
     */
    String mCloseMessage;
    public JMSConnectionRestoreThread(ExceptionListener exceptionListener) {
      this.mExceptionListener = exceptionListener;
    }
    /**
     * Polls tryLock every second until it holds the lock, then closes and nulls both shared
     * connections and rebuilds them with unlimited retries. It publishes the new connections,
     * re-registers the listener and releases the lock in finally.
     */
    public  void run() {
      QueueConnection queueConnection = null;
      TopicConnection topicConnection = null;
      boolean lockStatus = false;

      // Interval in miliseconds
      int reconnectInterval = 1000;

      lockStatus = lock.tryLock();
      while (false == lockStatus) {
	try {

	  Thread.currentThread();
	  // Make the thread sleep till we get a chance to obtain the lock
	  Thread.sleep(LOCK_THREAD_SLEEP_TIME);

	} catch (Exception e) {
	}
	lockStatus = lock.tryLock();

      }
      // The connections are closed under the lock, so any getter that then sees null blocks on the
      // lock until the new connections are published.
      closeConnections(mCloseMessage);

      try {

	do {	    	  

	  bcTrace.error(" Trying to restore JMS connection");

	  // With a limit of -1, the helpers retry JMS and naming errors internally without end; this
	  // outer loop catches everything else, such as a BoTransportException or a failed start.
	  try {
	    // Create the queue connection.
	    queueConnection =
	      sCreateQueueConnection(
		  sInitialContext,
		  sQueueConnectionFactory,
		  JMSUsername,
		  JMSPassword,
		  sJMSClientID,
		  true ,-1, bcTrace);

	    // Create the topic connection. 
	    topicConnection =
	      sCreateTopicConnection(
		  sInitialContext,
		  sTopicConnectionFactory,
		  JMSUsername,
		  JMSPassword,
		  sJMSClientID,
		  true, -1, bcTrace);

	    queueConnection.start();
	    topicConnection.start();

	  } catch (Exception e) {

	    // Clears the shared fields and closes any partly built new connections, so the next round
	    // starts from nothing. Passing null keeps the recorded error text.
	    closeConnections(null);
	    try {
	      if (queueConnection != null) {
		queueConnection.close();
	      }
	    } catch (JMSException e1) {
	    }
	    try {
	      if (topicConnection != null) {
		topicConnection.close();
	      }
	    } catch (JMSException e1) {
	    }
	    queueConnection = null;
	    topicConnection = null;

	    try {
	      Thread.sleep(reconnectInterval);
	    } catch (InterruptedException e1) {
	    }

	  }
	  // Retry until both connections are created

	} while ( queueConnection ==null || topicConnection==null);

	bcTrace.error(" JMS connection restored.");
	// Published only after both connections are created and started, and before the lock is
	// released, so a getter that gets the lock finds both fields set.
	sQueueConnection = queueConnection;
	sTopicConnection = topicConnection;

	try {
	  sTopicConnection.setExceptionListener(this.mExceptionListener);
	} catch (JMSException e) {
	  bcTrace.error("Error: Cound not set error handler for JMS connection. JMS connection retore not enabled. "
	      +e.getMessage());
	}


      } finally {
	// Released even if listener setup or another step throws, so getters are not left blocked
	// after the restore ends.
	lock.unlock();
      }

    }
  }
}
