package com.tibco.plugin.ax.bc.transports.jms;

import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.EngineContext;
import com.tibco.plugin.ax.bc.B2BCodec;
import com.tibco.plugin.ax.bc.B2BException;
import com.tibco.plugin.ax.bc.B2BPluginConstants;
import com.tibco.plugin.ax.bc.B2BTask;
import com.tibco.plugin.ax.bc.B2BTracer;
import com.tibco.plugin.ax.bc.B2BUtil;
import com.tibco.plugin.ax.bc.B2BaeInfo;
import com.tibco.plugin.ax.bc.B2BbcInfo;
import com.tibco.plugin.ax.bc.NotifyTarget;
import com.tibco.plugin.ax.bc.transports.IB2BTransport;
import com.tibco.security.ObfuscationEngine;
import com.tibco.security.TIBCOSecurity;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.commons.codec.binary.Base64;

/**
 * Defines JMS Transport transport layer
 * 
 * 
 */
public final class B2BJMSTransport implements IB2BTransport, B2BPluginConstants, MessageListener, ExceptionListener
{

	/* Queue and topic transport */
	public static final short AUTO_ACKNOWLEDGE = 1;
	/**
	 * These values equal the JMS Session constants AUTO_ACKNOWLEDGE, CLIENT_ACKNOWLEDGE and
	 * DUPS_OK_ACKNOWLEDGE.
	 */
	public static final short CLIENT_ACKNOWLEDGE = 2;
	public static final short DUPS_OK_ACKNOWLEDGE = 3;
	/**
	 * These values equal JMS DeliveryMode.PERSISTENT and NON_PERSISTENT.
	 */
	public static final short DELIVERY_PERSISTENT = 2;
	public static final short DELIVERY_NON_PERSISTENT = 1;

	public static final int TRANSP_NONE = 0x00;
	public static final int TRANSP_QUEUE = 0x01;
	public static final int TRANSP_TOPIC = 0x02;
	/**
	 * Bit flags: QUEUE | TOPIC equals 3, and callers test them with "& mode > 0".
	 */
	public static final int TRANSP_ALL = TRANSP_QUEUE | TRANSP_TOPIC;

	public static final String DEFAULT_CONTEXT_FACTORY = "com.tibco.tibjms.naming.TibjmsInitialContextFactory";
	public static final String DEFAULT_JMS_URL = "tibjmsnaming://localhost:7222";

	protected static final String QCF = "qcf";
	protected static final String TCF = "tcf";

	protected RepoAgent mRepo;
	protected XiNode mSharedCfg;
	protected String mProtoName;

	/** Holds transports for all PEs */
	protected static Hashtable mTransportMap = new Hashtable();
	/** Protect map */
	protected static Object mMapLock = new Object();

	/**
	 * Registration, reconnection and disconnect each use their own monitor, so onException can run
	 * while callbacks register.
	 */
	protected Object mRegLock = new Object();
	protected Object mRecLock = new Object();
	protected Object mDiscLock = new Object();

	/* JMS objects */
	protected String mQCFName;
	protected String mTCFName;

	protected QueueConnectionFactory mQConnectFactory;
	protected TopicConnectionFactory mTConnectFactory;
	protected InitialContext mIC;
	/* Non-durable connections */
	protected QueueConnection mQConn = null;
	protected TopicConnection mTConn = null;

	protected boolean mAutodest = true;
	protected boolean mAutoconf = false;

	/* List of registered subjects */
	protected Hashtable mTMsgProcessors = new Hashtable();
	protected Hashtable mQMsgProcessors = new Hashtable();

	/* Callback indices */
	protected static final int JMSPROC = 0;
	protected static final int UNFILTERED_BCPROC = 1;
	protected static final int FILTERED_BCPROC = 2;
	protected static final int SMART_BCPROC = 3;

	/** Mode of transport up, queue, topic, or both */
	protected static short TRANSP_MODE = TRANSP_NONE;
	/** Link to engine core */
	protected EngineContext mEctx = null;
	/** ID of this transport built from the identity of the shared resource */
	protected String mTransportID;
	/** All known smart IDs on this transport */
	protected Map allKnownIDs = null;
	/** Whether SSL configuration is utilized */
	protected boolean useSSL = false;
	
	/** Debug tracing */
	protected B2BTracer mTrace = B2BTracer.getTracer();

	/** Reconnection timer */
	protected Rec mRec;
	/** Whether the connection is severed */
	protected boolean bDisconn = false;
	/** How long to keep reconnect attempts, in minutes */
	protected long mReconnDuration = 0;
	/** Whether to ignore message processor activation */
	protected boolean bAutoStart = false;

	protected Vector mRestAsyncProc = new Vector();
	protected Map mRestSyncProc = new HashMap();
	protected Vector mWantsNotify = new Vector();

	/** SSL security settings */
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

	/**
	 * Checks transport setting coming from resource instance
	 * 
	 * @param cfg the shared resource
	 * @param ra repoagent used
	 * @return success message
	 * @throws B2BException if any violation of transport settings
	 */
	public static String checkTransport(XiNode cfg, RepoAgent ra) throws B2BException
	{
		Hashtable p = buildJNDIProps(cfg, ra);
		setupSSL(cfg, p, ra);
		
		String qcf = (String) p.get(QCF);
		String tcf = (String) p.get(TCF);

		// At least one factory name is required. A blank one is skipped by testJMSAccess, which
		// returns an empty string for it.
		if (qcf.trim().equals("") && tcf.trim().equals("")) { throw new B2BException(
				"No Topic and Queue factories have been specified."); }

		String status = null;
		InitialContext ic;
		try
		{
			ic = new InitialContext(p);
		}
		catch (NamingException ne)
		{
			throw new B2BException("Error in creating JNDI environment: " + ne.getExplanation());
		}

		try
		{
			status = testJMSAccess(ic, p, true, qcf);
			// The status holds one line per factory that connected, queue first.
			status += testJMSAccess(ic, p, false, tcf);
		}
		finally
		{
			try
			{
				ic.close();
			}
			catch (NamingException ne)
			{
			}
		}
		if (status == null) { throw new B2BException("Unknown error during test in connecting to JMS Server."); }

		return status;

	}

	/**
	 * Factory method to acquire transport
	 * 
	 * @param ra repoagent used
	 * @param sharedcfg the shared resource instance
	 * @param ec parent engine reference
	 * @param task virtual task
	 * @return the transport if acquired
	 * @throws B2BException
	 */
	public static synchronized B2BJMSTransport getTransport(RepoAgent ra, XiNode sharedcfg,
			EngineContext ec, B2BTask task) throws B2BException
	{
		return getTransport(ra, sharedcfg, ec, task, null);
	}

