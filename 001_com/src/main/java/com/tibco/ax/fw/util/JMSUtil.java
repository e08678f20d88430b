package com.tibco.ax.fw.util;

import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.UACFactory;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.systems.IServerProperties;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton holding one JNDI context plus one shared topic connection and one shared queue
 * connection. It registers itself as the exception listener on both connections so that a
 * connection failure triggers a reconnect.
 */
public class JMSUtil implements ExceptionListener {

	private static final String SECURITY_PROTOCOL = "com.tibco.tibjms.naming.security_protocol";
	private static final String SSL_TRUSTED_CERTS = "com.tibco.tibjms.naming.ssl_trusted_certs";
	private static final String SSL_IDENTITY = "com.tibco.tibjms.naming.ssl_identity";
	private static final String IDENTITY_ENCODING = "com.tibco.tibjms.naming.ssl_identity_encoding";
	private static final String SSL_PASSWORD = "com.tibco.tibjms.naming.ssl_password";
	private static final String SSL_VENDOR = "com.tibco.tibjms.naming.ssl_vendor";
	private static final String SSL_CIPHER_SUITES = "com.tibco.tibjms.naming.ssl_cipher_suites";    
	private static final String SSL_TRACE = "com.tibco.tibjms.naming.ssl_trace";
	private static final String SSL_DEBUG_TRACE = "com.tibco.tibjms.naming.ssl_debug_trace";
	private static final String SSL_ENABLE_VERIFY_HOST = "com.tibco.tibjms.naming.ssl_enable_verify_host";
	private static final String SSL_EXPECTED_HOSTNAME = "com.tibco.tibjms.naming.ssl_expected_hostname";

	//will hold the JMS transport object
	private IJmsTransport jmsTransport;

	//the JNDI context
	private InitialContext jndiContext = null;

	//the naming error raised when the JNDI context could not be created
	private NamingException jndiError = null;

	//connection objects
	private static TopicConnection topicConnection =  null;
	/**
	 * These connection fields are static, so they are shared by every caller. Only close() sets
	 * them back to null, after which the next getter builds a new connection.
	 */
	private static QueueConnection queueConnection =  null;

	//singleton instance
	private static JMSUtil jmsUtil_instance = null;

	//tracer
	BCTrace mTrace = TracerFactory.getTracer();

	//records when there last was an exception with the JMS connection.
	public volatile  long last_error_timestamp = 0;


	// JMS Destination cache
	/**
	 * flag to enable/disable this Destination caching feature
	 */
	private static boolean isCachingEnabled = true;

	/**
	 * flag to use WeakReference or SoftReference
	 */
	private static boolean isWeakCache = true;

	/**
	 * store the cache
	 */
	private static Map<String, Reference<Destination>> cache  =
			new ConcurrentHashMap<String, Reference<Destination>>(0);
	static {

		// Runs once at class load. If anything here throws, the defaults of caching on and weak
		// references stay in effect.
		try {
			//get the system store.
			IRepository repo = ConfigurationRepository.dft().open(
					UACFactory.dft().createContext("bcengine-userid=402880e60aab9dcd010aaba023cb03a9"));
			IServerProperties gcrBcProps = repo.getSystemStore().getServerInfo().getBcProperties();

			if (null != gcrBcProps) {
				
				Object local = gcrBcProps.getPropertyValue("bc.jms.destination.cache");
				// A missing property means caching is on. Any value other than "true"
				// (case-insensitive) turns it off, so "yes" or "1" disables caching.
				String strVal = (null == local) ? "true" : local.toString();
				isCachingEnabled = Boolean.parseBoolean(strVal);

				local = gcrBcProps.getPropertyValue("bc.jms.destination.cache.strategy");
				strVal =  (null == local) ? "weak" : local.toString();

				//a system property overrides the configured strategy
				strVal = System.getProperty("com.tibco.bc.jms.destination.cache.strategy", strVal);
				// Any strategy other than "weak" (case-insensitive) selects SoftReference, for
				// example "soft" or a misspelling. The system property override is only read when
				// server properties exist.
				isWeakCache = ("weak".equalsIgnoreCase(strVal)) ? true : false;

				
			} else {
				//no server properties, fall back to the system property
				isCachingEnabled = Boolean.parseBoolean(System.getProperty("bc.jms.destination.cache", "true"));
			}
			
		} catch (Throwable t) {
			// dont care, but trace it
			BCTrace trc = TracerFactory.getTracer();
			trc.info("\"bc.jms.destination.cache\" defaulted to true");
			trc.info("\"bc.jms.destination.cache.strategy\" defaulted to weak");
		}

	}
	// End of caching feature