	/**
	 * Factory method to acquire transport
	 * 
	 * @param ra repoagent used
	 * @param sharedcfg the shared resource instance
	 * @param ec parent engine reference
	 * @param task virtual task
	 * @param self transport to reuse when reconnecting, null for a new one
	 * @return the transport if acquired
	 * @throws B2BException
	 */
	public static synchronized B2BJMSTransport getTransport(RepoAgent ra, XiNode sharedcfg,
			EngineContext ec, B2BTask task, B2BJMSTransport self) throws B2BException
	{
		B2BJMSTransport newtransp = null;
		Hashtable jmsprops = buildJNDIProps(sharedcfg, ra);
		String transportID = deriveTransportID(jmsprops);

		synchronized (mMapLock)
		{
			// The retry loop applies only to a first acquisition with reconnection enabled. Calls
			// that reuse an existing transport fail on the first error and leave retrying to the
			// Poller timer.
			boolean firstReconn = ((self == null) && isReconnect(sharedcfg));
			long acktime = System.currentTimeMillis();

			while (true)
			{
				try
				{
					/* Check if this connection instance exists */
					newtransp = (B2BJMSTransport) mTransportMap.get(transportID);
					// A transport marked disconnected stays in the map until stop removes it, so
					// this check makes the caller rebuild it rather than reuse a dead connection.
					if ((newtransp != null) && newtransp.isDisconnected() == false) { return newtransp; }

					/** Make new or reuse current */
					newtransp = (self != null) ? self : new B2BJMSTransport();
					// Auto-start tells registerMsgProcessor to replace only the JMS processor and
					// keep the callback tables. It is reset after a successful build so later
					// registrations rebuild the slot in full.
					if (self != null) newtransp.setAutoStart(true);

					newtransp.mTransportID = transportID;
					newtransp.mRepo = ra;
					newtransp.mSharedCfg = sharedcfg;
					newtransp.mEctx = ec;
					newtransp.mProtoName = XiChild.getString(sharedcfg, B2BUtil.toEN("bc_protocol"));
					// setupSSL adds its keys to jmsprops in place, so the InitialContext built by
					// createTransport receives the SSL settings.
					newtransp.useSSL = setupSSL(sharedcfg, jmsprops, ra);
					try
					{
						newtransp.mAutoconf = XiChild.getBoolean(sharedcfg, B2BUtil.toEN("jmsautoconfirm"));
					}
					catch (Exception e)
					{
						newtransp.mAutoconf = false;
					}

					try
					{
						newtransp.mAutodest = XiChild.getBoolean(sharedcfg, B2BUtil.toEN("jmsautocreatedest"));
					}
					catch (Exception e)
					{
						newtransp.mAutodest = false;
					}

					/* The smallest reconnect span is 1 minute */
					try
					{
						long rd = XiChild.getLong(sharedcfg, B2BUtil.toEN("attemptreconnectduration"));
						// Values below 1 are raised to 1, so reconnect attempts always last at
						// least one minute.
						newtransp.mReconnDuration = ((rd < 1) ? 1 : rd);
					}
					catch (Exception e)
					{
						newtransp.mReconnDuration = 1;
					}

					int mode = TRANSP_ALL;

					newtransp.mQCFName = (String) jmsprops.get(QCF);
					newtransp.mTCFName = (String) jmsprops.get(TCF);
					newtransp.createTransport(jmsprops, getClientID(sharedcfg), null, null, mode);

					if (newtransp != null)
					{
						B2BaeInfo[] info = B2BUtil.getAeInfoIncludeMisc(ra, sharedcfg);
						newtransp.createMsgProcessors(info);
						newtransp.startConnection(mode);
					}

					newtransp.setDisconnected(false);
					newtransp.setAutoStart(false);
					mTransportMap.put(newtransp.mTransportID, newtransp);
					firstReconn = false;
					return newtransp;
				}
				catch (Exception e)
				{
					if (newtransp != null) newtransp.closeConnections();
					String msg = e.getMessage();
					msg = (msg == null) ? "" : msg;

					if (firstReconn)
					{
						/* Should not retry if task is already destroyed */
						if (task == null || task.isDestroyed()) { throw new B2BException(
								"Unable to create JMS transport, giving up attempts."); }

						/* If testing, expire acquisition after duration */
						if (ec.isTestMode() == true && (System.currentTimeMillis() - acktime) > newtransp.mReconnDuration * 60 * 1000)
						{
							B2BTracer.getTracer().error("Test engine giving up acquiring transport for the first time...");
							throw new B2BException("Unable to create JMS transport, giving up attempts.");
						}
						else
						{
							B2BTracer.getTracer().error("Failed to acquire transport for the first time, will retry: " + msg);
							/* Wait before the next attempt */
							try
							{
								// The sleep happens while the class monitor and mMapLock are held,
								// so every other getTransport call waits for the whole retry
								// sequence.
								Thread.sleep(30 * 1000);
							}
							catch (Exception ee)
							{
							}

							if (task == null || task.isDestroyed()) throw new B2BException(
									"Unable to create JMS transport, giving up attempts.");

							if (firstReconn) continue;
						}
					}

					// A missing name here usually means automatic destination creation is off and
					// a JNDI lookup in createDestination failed.
					if (e instanceof NameNotFoundException) { throw new B2BException(
							"JMS Destination(s) need to be created manually: " + msg); }

					throw new B2BException("Error in creating JMS transport: " + msg);
				}
			}
		}
	}

	/**
	 * Create proc's upon acquiring new transport
	 * @param aeinfo
	 * @throws Exception
	 */
	protected void createMsgProcessors(B2BaeInfo[] aeinfo) throws Exception
	{
		for (int i = 0; i < aeinfo.length; i++)
		{
			if (aeinfo[i].getIsFromBC())
			{
				String qos = B2BCodec.deduceSpecAeParam(aeinfo[i].getAeSchema(), "QoS");
				String jmsmode = B2BCodec.deduceSpecAeParam(aeinfo[i].getAeSchema(), "JMSMode");

				// Topic consumers are durable only when QoS is "reliable". Any JMSMode other than
				// "topic" gives a queue consumer.
				if ("topic".equals(jmsmode))
				{
					boolean isdurable = "reliable".equals(qos);
					createMsgConsumer(aeinfo[i], this, isdurable, TRANSP_TOPIC);
				}
				else
					/* queue */
				{
					createMsgConsumer(aeinfo[i], this, false, TRANSP_QUEUE);
				}
			}
			else
			{
				// Every outbound entry is a persistent queue sender, whatever its configured mode.
				createMsgProducer(aeinfo[i], DELIVERY_PERSISTENT, TRANSP_QUEUE);
			}
		}

	}

	/**
	 * Setup SSL props
	 * @param shared
	 * @param props
	 * @throws B2BException
	 */
	protected static boolean setupSSL(XiNode shared, Hashtable props, RepoAgent ra) throws B2BException
	{
		try
		{
			boolean isssl = "true".equals(XiChild.getString(shared, B2BUtil.toEN("jmsIsSecure")));
			// Only the exact string "true" enables SSL. Any other value leaves the properties
			// untouched.
			if (!isssl) { return false; }

			props.put(SECURITY_PROTOCOL, "ssl");
			String certuri = XiChild.getString(shared, B2BUtil.toEN("jmsServerCred"));

			Vector cv = new Vector();
			X509Certificate[] certs = B2BUtil.getTrustedCerts(certuri, ra);
			for (int i = 0; i < certs.length; i++)
			{
				cv.add(certs[i]);
			}

			props.put(SSL_TRUSTED_CERTS, cv);

			boolean onlystrong = XiChild.getBoolean(shared, B2BUtil.toEN("jmsIsStrong"));

			String vendor = TIBCOSecurity.getVendor();
			props.put(SSL_VENDOR, vendor);

			if (onlystrong)
			{
				String sc = "TLS_RSA_WITH_AES_256_CBC_SHA," + "TLS_RSA_WITH_AES_128_CBC_SHA,"
						+ "TLS_DHE_RSA_WITH_AES_256_CBC_SHA," + "TLS_DHE_RSA_WITH_AES_128_CBC_SHA,"
						+ "TLS_DHE_DSS_WITH_AES_128_CBC_SHA," + "TLS_DHE_DSS_WITH_AES_256_CBC_SHA,"
						+ "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256," + "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,"
						+ "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256," + "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384,"
						+ "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256," + "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,"
						+ "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256," + "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384";
				
				// A non-blank bc.ems.strong.ciphers system property replaces the built-in cipher
				// list as a whole, not in part.
				String scOverride = System.getProperty("bc.ems.strong.ciphers");
				if (!isEmpty(scOverride))
				{
					sc = scOverride;
				}
				
				props.put(SSL_CIPHER_SUITES, sc);
			}

			boolean istrace = XiChild.getBoolean(shared, B2BUtil.toEN("jmsUseTrace"));
			props.put(SSL_TRACE, istrace);
			props.put(SSL_DEBUG_TRACE, istrace);

			boolean isverify = XiChild.getBoolean(shared, B2BUtil.toEN("jmsIsVerify"));
			props.put(SSL_ENABLE_VERIFY_HOST, isverify);

			String exphost = XiChild.getString(shared, B2BUtil.toEN("jmsExpHostName"));
			props.put(SSL_EXPECTED_HOSTNAME, exphost);
			
			return true;
		}
		catch (Exception e)
		{
			// Any failure while reading SSL settings or certificates aborts the transport with
			// this message.
			String msg = "Unable to set SSL properties: " + e.getMessage();
			B2BTracer.getTracer().error(msg);
			throw new B2BException(msg);
		}

	}
	
	static boolean isEmpty(String foo)
	{
	    if ((foo == null) || (foo.trim().length() == 0))
	    {
	        return true;
	    }
	    else
	    {
	        return false;
	    }
	}

	/**
	 * Core method to create message sender
	 * 
	 * @param aeinfo
	 * @param delivery
	 * @return proc
	 * @throws Exception
	 */
	protected synchronized B2BJMSMsgProducer createMsgProducer(B2BaeInfo aeinfo, int delivery, int mode)
			throws Exception
	{
		B2BJMSMsgProducer prod = null;
		// If both bits are set, the topic wins. If neither is set, a null processor is passed on
		// to registration.
		if ((mode & TRANSP_TOPIC) > 0)
		{
			prod = new B2BJMSTopicPublisher(this, aeinfo, delivery, Session.CLIENT_ACKNOWLEDGE);
		}
		else if ((mode & TRANSP_QUEUE) > 0)
		{
			prod = new B2BJMSQueueSender(this, aeinfo, delivery, Session.CLIENT_ACKNOWLEDGE);
		}

		registerMsgProcessor(prod);
		return prod;

	}

	/**
	 * Core method to create consumer
	 * 
	 * @param aeinfo
	 * @param listener
	 * @param isdurable
	 * @return the consumer
	 * @throws Exception
	 */
	protected synchronized B2BJMSMsgConsumer createMsgConsumer(B2BaeInfo aeinfo, MessageListener listener,
			boolean isdurable, int mode) throws Exception
	{
		B2BJMSMsgConsumer cons = null;

		if (listener == null) listener = this;

		if ((mode & TRANSP_TOPIC) > 0)
		{
			String durablename = null;
			// The durable subscription name is the engine name. Without an engine context, the
			// subscription is non-durable even when requested.
			if (isdurable && mEctx != null)
			{
				durablename = mEctx.getEngineName();
			}
			cons = new B2BJMSTopicSubscriber(this, aeinfo, listener, durablename);
		}
		else if ((mode & TRANSP_QUEUE) > 0)
		{
			cons = new B2BJMSQueueReceiver(this, aeinfo, listener);
		}

		registerMsgProcessor(cons);
		return cons;
	}

	/**
	 * Register callback function on subject
	 * 
	 * @param bccb
	 * @throws B2BException
	 */
	public void registerBCProcessor(BCJMSCallback bccb) throws B2BException
	{
		synchronized (mRegLock)
		{
			/* Get processor */
			Vector lsnr = getProcessorOnSubject(bccb.getSubject());
			// A consumer must have been created for the subject by createMsgProcessors before
			// callbacks can register.
			if (lsnr == null || lsnr.get(0) == null)
				throw new B2BException("JMS message processor is not initialized on: " + bccb.getSubject());
			B2BJMSMsgConsumer gp = (B2BJMSMsgConsumer) lsnr.get(0);
			boolean smart = bccb.getAeInfo().madeSmart();
			if (smart)
			{
				B2BaeInfo info = bccb.getAeInfo();
				Hashtable smartcb = (Hashtable) lsnr.get(SMART_BCPROC);
				B2BbcInfo ctx = info.getContext();

				String opname = ctx == null ? "" : ctx.getName();
				String smartid = info.getSmartID();

				/* Tier down to smartid level */
				Hashtable optable = (Hashtable) smartcb.get(smartid);
				if (optable == null)
				{
					optable = new Hashtable();
					smartcb.put(smartid, optable);
				}

				/* Tier down to operation level */
				Vector smartevents = (Vector) optable.get(opname);
				if (smartevents == null)
				{
					smartevents = new Vector();
					optable.put(opname, smartevents);
				}

				smartevents.add(bccb);
				gp.start();
				// A subject may be listed more than once. Each listing triggers one start in
				// restartProcessors.
				mRestAsyncProc.add(gp.getSubject());
			}
			else if (bccb.getFField() != null && bccb.getFValue() != null)
			{
				/* Apply filter on this queue */
				B2BJMSQueueReceiver jmscb = new B2BJMSQueueReceiver(gp.getTransport(), gp.getAeInfo(), bccb);
				bccb.setJMSConsumer(jmscb);
				bccb.setAutoack(mAutoconf);
				jmscb.start();
			}
			else
			{
				/* Using operation string */
				String standard = bccb.getAeInfo().getStandard();
				Hashtable unfiltered = (Hashtable) lsnr.get(UNFILTERED_BCPROC);

				Vector unfiltered_lsnr = (Vector) unfiltered.get(standard);
				if (unfiltered_lsnr == null)
				{
					unfiltered_lsnr = new Vector();
					unfiltered.put(standard, unfiltered_lsnr);
				}

				unfiltered_lsnr.add(bccb);
				gp.start();
				mRestAsyncProc.add(gp.getSubject());
			}
		}

	}

	/**
	 * Builds an MD5 hash of the shared resource identity
	 * 
	 * @param p Hashtable of props
	 * @return MD5 hash representing unique transport id
	 */
	protected static String deriveTransportID(Hashtable p)
	{
		String id = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			String sharedid = (String) p.get("identity");
			// getBytes uses the platform default charset, so a non-ASCII identity may hash
			// differently on other platforms. MD5 gives 16 bytes, which Base64 encodes as a
			// 24-character ID.
			md.update(sharedid.trim().getBytes());
			id = new String(Base64.encodeBase64(md.digest()));
			md.reset();
		}
		catch (Exception e)
		{
		}