	/** A singleton method to fetch a JMSUtil instance.  Guaranteed that
	 * only one thread may access this method at a time. 
	 * The instance is created with the given transport on first call.
	 * @return A JMSUtil instance. */
	public static synchronized JMSUtil getInstance(IJmsTransport jmsTransport) {
		// Only the first caller's transport is used. Later arguments are ignored until
		// shutdownDefaultInstance() clears the instance.
		if(jmsUtil_instance == null){

			jmsUtil_instance = new JMSUtil( jmsTransport );
		}
		return jmsUtil_instance;
	}



	// Construct the object using the JMSTransport object
	private JMSUtil(IJmsTransport jmsTransport) {
		this.jmsTransport = jmsTransport;
		setInitialContext(this.jmsTransport);

	}

	private void setInitialContext(IJmsTransport jmsTransport) {
		// The JNDI environment built here is passed directly to the InitialContext constructor
		// below.
		Hashtable sJNDIProperties = new Hashtable();
		sJNDIProperties.put(Context.INITIAL_CONTEXT_FACTORY, jmsTransport.getJndiContextFactory());
		sJNDIProperties.put(Context.PROVIDER_URL, jmsTransport.getJndiContextUrl());		
		sJNDIProperties.put(Context.SECURITY_PRINCIPAL, jmsTransport.getJndiName());
		sJNDIProperties.put(Context.SECURITY_CREDENTIALS, jmsTransport.getJndiPassword());
		sJNDIProperties.put(Context.SECURITY_AUTHENTICATION, "simple");

		// The SSL naming keys are added only when the transport asks for SSL.
		if (jmsTransport.isUseSSL()) {
			setSecurityParams(sJNDIProperties);
		}

		try {
			jndiContext = new InitialContext(sJNDIProperties);
		} catch (NamingException e) {			
			jndiError = e;
			mTrace.error("Error creating JNDI context: " + jmsTransport.getJndiContextUrl());
		}
	}

	private Object lookupJndi(String name) throws NamingException {
		if (jndiContext == null) {
			throw jndiError;
		}
		return jndiContext.lookup(name);
	}

	private void setSecurityParams(Hashtable sJNDIProperties) {
		sJNDIProperties.put(SECURITY_PROTOCOL, "ssl");
		
		// Trusted certificates are passed on only when a remote server identity is configured.
		// They are passed as a Vector copied from the credential's array.
		ICertificateCredential cred = jmsTransport.getRemoteServerIdentity();
		if (cred != null) {
			X509Certificate[] certs = cred.getTrustedCertificates();
			Vector<X509Certificate> cv = new Vector<X509Certificate>();
			for (int i = 0; i < certs.length; i++) {
				cv.add(certs[i]);
			}
			sJNDIProperties.put(SSL_TRUSTED_CERTS, cv);

		}
		if (jmsTransport.isStrongCiphersOnly()) {
			String sc = "TLS_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_RSA_WITH_AES_256_CBC_SHA,TLS_DHE_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_DSS_WITH_AES_128_CBC_SHA,TLS_DHE_DSS_WITH_AES_256_CBC_SHA,TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,TLS_DHE_DSS_WITH_AES_128_GCM_SHA256,TLS_DHE_DSS_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384";
			// A non-empty system property replaces the whole built-in list and is passed as-is. If
			// it is unset or empty, the default comma-separated list is kept.
			String scOverride = System.getProperty("bc.ems.strong.ciphers");
			if (StringUtils.isNotEmpty(scOverride)) {
				sc = scOverride;
			}
			sJNDIProperties.put(SSL_CIPHER_SUITES, sc);
		}
		if (jmsTransport.isTrace()) {
			sJNDIProperties.put(SSL_TRACE, true);
			sJNDIProperties.put(SSL_DEBUG_TRACE, true);
		}
		// Host verification is always set explicitly once SSL is on. The expected hostname is
		// added only when one is configured.
		sJNDIProperties.put(SSL_ENABLE_VERIFY_HOST, jmsTransport.isVerifyHost());
		if (jmsTransport.getExpectedHost() != null) {
			sJNDIProperties.put(SSL_EXPECTED_HOSTNAME, jmsTransport.getExpectedHost());
		}
	}