		return id;
	}

	/**
	 * Get the lisenter registered on the subject
	 * 
	 * @param sub subject registered
	 * @return IBCJMSMsgProcessor the message processor
	 */
	public IBCJMSMsgProcessor getJMSProcessorOnSubject(String sub)
	{
		return (IBCJMSMsgProcessor) getProcessorOnSubject(sub).get(0);
	}

	/**
	 * Get processor(s) on queue or topic
	 * 
	 * @param sub
	 * @return the vector, null if none
	 */
	protected Vector getProcessorOnSubject(String sub)
	{
		// Queues are checked first, so a topic with the same name as a queue is never found here.
		Vector v = null;
		v = (Vector) mQMsgProcessors.get(sub);
		if (v == null) v = (Vector) mTMsgProcessors.get(sub);
		return v;
	}

	/**
	 * Register a jms processor
	 * 
	 * @param proc proc to register
	 * @throws Exception
	 */
	protected synchronized void registerMsgProcessor(IBCJMSMsgProcessor proc) throws Exception
	{
		Hashtable procinst = proc.isQueue() ? mQMsgProcessors : mTMsgProcessors;
		Vector pv = (Vector) procinst.get(proc.getSubject());

		// With auto-start on, the subject's vector must already exist. Only index 0 is replaced,
		// so callbacks registered before the disconnect stay attached.
		if (isAutoStart())
		{
			pv.set(JMSPROC, proc);
		}
		else
		{
			Hashtable nofilter_cb = new Hashtable(13);
			Hashtable filter_cb = new Hashtable(13);
			Hashtable smart_cb = new Hashtable(13);

			if (pv == null)
			{
				// Slot layout for every subject: 0 is the JMS processor, 1 holds unfiltered
				// callbacks by standard, 2 holds filtered callbacks, and 3 holds smart callbacks
				// by smart ID and then operation.
				Vector v = new Vector(3);
				/* index 0 */
				v.add(JMSPROC, proc);
				/* index 1 */
				v.add(UNFILTERED_BCPROC, nofilter_cb);
				/* index 2 */
				v.add(FILTERED_BCPROC, filter_cb);
				/* index 3 */
				v.add(SMART_BCPROC, smart_cb);

				procinst.put(proc.getSubject(), v);
			}
			else
			{
				IBCJMSMsgProcessor p = (IBCJMSMsgProcessor) pv.get(JMSPROC);
				p.close();
				pv.clear();

				pv.add(JMSPROC, proc);
				pv.add(UNFILTERED_BCPROC, nofilter_cb);
				pv.add(FILTERED_BCPROC, filter_cb);
				pv.add(SMART_BCPROC, smart_cb);
				procinst.remove(proc.getSubject());
				procinst.put(proc.getSubject(), pv);
			}
		}

	}

	/**
	 * Reactivate message processors on this ae
	 */
	public void reactivateBCProcessor(B2BaeInfo aeinfo, boolean force)
	{
		synchronized (mRegLock)
		{
			try
			{
				String subject = aeinfo.getNeutralSubject();
				Vector proc = getProcessorOnSubject(subject);
				if (proc == null) return;

				/* Start processor */
				IBCJMSMsgProcessor jmsproc = (IBCJMSMsgProcessor) proc.get(JMSPROC);
				if (jmsproc != null) jmsproc.start();
			}
			catch (Exception e)
			{
				mTrace.error(e);
			}
		}
	}

	/**
	 * Deactivate message processors on this ae
	 */
	public void deactivateBCProcessor(B2BaeInfo aeinfo, boolean force)
	{
		synchronized (mRegLock)
		{
			try
			{
				String subject = aeinfo.getNeutralSubject();
				Vector proc = getProcessorOnSubject(subject);
				if (proc == null) return;

				/* Disable processor */
				IBCJMSMsgProcessor jmsproc = (IBCJMSMsgProcessor) proc.get(JMSPROC);
				if (jmsproc != null) jmsproc.close();

			}
			catch (Exception e)
			{
				mTrace.error(e);
			}
		}
	}

	/**
	 * Unregister a callback function from subject
	 */
	public void unregisterBCProcessor(B2BaeInfo aeinfo, boolean force)
	{
		synchronized (mRegLock)
		{
			try
			{
				String subject = aeinfo.getNeutralSubject();
				Vector proc = getProcessorOnSubject(subject);
				if (proc == null) return;

				if (!aeinfo.madeSmart())
				{
					Hashtable unfiltered = (Hashtable) proc.get(UNFILTERED_BCPROC);

					// This closes every unfiltered callback on the subject, not only the given
					// one, and then closes the subject's processor. With no unfiltered callbacks,
					// nothing is closed.
					if (!unfiltered.isEmpty())
					{
						Iterator it = unfiltered.values().iterator();
						while (it.hasNext())
						{
							Vector v = (Vector) it.next();
							for (int i = 0; i < v.size(); i++)
							{
								BCJMSCallback cb = (BCJMSCallback) v.get(i);
								if (cb != null) cb.close(force);
							}
							v.clear();
						}
						unfiltered.clear();

						/* Close processor */
						IBCJMSMsgProcessor jmsproc = (IBCJMSMsgProcessor) proc.get(JMSPROC);
						if (jmsproc != null) jmsproc.close();
					}
				}
				else
				{
					Hashtable smarts = (Hashtable) proc.get(SMART_BCPROC);
					if (smarts == null || smarts.isEmpty()) return;

					B2BbcInfo ctx = aeinfo.getContext();
					String op = ctx == null ? "" : ctx.getName();
					String smartid = aeinfo.getSmartID();

					/* Tier down to smartid level */
					Hashtable sidtable = (Hashtable) smarts.get(smartid);

					/* Tier down to operation level */
					Vector v = (Vector) sidtable.get(op);

					for (int i = 0; i < v.size(); i++)
					{
						BCJMSCallback bccb = (BCJMSCallback) v.get(i);
						bccb.close(force);
					}

					// Only the operation entry is removed. The smart ID table and the JMS
					// processor stay in place.
					sidtable.remove(op);
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unregister a callback function from subject
	 */
	public void unregisterBCProcessor(BCJMSCallback bccb)
	{
		// Unused for now
	}

	/**
	 * Unregister all msg processors associated with this transport
	 * 
	 * @throws Exception
	 */
	protected void unregisterMsgProcessors(int mode, boolean jmsOnly) throws Exception
	{
		if ((mode & TRANSP_QUEUE) > 0)
			releaseMsgProcessors(mQMsgProcessors, jmsOnly);
		if ((mode & TRANSP_TOPIC) > 0)
			releaseMsgProcessors(mTMsgProcessors, jmsOnly);
	}

	/**
	 * Releases all message processors
	 * 
	 * @param proctable
	 * @param jmsOnly release queue/topic only
	 * @throws Exception
	 */
	protected void releaseMsgProcessors(Hashtable proctable, boolean jmsOnly) throws Exception
	{
		Iterator it = proctable.keySet().iterator();
		while (it.hasNext())
		{
			/* Close pair of processors on subject */
			Vector v = (Vector) proctable.get(it.next());
			IBCJMSMsgProcessor p = (IBCJMSMsgProcessor) v.get(JMSPROC);
			if (p != null) p.close();

			// With jmsOnly true, callbacks stay open and only the JMS consumers or producers are
			// closed.
			if (jmsOnly) continue;

			/* Clean up filtered callbacks */
			Hashtable filtered = (Hashtable) v.get(FILTERED_BCPROC);
			if (filtered != null && filtered.size() > 0)
			{
				Iterator itf = filtered.keySet().iterator();
				while (itf.hasNext())
				{
					/* Close all callbacks on all filtered receivers */
					Vector fv = (Vector) filtered.get(itf.next());
					if (fv != null)
					{
						for (int i = 0; i < fv.size(); i++)
						{
							BCJMSCallback bccb = (BCJMSCallback) fv.get(i);
							bccb.close(true);
						}
					}
				}
			}
		}

		// The table is emptied at the end, so the subjects must be registered again before
		// callbacks can attach.
		proctable.clear();
	}

	/**
	 * Create new destination on session supplied, or look it up when auto-creation is off
	 * 
	 * @param s Session used
	 * @param subject subject to create
	 * @return new destination
	 * @throws Exception
	 */
	Destination createDestination(Session s, String subject) throws Exception
	{
		Object o = null;
		// With automatic creation, the session creates the destination by name. Otherwise, JNDI
		// must already hold it. Any other session type yields null.
		if (s instanceof QueueSession)
		{
			if (mAutodest)
				o = s.createQueue(subject);
			else
			{
				try
				{
					o = (Queue) mIC.lookup(subject);
				}
				catch (NameNotFoundException nnfe)
				{
					throw new NameNotFoundException(" [QUEUE] " + nnfe.getMessage());
				}
			}
		}
		else if (s instanceof TopicSession)
		{
			if (mAutodest)
				o = s.createTopic(subject);
			else
			{
				try
				{
					o = (Topic) mIC.lookup(subject);
				}
				catch (NameNotFoundException nnfe)
				{
					throw new NameNotFoundException(" [TOPIC] " + nnfe.getMessage());
				}

			}
		}

		return (Destination) o;
	}

	/**
	 * Whether messages for this transport are acknowledged automatically
	 * 
	 * @return true/false
	 */
	public boolean isAutoAck()
	{
		return this.mAutoconf;
	}

	/**
	 * Raw JMS queue connection
	 * 
	 * @return JMS connection
	 */
	public QueueConnection getQueueConnection()
	{
		return this.mQConn;
	}

	/**
	 * Raw JMS topic connection
	 * 
	 * @return JMS connection
	 */
	public TopicConnection getTopicConnection()
	{
		return this.mTConn;
	}

	protected void validateRequiredFields()
	{
	}

	/**
	 * Builds properties from object resource to build transport
	 * 
	 * @param sharedcfg
	 * @return transport instance
	 * @throws B2BException if failed
	 */
	protected static Hashtable buildJNDIProps(XiNode sharedcfg, RepoAgent ra) throws B2BException
	{
		/*
		 * Data obtained from object resource is expanded using global variable data from current project.
		 */

		String ctxfactory = B2BUtil.expandGV(ra, XiChild.getString(sharedcfg, B2BUtil.toEN("jndiContextFactory")));
		String ctxurl = B2BUtil.expandGV(ra, XiChild.getString(sharedcfg, B2BUtil.toEN("jndiContextURL")));
		String jndiuser = B2BUtil.expandGV(ra, XiChild.getString(sharedcfg, B2BUtil.toEN("jndiUserName")));
		String jndipwd = B2BUtil.expandGV(ra, XiChild.getString(sharedcfg, B2BUtil.toEN("jndiPassword")));
		String jmsuser = B2BUtil.expandGV(ra, getJMSUser(sharedcfg));
		String jmspwd = B2BUtil.expandGV(ra, getJMSPwd(sharedcfg));
		String id = B2BUtil.expandGV(ra, XiChild.getString(sharedcfg, B2BUtil.toEN("identity")));

		// Decryption is attempted. If it throws, the password is kept exactly as read after
		// global-variable expansion.
		try
		{
			jmspwd = new String(ObfuscationEngine.decrypt(jmspwd));
		}
		catch (Exception e)
		{
		}

		try
		{
			jndipwd = jndipwd = new String(ObfuscationEngine.decrypt(jndipwd));
		}
		catch (Exception e)
		{
		}

		// Factory and URL are required here, so the defaults in createTransport never apply to
		// properties built by this method.
		if (ctxfactory == null || ctxfactory.equals(""))
		{
			throw new B2BException("Missing context factory.");
		}

		if (ctxurl == null || ctxurl.equals(""))
		{
			throw new B2BException("Missing context URL.");
		}

		String tcf = B2BUtil.expandGV(ra, XiChild.getString(sharedcfg, B2BUtil.toEN("topicCF")));
		String qcf = B2BUtil.expandGV(ra, XiChild.getString(sharedcfg, B2BUtil.toEN("queueCF")));

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, ctxfactory);
		env.put(Context.PROVIDER_URL, ctxurl);
		env.put(Context.SECURITY_PRINCIPAL, jndiuser);
		env.put(Context.SECURITY_CREDENTIALS, jndipwd);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		// These keys are read back by createTransport and testJMSAccess to open connections with
		// the JMS credentials, separate from the JNDI login.
		env.put("jms.username", jmsuser);
		env.put("jms.userpwd", jmspwd);
		env.put("identity", id);
		env.put(QCF, qcf);
		env.put(TCF, tcf);

		return env;
	}

	/**
	 * Checks validity of JMS settings
	 * @param isqueue
	 * @param dname queue or topic name
	 * @throws B2BException if fail
	 */
	protected static String testJMSAccess(InitialContext ic, Hashtable props, boolean isqueue, String dname)
			throws B2BException
	{
		String fn = dname;
		if (fn == null || fn.equals("")) return "";

		/* Lookup connection factory */
		Object o;
		try
		{
			if (isqueue) o = (QueueConnectionFactory) ic.lookup(fn);
			else
				o = (TopicConnectionFactory) ic.lookup(fn);
		}
		catch (NameNotFoundException ne)
		{
			throw new B2BException("Lookup on " + (isqueue ? "Queue" : "Topic") + " factory name '" + dname
					+ "' has failed: " + ne.getExplanation());
		}
		catch (Exception e)
		{
			throw new B2BException("Connection to JNDI resource has failed: " + e.getMessage());
		}
		;

		/* Create connection */
		Connection c;
		try
		{
			String name = (String) props.get("jms.username");
			String pwd = (String) props.get("jms.userpwd");

			if (isqueue)
				c = ((QueueConnectionFactory) o).createQueueConnection(name, pwd);
			else
				c = ((TopicConnectionFactory) o).createTopicConnection(name, pwd);

		}
		catch (JMSSecurityException jsse)
		{
			throw new B2BException("JMS Login has failed: " + jsse.getMessage());
		}
		catch (Exception e)
		{
			throw new B2BException((isqueue ? "Queue" : "Topic") + " connection failed: " + e.getMessage());
		}
		;

		/* Fetch metadata */
		ConnectionMetaData cmd = null;
		String status = null;
		try
		{
			cmd = c.getMetaData();
			status = (isqueue ? "Queue" : "Topic")
					+ " is established with: "
					+ cmd.getJMSProviderName()
					+ " ["
					+ cmd.getProviderVersion()
					+ ", "
					+ cmd.getJMSVersion()
					+ "]"
					+ "\r\n";
		}
		catch (Exception e)
		{
			B2BTracer.getTracer().error("Unable to read JMS connection metadata: " + e.getMessage());
		}
		finally
		{
			try
			{
				c.close();
			}
			catch (Exception e)
			{
			}
		}

		// A connection that was created but whose metadata could not be read still counts as
		// success, with an empty status.
		return status == null ? "" : status;

	}

	/**
	 * Setup additional properties in a connection factory
	 */
	@SuppressWarnings("incomplete-switch")
	private static void setupConnectionFactory(InitialContext ic, ConnectionFactory cf) throws Exception
	{
		Hashtable env = ic.getEnvironment();

		switch (cf.getClass().getName())
		{

		}
	}

	/**
	 * Obtain client id property
	 * 
	 * @param sharedcfg
	 * @return client ID
	 */
	protected static String getClientID(XiNode sharedcfg)
	{
		return XiChild.getString(sharedcfg, B2BUtil.toEN("clientID"));
	}

	/**
	 * Obtain JMS user
	 * 
	 * @param sharedcfg
	 * @return JMS user name
	 */
	protected static String getJMSUser(XiNode sharedcfg)
	{
		return XiChild.getString(sharedcfg, B2BUtil.toEN("jmsUserName"));
	}

	/**
	 * Obtain the JMS pwd from the shared resource
	 * 
	 * @param sharedcfg
	 * @return jms password, "" if empty
	 */
	protected static String getJMSPwd(XiNode sharedcfg)
	{
		try
		{
			return XiChild.getString(sharedcfg, B2BUtil.toEN("jmsPassword"));
		}
		catch (Exception e)
		{
			// A missing or unreadable password becomes "" instead of failing the build.
			return "";
		}
	}

	/**
	 * Obtain the key pwd if one
	 * 
	 * @param sharedcfg
	 * @return key password, "" if empty
	 */
	protected static String getKeyPwd(XiNode sharedcfg)
	{
		try
		{
			return XiChild.getString(sharedcfg, B2BUtil.toEN("jmsClientKeyPwd"));
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Core method to create transport
	 * @param env
	 * @param clid
	 * @param unused
	 * @param modes combination of queue and/or topic transport modes
	 * @return this transport
	 * @throws B2BException if failed
	 */
	protected B2BJMSTransport createTransport(Hashtable env, String clid, String unused1, String unused2, int modes)
			throws B2BException
	{
		try
		{
			String jmsuser = (String) env.get("jms.username");
			String jmspwd = (String) env.get("jms.userpwd");

			/* Create Property instance */
			if (env == null)
			{
				env = new Properties();
			}

			/* Set default factory and url */
			if (env.get(Context.INITIAL_CONTEXT_FACTORY) == null)
			{
				env.put(Context.INITIAL_CONTEXT_FACTORY, DEFAULT_CONTEXT_FACTORY);
			}

			if (env.get(Context.PROVIDER_URL) == null)
			{
				env.put(Context.PROVIDER_URL, DEFAULT_JMS_URL);
			}

			mIC = new InitialContext(env);

			/* Create QUEUE transport */
			if ((modes & TRANSP_QUEUE) > 0 && mQConn == null)
			{
				mQConnectFactory = (QueueConnectionFactory) mIC.lookup(mQCFName);
				mQConn = mQConnectFactory.createQueueConnection(jmsuser, jmspwd);
				/* Register exception listener */
				mQConn.setExceptionListener(this);
				// TRANSP_MODE is static, so it collects the modes ever started by any transport in
				// this JVM.
				TRANSP_MODE |= TRANSP_QUEUE;
			}

			/* Create TOPIC transport */
			if ((modes & TRANSP_TOPIC) > 0 && mTConn == null)
			{
				mTConnectFactory = (TopicConnectionFactory) mIC.lookup(mTCFName);
				mTConn = mTConnectFactory.createTopicConnection(jmsuser, jmspwd);
				if (!isEmpty(clid)) mTConn.setClientID(clid);
				/* Register exception listener */
				mTConn.setExceptionListener(this);
				TRANSP_MODE |= TRANSP_TOPIC;
			}

			return this;
		}
		catch (JMSSecurityException jmsse)
		{
			throw new B2BException("JMS Login has failed: " + jmsse.getMessage());
		}
		catch (InvalidClientIDException jmsse)
		{
			throw new B2BException("Incorrect JMS Client ID: " + jmsse.getMessage());
		}
		catch (Exception e)
		{
			throw new B2BException("JMS Connection cannot be created: " + e.getMessage());
		}
	}

	/**
	 * Prevents construction
	 */
	protected B2BJMSTransport()
	{
	}

	/**
	 * Set client id
	 * 
	 * @param cid
	 */
	protected void setClientID(String cid)
	{
		try
		{
			// A client ID is applied only when exactly one of the two connections exists. With
			// both or neither, nothing is set.
			if (mQConn != null && mTConn != null) return;

			if (mQConn != null)
				mQConn.setClientID(cid);
			else if (mTConn != null) mTConn.setClientID(cid);

		}
		catch (JMSException e)
		{
		}
	}

	/**
	 * Closes any open connections and clears them
	 */
	private void closeConnections()
	{
		try
		{
			if (mQConn != null)
			{
				mQConn.setExceptionListener(null);
				mQConn.close();
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			if (mTConn != null)
			{
				mTConn.setExceptionListener(null);
				mTConn.close();
			}
		}
		catch (Exception e)
		{
		}
		mQConn = null;
		mTConn = null;
	}

	/**
	 * Start underlying connection
	 * @throws B2BException
	 */
	public void startConnection(int mode) throws B2BException
	{
		try
		{
			if ((mode & TRANSP_QUEUE) > 0 && mQConn != null) mQConn.start();
			if ((mode & TRANSP_TOPIC) > 0 && mTConn != null) mTConn.start();
		}
		catch (Exception e)
		{
			throw new B2BException("JMS Connection failed to start: " + e.getMessage());
		}

	}

	/**
	 * Suspend underlying connection
	 * @throws B2BException
	 */
	public void stopConnection(int mode) throws B2BException
	{
		try
		{
			if ((mode & TRANSP_QUEUE) > 0 && mQConn != null) mQConn.stop();
			if ((mode & TRANSP_TOPIC) > 0 && mTConn != null) mTConn.stop();
			if (mTrace.isDebug()) mTrace.debug("JMS Connection inbound delivery suspended");
		}
		catch (Exception e)
		{
			throw new B2BException("JMS Connection failed to suspend: " + e.getMessage());
		}

	}

	/**
	 * Stops this transport and removes from map
	 * 
	 * @param mode
	 * @throw B2BException on failure
	 */
	public void stop(int mode) throws B2BException
	{
		stop(mode, true);
	}

	/**
	 * Stops this transport and removes from map
	 * 
	 * @param destroy whether to clear all processors
	 * @throw B2BException on failure
	 */
	public void stop(int mode, boolean destroy) throws B2BException
	{
		try
		{
			/* Mark removed */
			setDisconnected(true);
			if (mIC == null) return;

			if ((mode & TRANSP_QUEUE) > 0 && mQConn != null)
			{
				if (mQConn == null || mQConnectFactory == null) return;
				try
				{
					mQConn.setExceptionListener(null);
					mQConn.close();
				}
				catch (Exception e)
				{
				}

				// This runs only when destroy is true, so jmsOnly is always false here. It also
				// receives the full mode, so a queue stop can release topic processors too.
				if (destroy) unregisterMsgProcessors(mode, !destroy);

				mQConn = null;
				mQConnectFactory = null;
			}

			if ((mode & TRANSP_TOPIC) > 0 && mTConn != null)
			{
				if (mTConn == null || mTConnectFactory == null) return;
				try
				{
					mTConn.setExceptionListener(null);
					mTConn.close();
				}
				catch (Exception e)
				{
				}

				if (destroy) unregisterMsgProcessors(mode, !destroy);

				mTConn = null;
				mTConnectFactory = null;
			}

			mIC.close();
		}
		catch (Exception e)
		{
			throw new B2BException("JMS Connection failed to stop: " + e.getMessage());
		}
		finally
		{
			mIC = null;
			// Removal from the map always happens, even after a failed close, so the next
			// getTransport builds or refills a transport.
			mTransportMap.remove(mTransportID);
			if (destroy)
			{
				mRepo = null;
				mSharedCfg = null;
				mEctx = null;
				mRestAsyncProc.clear();
				reconnector(true);
			}
			else
			{
				reconnector(false);
			}
		}

	}

	private void reconnector(boolean destroy)
	{
		synchronized (mRecLock)
		{
			if (destroy)
			{
				if (mRec != null)
				{
					mRec.cancel();
					mRec = null;
				}
			}
			else
			{
				// Each activation schedules a new Poller on the same daemon timer. Only destroy
				// cancels the timer.
				if (mRec == null)
					mRec = new Rec(this);
				else
					mRec.activate(this);
			}
		}
	}

	protected String getProtocol()
	{
		return mProtoName;
	}

	// ---------------------------- CALLBACK SECTION
	// -----------------------------------------------------
	/**
	 * handle incoming document
	 * 
	 * @param msg the message that was received
	 */
	public void onMessage(Message msg)
	{
		try
		{
			Destination d = msg.getJMSDestination();
			String sub = d instanceof Queue ? ((Queue) d).getQueueName() : ((Topic) d).getTopicName();

			Vector proc = getProcessorOnSubject(sub);

			/* Validate message */
			if (!(msg instanceof ObjectMessage))
			{
				mTrace.debug("Incorrect JMS message type received: " + msg.getClass().getName());
				return;
			}

			/* Dump incoming information */
			if (mTrace.isDebug())
			{
				String header = "Protocol: " + msg.getJMSType() + ", " + "Operation: "
						+ msg.getStringProperty("operationID") + ", " + "Correlation: " + msg.getJMSCorrelationID()
						+ ", " + "Smart ID: " + msg.getStringProperty("smartID");

				mTrace.debug("Message received on destination '" + sub + "' with id '" + msg.hashCode() + "': " + header);
				mTrace.debug("|-- content for id '" + msg.hashCode() + "': " + msg);
			}

			if (proc == null)
			{
				mTrace.debug("No JMS message processors are activated.");
				return;
			}

			String smartID = msg.getStringProperty("smartID");
			boolean dispatched = false;
			// A smartID property routes the message only to smart callbacks. Without one, routing
			// uses the JMS type against the unfiltered table.
			if (smartID != null)
			{
				Hashtable smartcb = (Hashtable) proc.get(SMART_BCPROC);
				B2BJMSMsgConsumer cons = (B2BJMSMsgConsumer) proc.get(JMSPROC);
				dispatched = dispatchSmart(cons, smartcb, msg, smartID);
			}
			else
			{
				Hashtable globals = (Hashtable) proc.get(UNFILTERED_BCPROC);
				B2BJMSMsgConsumer cons = (B2BJMSMsgConsumer) proc.get(JMSPROC);
				dispatched = dispatchGlobal(cons, globals, msg);
			}

			if (dispatched)
				{
				if (mTrace.isDebug()) mTrace.debug("Message dispatched successfully with id '" + msg.hashCode() + "'.");
				}
				else
				{
					mTrace.debug("Message ignored with id '" + msg.hashCode() + "'.");
					// An unmatched message still holds the listener thread for 600 ms, which
					// delays the next delivery on that session.
					Thread.sleep(600);
				}
		}
		catch (JMSException jmse)
		{
			// A JMS failure while reading the message is treated like a connection failure and
			// starts the disconnect and reconnect path.
			onException(jmse);
		}
		catch (Throwable e)
		{
			mTrace.error("General exception on JMS message handler: " + e.getMessage());
		}

	}

	/**
	 * Dispatches message to registered callbacks
	 * @param cons
	 * @param uf
	 * @param m
	 * @return true if dispatched message to at least one callback
	 * @throws JMSException
	 */
	protected boolean dispatchGlobal(B2BJMSMsgConsumer cons, Hashtable uf, Message m) throws JMSException
	{
		/* No callbacks here, and JMS auto-ack is irrelevant here */
		if (uf == null || uf.isEmpty()) return false;

		/* Build dispatch vector (esp binding with operation */
		Vector unfiltered_callbacks = (Vector) uf.get(m.getJMSType());
		if (unfiltered_callbacks == null || unfiltered_callbacks.size() == 0) return false;

		boolean disp = false;
		for (int i = 0; i < unfiltered_callbacks.size(); i++)
		{
			BCJMSCallback bccb = (BCJMSCallback) unfiltered_callbacks.get(i);
			if (bccb == null) continue;

			String reg_opid = null;
			try
			{
				B2BbcInfo ctx = bccb.getAeInfo().getContext();
				reg_opid = ctx == null ? null : ctx.getName();
			}
			catch (Exception e)
			{
			}

			String in_opid = m.getStringProperty("operationID");
			// A message with no operationID never reaches unfiltered callbacks. A callback with no
			// context or with operation "*" accepts any operationID.
			if (in_opid != null && (reg_opid == null || in_opid.equals(reg_opid) || "*".equals(reg_opid)))
			{
				bccb.getBCCB().onMsg(new JMSEventData(cons, m, bccb.getSubject()));
				disp = true;
			}
		}

		// Acknowledgement happens only in auto-confirm mode and only after at least one callback
		// ran. Otherwise, acknowledging is left to the callbacks.
		if (disp && mAutoconf) m.acknowledge();
		return disp;
	}

	/**
	 * Dispatches message to smart-specific callbacks
	 * @param cons
	 * @param smartcb
	 * @param m
	 * @param smartID
	 * @return true if dispatched message to at least one callback
	 * @throws JMSException if fail
	 */
	protected boolean dispatchSmart(B2BJMSMsgConsumer cons, Hashtable smartcb, Message m, String smartID)
			throws JMSException
	{
		/* If no callbacks ?! */
		if (smartcb == null || smartcb.isEmpty()) return false;

		/* Lookup callback by smartid */
		Hashtable smartop = (Hashtable) smartcb.get(smartID);
		if (smartop == null) return false;

		/* Lookup by operation and resort to "unspecified" ones */
		String opid = m.getStringProperty("operationID");
		// Callbacks registered under "*" receive every message for the smart ID. Those under the
		// exact operation and those registered with no operation ("") are dispatched as well.
		Vector wildopcb = (Vector) smartop.get("*");
		Vector smartopcb = (Vector) smartop.get(opid);
		Vector misc = (Vector) smartop.get("");

		/* Merge appropriately */
		if (smartopcb == null)
		{
			smartopcb = misc;
		}
		else
		{
			smartopcb = new Vector(smartopcb);
			if (misc != null) smartopcb.addAll(misc);
		}

		/* If wildcards, make include all */
		if (wildopcb != null)
		{
			wildopcb = new Vector(wildopcb);
			if (smartopcb != null) wildopcb.addAll(smartopcb);
			smartopcb = wildopcb;
		}

		if (smartopcb == null) return false;

		/* Dispatch */
		boolean disp = false;
		for (int i = 0; i < smartopcb.size(); i++)
		{
			/* Dispatch msg in callback */
			BCJMSCallback bccb = (BCJMSCallback) smartopcb.get(i);
			if (bccb != null)
			{
				bccb.getBCCB().onMsg(new JMSEventData(cons, m, bccb.getSubject()));
				disp = true;
			}
		}

		if (disp && mAutoconf) m.acknowledge();
		return disp;
	}

	/**
	 * Processes an incoming JMS exception
	 * 
	 * @param jmse
	 */
	public void onException(JMSException jmse)
	{
		synchronized (mDiscLock)
		{
			/* Only one at a disconnection */
			if (isDisconnected()) return;
			try
			{
				mTrace.error("Exception notification received on JMS message handler: " + jmse.getMessage());
				// With destroy false, processors and callbacks are kept and the reconnect timer is
				// started instead of cancelled.
				stop(TRANSP_TOPIC | TRANSP_QUEUE, false);
			}
			catch (B2BException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Starts queue transport
	 * @throws B2BException if error
	 */
	protected void startQueueConn() throws B2BException
	{
		try
		{
			if (mQConn != null) mQConn.start();
		}
		catch (Exception e)
		{
			throw new B2BException("JMS Queue Transport cannot be started: " + e.getMessage());
		}
	}

	/**
	 * Starts topic transport
	 * @throws B2BException if error
	 */
	protected void startTopicConn() throws B2BException
	{
		try
		{
			if (this.mTConn != null) mTConn.start();
		}
		catch (Exception e)
		{
			throw new B2BException("JMS Topic Transport cannot be started: " + e.getMessage());

		}
	}

	/**
	 * Sets the smart ids as anticipated to be used by this transport
	 * @param ids
	 */
	public void setKnownIDs(Map ids)
	{
		this.allKnownIDs = ids;
	}

	/**
	 * Gets all smart ids that should be possible
	 * @return smart ids
	 */
	public Map getKnownIDs()
	{
		return this.allKnownIDs;
	}

	protected boolean isDisconnected()
	{
		return bDisconn;
	}

	protected void setDisconnected(boolean disconn)
	{
		this.bDisconn = disconn;
	}

	protected boolean isAutoStart()
	{
		return bAutoStart;
	}

	protected void setAutoStart(boolean autoStart)
	{
		this.bAutoStart = autoStart;
	}

	/**
	 * Starts up message processors which have been stopped and notifies waiting targets
	 */
	protected void restartProcessors()
	{
		boolean errors = false;

		// This runs outside mRegLock. A subject whose processor is missing only marks errors and
		// does not stop the loop.
		Iterator it = new Vector(mRestAsyncProc).iterator();
		while (it.hasNext())
		{
			try
			{
				String subj = (String) it.next();
				IBCJMSMsgProcessor proc = getJMSProcessorOnSubject(subj);
				proc.start();
			}
			catch (Exception e)
			{
				errors = true;
			}
		}

		synchronized (mRegLock)
		{
			it = mRestSyncProc.keySet().iterator();
			while (it.hasNext())
			{
				try
				{
					BCJMSCallback bccb = (BCJMSCallback) it.next();
					// Each saved synchronous receiver is closed and replaced by a new one on the
					// same transport and AE info. The map is then emptied.
					B2BJMSQueueReceiver proc = (B2BJMSQueueReceiver) mRestSyncProc.get(bccb);
					proc.close();
					proc = new B2BJMSQueueReceiver(proc.getTransport(), proc.getAeInfo(), bccb);
					bccb.setJMSConsumer(proc);
					bccb.setAutoack(mAutoconf);
					proc.start();
				}
				catch (Exception e)
				{
					errors = true;
				}
			}
			mRestSyncProc.clear();
		}

		synchronized (mRecLock)
		{
			it = mWantsNotify.iterator();
			while (it.hasNext())
			{
				try
				{
					NotifyTarget target = (NotifyTarget) it.next();
					target.canTry();
				}
				catch (Exception e)
				{
					errors = true;
				}
			}
			// Targets are notified once per successful reconnect and must call wantsNotify again
			// to be told about the next one.
			mWantsNotify.clear();
		}

		if (errors) mTrace.error("Some of the message processors couldn't restart");
	}

	public void wantsNotify(NotifyTarget target)
	{
		synchronized (mRecLock)
		{
			mWantsNotify.add(target);
		}
	}

	private static boolean isReconnect(XiNode cfg)
	{
		boolean reconn = false;
		try
		{
			// A missing setting counts as false, so first acquisition fails at once without
			// retries.
			reconn = XiChild.getBoolean(cfg, B2BUtil.toEN("attemptreconnect"));
		}
		catch (Exception e)
		{
		}

		return reconn;
	}

	/**
	 * Runs on timer to attempt reconnection intermittently
	 */
	private class Poller extends TimerTask
	{

		private B2BJMSTransport tr;
		private Rec tim;
		private boolean done = false;
		private Object mLock = new Object();
		private long mStarted = 0;

		private Poller(Rec timer, B2BJMSTransport t)
		{
			tim = timer;
			tr = t;
			mStarted = System.currentTimeMillis();
		}

		@Override
		public void run()
		{
			synchronized (mLock)
			{
				/* Detect any expired ack periods */
				if ((System.currentTimeMillis() - mStarted) > (tr.mReconnDuration * 60 * 1000))
				{
					mTrace.error("Time is up for reconnection attempts...");
					done = true;
				}

				/* If any acks gave up */
				if (done)
				{
					cancel();
					tim.suspend();
					done = false;
					return;
				}

				/* Still attempting */
				mTrace.error("Attempting to reconnect...");
				try
				{
					// Passing this transport as the reuse argument makes getTransport refill it in
					// place with auto-start on, so processors are swapped at index 0 and
					// registered callbacks survive. A failure here is swallowed and retried on the
					// next 30-second tick.
					tr = getTransport(tr.mRepo, tr.mSharedCfg, tr.mEctx, null, tr);
					tr.startConnection(TRANSP_ALL);
					mTrace.info("Successfully reconnected to provider, reactivating processors...");
					tr.restartProcessors();
					done = true;
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Encapsulates timer
	 */
	private class Rec extends Timer
	{
		private boolean activated = false;
		private Poller poller;
		private Object mLock = new Object();

		private Rec(B2BJMSTransport t)
		{
			// The timer is a daemon thread, so a pending reconnect never keeps the JVM alive.
			super("Reconnector", true);
			activate(t);
		}

		private void activate(B2BJMSTransport t)
		{
			synchronized (mLock)
			{
				poller = new Poller(this, t);
				// The first attempt runs immediately, then repeats every 30 seconds until
				// cancelled.
				scheduleAtFixedRate(poller, new Date(), 30 * 1000);
				activated = true;
			}
		}

		@Override
		public void cancel()
		{
			if (poller != null)
			{
				poller.cancel();
				poller = null;
			}
			super.cancel();
		}

		private void suspend()
		{
			synchronized (mLock)
			{
				// This only clears the flag. The Poller has already cancelled itself, and the
				// timer thread stays alive for later activations.
				if (poller != null) activated = false;
			}
		}
	}

}