	/** Returns a TopicSession.  This will create a TopicConnection if none exist.
	 * If an exception happens it is thrown.  The session is created without transacting
	 * and the Auto Acknowledge feature is enabled.*/
	public synchronized TopicSession  getTopicSession() throws JMSException, B2BException, NamingException{ 
		// Each call opens a new non-transacted, auto-acknowledge session on the shared connection.
		return getTopicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
	}


	/** Get a TopicConnection.  If a topic connection has already been created it is returned.*/
	public synchronized TopicConnection getTopicConnection() throws JMSException, NamingException, B2BException{
		//If an existing connection exists return it.
		if(topicConnection != null){
			// The cached connection is returned as-is until close() resets the field.
			return topicConnection;		
		}

		//get the topic connection factory, then the connection
		String topicFactoryName = jmsTransport.getTopicConnFactory();
		Object object = lookupJndi(topicFactoryName);
		if (object == null)
			throw new B2BException("JNDI lookup of '" + topicFactoryName + "' returned null");
		// The lookup result is checked before the cast so that a misconfigured name fails with a
		// B2BException naming the class actually found.
		if (!(object instanceof TopicConnectionFactory))
			throw new B2BException("JNDI lookup of '" + topicFactoryName + "' returned an instance of: " +
					object.getClass().getName() +
					", expecting: " + TopicConnectionFactory.class.getName());
		TopicConnectionFactory factory = (TopicConnectionFactory)object;
		String jmsUserName = jmsTransport.getJmsUsername();
		String jmsPassword = jmsTransport.getJmsPassword();
		// Credentials are used only when a non-empty username is configured. In that case the
		// password is passed even if it is null.
		if ((jmsUserName != null) && (jmsUserName.length() > 0)) {
			// An XA-capable factory is used through its XA method. The XA connection returned is
			// still a TopicConnection.
			if (factory instanceof XATopicConnectionFactory) {
				topicConnection = ((XATopicConnectionFactory)factory).createXATopicConnection(jmsUserName, jmsPassword);
			} else {
				topicConnection = factory.createTopicConnection(jmsUserName, jmsPassword);
			}
		} else {
			if (factory instanceof XATopicConnectionFactory) {
				topicConnection = ((XATopicConnectionFactory)factory).createXATopicConnection();
			} else {
				topicConnection = factory.createTopicConnection();
			}
		}
		// Lets onException() close and rebuild the connections when the provider reports a
		// failure.
		topicConnection.setExceptionListener(this);
		mTrace.info("Established topic connection to JMS: " + jmsTransport.getJndiContextUrl());

		if(topicConnection.getClientID() != null){
			mTrace.info("Client ID: " + topicConnection.getClientID());
		}

		return topicConnection;
	}

	/** Gets or creates a Topic */
	public Topic getOrCreateTopic(TopicSession topicSession, String topicName) throws JMSException, B2BException{

		// A null name returns null without touching the cache or JNDI.
		if(topicName != null){
			return (Topic)getOrCreateDestination(topicSession, topicName, false);
		} 
		return null;
	}

	/** Returns a QueueSession.  This will create a QueueConnection if none exist.
	 * If an exception happens it is thrown.  The session is created without transacting
	 * and the Auto Acknowledge feature is enabled.*/
	public synchronized QueueSession  getQueueSession() throws JMSException, B2BException, NamingException{
		return getQueueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	/** Get a QueueConnection.  If a queue connection has already been created it is returned.*/
	public synchronized QueueConnection getQueueConnection() throws JMSException, NamingException, B2BException{
		//If an existing connection exists return it.
		if(queueConnection != null){
			return queueConnection;		
		}

		//get the queue connection factory, then the connection
		String queueFactoryName = jmsTransport.getQueueConnFactory();
		Object object = lookupJndi(queueFactoryName);
		if (object == null)
			throw new B2BException("JNDI lookup of '" + queueFactoryName + "' returned null");
		// Same type check as for topics: anything other than a QueueConnectionFactory is rejected
		// with its actual class.
		if (!(object instanceof QueueConnectionFactory))
			throw new B2BException("JNDI lookup of '" + queueFactoryName + "' returned an instance of: " +
					object.getClass().getName() +
					", expecting: " + QueueConnectionFactory.class.getName());
		QueueConnectionFactory factory = (QueueConnectionFactory)object;
		String jmsUserName = jmsTransport.getJmsUsername();
		String jmsPassword = jmsTransport.getJmsPassword();
		// Same credential rule as for topics: the username decides, and the password may be null.
		if ((jmsUserName != null) && (jmsUserName.length() > 0)) {
			if (factory instanceof XAQueueConnectionFactory) {
				queueConnection = ((XAQueueConnectionFactory)factory).createXAQueueConnection(jmsUserName, jmsPassword);
			} else {
				queueConnection = factory.createQueueConnection(jmsUserName, jmsPassword);
			}
		} else {
			if (factory instanceof XAQueueConnectionFactory) {
				queueConnection = ((XAQueueConnectionFactory)factory).createXAQueueConnection();
			} else {
				queueConnection = factory.createQueueConnection();
			}
		}
		queueConnection.setExceptionListener(this);
		mTrace.info("Established queue connection to JMS: " + jmsTransport.getJndiContextUrl());

		if(queueConnection.getClientID() != null){
			mTrace.info("Client ID: " + queueConnection.getClientID());
		}

		return queueConnection;
	}

	/** Gets or creates a Queue. */
	public javax.jms.Queue getOrCreateQueue(QueueSession queueSession, String queueName) throws JMSException, B2BException{

		// A null name returns null without touching the cache or JNDI.
		if(queueName != null){
			return (javax.jms.Queue)getOrCreateDestination(queueSession, queueName, true);
		} 
		return null;
	}

	/**
	 *
	 * Returns a Destination for the given name, re-using a cached
	 * instance when caching is enabled.
	 *
	 * The Destination is first resolved through JNDI; if that lookup
	 * fails it is created from the given session, or from a new
	 * session when none is given.
	 *
	 * @param session (OPTIONAL) specify a valid JMS session, if 
	 *			you have already.
	 * @param name required string, the name of the Destination
	 * @param isQueue flag, QUEUE if true, Topic otherwise
	 * @return a valid instance for the requested Destination.
	 */
	private synchronized Destination getOrCreateDestination(Session session, String name, boolean isQueue) throws JMSException, B2BException {

		// Resolution order is cache first, then JNDI, then creation from a session.
		Object o = null;

		// first, controlled by config. key "bc.jms.destination.cache"
		if (isCachingEnabled) {
			// if caching is enabled check if this destination is available in cache
			Reference<Destination> reference = cache.get(name);
			if (null != reference) {
				// The referent may already have been garbage-collected. A null result falls
				// through to a fresh resolve.
				o = reference.get();
			}
		}

		if (null == o) {
			// second, try to resolve the Destination through the provider's JNDI
			try {
				o = (Destination) lookupJndi(name);
			} catch (NamingException ne) {
				// third, fall back to createQueue() or createTopic()
				// when the JNDI lookup fails
				if (null == o) {
					try {
						Session ownSession = null;
						if (null == session) {
							// When no session is supplied, one is opened on the shared connection
							// of the matching kind and closed once the destination is created.
							ownSession = (isQueue) ? getQueueSession() : getTopicSession();
							session = ownSession;
						}
						try {
							o = (isQueue) ? session.createQueue(name) : session.createTopic(name);
						} finally {
							if (null != ownSession) {
								ownSession.close();
							}
						}
					} catch (NamingException re) {
						// The logged message comes from the failed JNDI lookup. A JMSException
						// from creating the destination is not wrapped and propagates as-is.
						mTrace.error("Error working with JMS destination : "+ne.getMessage());
						throw new B2BException("JMS error ", re);
					}
				}			 
			}

			if (isCachingEnabled) {
				// cache using a WeakReference or SoftReference, depending on the configured strategy
				Reference<Destination> destReference = (isWeakCache) ? new WeakReference(o) : new SoftReference(o);
				//clear destination if exist
				cache.remove(name);
				cache.put(name, destReference);
			}
		}
		return (Destination) o;
	}

	/** Closes the existing connections, ignoring any exception, and clears the destination cache.*/
	public synchronized void close(){
		//If an existing connection exists close it.
		if(topicConnection != null){

			// Exceptions are ignored so the queue connection is still closed and both fields are
			// still reset.
			try{
				topicConnection.close();
			}catch(Exception e){
				//Don't inform the client of the exception
			}
			topicConnection = null;
		}

		//If an existing connection exists close it.
		if(queueConnection != null){

			try{
				queueConnection.close();
			}catch(Exception e){
				//Don't inform the client of the exception
			}
			queueConnection = null;
		}
		// Cleared so that destinations are resolved again after a reconnect.
		cache.clear();
	}



	/** Helper method, used by the shutdown software to terminate all data structures. */
	public static void shutdownDefaultInstance() {
		if(jmsUtil_instance != null){
			jmsUtil_instance.close();
			if (jmsUtil_instance.jndiContext != null) {
				try {
					jmsUtil_instance.jndiContext.close();
				} catch (NamingException e) {
					//Don't inform the client of the exception
				}
			}
		}
		// The next getInstance() builds a new instance with a new JNDI context from the transport
		// it is given.
		jmsUtil_instance = null;
	}


	/** Listener for JMS connection exceptions; closes and re-establishes the connections. */
	public synchronized void onException(JMSException ex) {
		mTrace.error("Exception with JMS connection");
		mTrace.error(ex);
		// Recorded before reconnecting, so callers can see when the last failure happened.
		last_error_timestamp = System.currentTimeMillis();
		// Drops both connections and the destination cache before rebuilding them.
		close();
		try{
			// Reconnection is tried only once. If it fails, any connection still null is created
			// lazily on the next getter call. If the queue connection fails after the topic
			// connection succeeds, the topic connection stays open.
			topicConnection = getTopicConnection();
			queueConnection = getQueueConnection();
		}catch (JMSException e) {
			mTrace.error("Error re-connecting to JMS: " + jmsTransport.getJndiContextUrl());
			return;
		} catch (NamingException e) {
			mTrace.error("Error re-connecting to JMS: " + jmsTransport.getJndiContextUrl());
			return;
		} catch (B2BException e) {
			mTrace.error("Error re-connecting to JMS: " + jmsTransport.getJndiContextUrl());
			return;
		}
		mTrace.info("Reconnected to JMS: " + jmsTransport.getJndiContextUrl());

	}

}
