/*
 * Wraps a JMX client connection to a gateway server and exposes the gateway controller's
 * operations and attributes as typed Java calls. connect() must run first (or a connection must be
 * injected through setMbeanServerConnection), since every operation goes through the shared
 * MBeanServerConnection field. Each public operation method builds the controller's ObjectName
 * from a fixed prefix plus an optional type suffix. It then delegates to invokeOperation or the
 * attribute helpers and rewraps the checked JMX and IO exceptions as B2BException with the
 * original as cause. connect() also reads credentials and the monitoring login from the repository
 * and can register this client with the gateway status monitor.
 */
package com.tibco.ax.gs.mgmt.common;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.jmx.ClientCfg;
import com.tibco.ax.fw.jmx.MMHelper;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;

public class JMXRemoteClient
{

	 /**
	  * Message of the IOException thrown by invokeOperation and the attribute helpers when no
	  * MBean server connection has been set.
	  */
	 public static final String JMX_CONNECT_ERROR = "Cannot connect to the JMX agent";
	 public static final String DOMAIN_NAME = "BusinessConnect";
	 
	 /**
	  * Assigned only by connect() and closed by disconnect(); stays null if the connection was
	  * injected through the setter.
	  */
	 private JMXConnector jmxConnector;
	 /**
	  * Null until connect() succeeds or the setter is called; most remote helpers test it and fail
	  * with JMX_CONNECT_ERROR rather than a NullPointerException.
	  */
	 private MBeanServerConnection mbeanSvrCon;
	 private IRepository irepo;
	 /**
	  * Left at 0 by the single-argument constructor; connect() applies it only when it is
	  * positive, so 0 keeps the ClientCfg default.
	  */
	 int connTimeout;
	 // when set, a successful connect registers this client with the gateway status monitor
	 private boolean bCanBeMornitoring = false;
	 
	public JMXRemoteClient(IRepository irepo, int timeout)
	 {
		this.irepo = irepo;
		this.connTimeout = timeout;
	 }

	public JMXRemoteClient(IRepository irepo)
	{
		this.irepo = irepo;
	}
	 
	/**
	 * Invokes "start" on the typed controller with gsGroup as its only argument. A null gsGroup
	 * throws NullPointerException from getClass() before any remote call, and that exception is
	 * not converted to B2BException.
	 */
	public void start( String type, String gsGroup ) throws B2BException
	 {
		try
		{
			String methName = "start";
			// The type is appended directly with no separator, so type "X" gives
			// "BusinessConnect:name=GatewayControllerX" and an empty type gives the base
			// controller name.
			ObjectName objname = new ObjectName( "BusinessConnect:name=GatewayController" + type );
			Object[] objArr = new Object[1];
			String[] signArr = new String[1];
			objArr[0] = gsGroup;
			// The signature entry is the argument's runtime class name, "java.lang.String" here,
			// which the server uses to pick the matching operation overload.
			signArr[0] = gsGroup.getClass().getName();
			invokeOperation( objname, methName, objArr, signArr );
			return;
		}
		catch (MalformedObjectNameException e)
		{
			throw new B2BException( "Error invoking start JMX operation.", e );
		}
		catch (ReflectionException e)
		{
			throw new B2BException( "Error invoking start JMX operation.", e );
		}
		catch (IOException e)
		{
			throw new B2BException( "Error invoking start JMX operation.", e );
		}
		catch (InstanceNotFoundException e)
		{
			throw new B2BException( "Error invoking start JMX operation.", e );
		}
		catch (MBeanException e)
		{
			throw new B2BException( "Error invoking start JMX operation.", e );
		}
	 }
	 
	 /**
	  * Invokes the no-argument "stop" operation on the typed controller; any JMX or IO failure,
	  * including not being connected, becomes a B2BException.
	  */
	 public void stop( String type )throws B2BException
	 {
		try
		{
			String methName = "stop";
			ObjectName objname = new ObjectName( "BusinessConnect:name=GatewayController" + type);
			invokeOperation( objname, methName, new Object[0], new String[0] );
			return;
		}
		catch (MalformedObjectNameException e)
		{
			throw new B2BException( "Error invoking stop JMX operation.", e );
		}
		catch (ReflectionException e)
		{
			throw new B2BException( "Error invoking stop JMX operation.", e );
		}
		catch (IOException e)
		{
			throw new B2BException( "Error invoking stop JMX operation.", e );
		}
		catch (InstanceNotFoundException e)
		{
			throw new B2BException( "Error invoking stop JMX operation.", e );
		}
		catch (MBeanException e)
		{
			throw new B2BException( "Error invoking stop JMX operation.", e );
		}

	}
	 
	 /**
	  * Calls "RuntimeInfo" and casts the reply to String; a reply of another type would raise
	  * ClassCastException, which is not wrapped.
	  */
	 public String getRuntimeInfo(String type) throws B2BException
	 {
		try
		{
			String methName = "RuntimeInfo";
			ObjectName objname = new ObjectName( "BusinessConnect:name=GatewayController"+type );
			String rtInfo = (String) invokeOperation( objname, methName, new Object[0], new String[0] );
			return rtInfo;
		}
		catch (MalformedObjectNameException e)
		{
			throw new B2BException( "Error invoking RuntimeInfo JMX operation.", e );
		}
		catch (ReflectionException e)
		{
			throw new B2BException( "Error invoking RuntimeInfo JMX operation.", e );
		}
		catch (IOException e)
		{
			throw new B2BException( "Error invoking RuntimeInfo JMX operation.", e );
		}
		catch (InstanceNotFoundException e)
		{
			throw new B2BException( "Error invoking RuntimeInfo JMX operation.", e );
		}
		catch (MBeanException e)
		{
			throw new B2BException( "Error invoking RuntimeInfo JMX operation.", e );
		}

	}
	 
	 /**
	  * Unlike the typed methods, this targets the base controller name with no type suffix.
	  */
	 public void shutdown()throws B2BException
	 {
		 try
			{
				String methName = "shutdown";
				ObjectName objname = new ObjectName( "BusinessConnect:name=GatewayController" );
				invokeOperation( objname, methName, new Object[0], new String[0] );
				return;
			}
			catch (MalformedObjectNameException e)
			{
				throw new B2BException( "Error invoking shutdown JMX operation.", e );
			}
			catch (ReflectionException e)
			{
				throw new B2BException( "Error invoking shutdown JMX operation.", e );
			}
			catch (IOException e)
			{
				throw new B2BException( "Error invoking shutdown JMX operation.", e );
			}
			catch (InstanceNotFoundException e)
			{
				throw new B2BException( "Error invoking shutdown JMX operation.", e );
			}
			catch (MBeanException e)
			{
				throw new B2BException( "Error invoking shutdown JMX operation.", e );
			}
	 }
	 /**
	  * Returns whatever the remote "getSession" operation returns, with no cast; a null key fails
	  * with NullPointerException before the call.
	  */
	 public Object getGSSession( String type, String key ) throws B2BException
	 {
		try
		{
			String methName = "getSession";
			ObjectName objname = new ObjectName( "BusinessConnect:name=GatewayController" + type );
			Object[] objArr = new Object[1];
			String[] signArr = new String[1];
			objArr[0] = key;
			signArr[0] = key.getClass().getName();
			Object res = invokeOperation( objname, methName, objArr, signArr );
			return res;
		}
		catch (MalformedObjectNameException e)
		{
			throw new B2BException( "Error invoking getGSSession JMX operation.", e );
		}
		catch (ReflectionException e)
		{
			throw new B2BException( "Error invoking getGSSession JMX operation.", e );
		}
		catch (IOException e)
		{
			throw new B2BException( "Error invoking getGSSession JMX operation.", e );
		}
		catch (InstanceNotFoundException e)
		{
			throw new B2BException( "Error invoking getGSSession JMX operation.", e );
		}
		catch (MBeanException e)
		{
			throw new B2BException( "Error invoking getGSSession JMX operation.", e );
		}
	 }
	 
	 public void unregisterGSSession( String type, String key ) throws B2BException
	 {
			try
			{
				String methName = "unregisterSession";
				ObjectName objname = new ObjectName( "BusinessConnect:name=GatewayController" + type );
				Object[] objArr = new Object[1];
				String[] signArr = new String[1];
				objArr[0] = key;
				signArr[0] = key.getClass().getName();
				invokeOperation( objname, methName, objArr, signArr );
				return ;
			}
			catch (MalformedObjectNameException e)
			{
				throw new B2BException( "Error invoking unregisterGSSession JMX operation.", e );
			}
			catch (ReflectionException e)
			{
				throw new B2BException( "Error invoking unregisterGSSession JMX operation.", e );
			}
			catch (IOException e)
			{
				throw new B2BException( "Error invoking unregisterGSSession JMX operation.", e );
			}
			catch (InstanceNotFoundException e)
			{
				throw new B2BException( "Error invoking unregisterGSSession JMX operation.", e );
			}
			catch (MBeanException e)
			{
				throw new B2BException( "Error invoking unregisterGSSession JMX operation.", e );
			}
		
	 }
	 
	 /**
	  * Argument order matters: the server receives the session key first and the info key second,
	  * each typed by its runtime class.
	  */
	 public void removeAggregateInfo( String type, String sessionkey, String infokey )throws B2BException
	 {
		try
		{
			String methName = "removeAggregateInfo";
			ObjectName objname = new ObjectName( "BusinessConnect:name=GatewayController" + type );
			Object[] objArr = new Object[2];
			String[] signArr = new String[2];
			objArr[0] = sessionkey;
			signArr[0] = sessionkey.getClass().getName();
			objArr[1] = infokey;
			signArr[1] = infokey.getClass().getName();
			invokeOperation( objname, methName, objArr, signArr );
			return ;
		}
		catch (MalformedObjectNameException e)
		{
			throw new B2BException( "Error invoking removeAggregateinfo JMX operation.", e );
		}
		catch (ReflectionException e)
		{
			throw new B2BException( "Error invoking removeAggregateinfo JMX operation.", e );
		}
		catch (IOException e)
		{
			throw new B2BException( "Error invoking removeAggregateinfo JMX operation.", e );
		}
		catch (InstanceNotFoundException e)
		{
			throw new B2BException( "Error invoking removeAggregateinfo JMX operation.", e );
		}
		catch (MBeanException e)
		{
			throw new B2BException( "Error invoking removeAggregateinfo JMX operation.", e );
		}
	 }
	 
	 /**
	  * Targets the untyped controller. The signature is given as a literal String class name
	  * rather than taken from the argument, so a null key still reaches the server.
	  */
	 public void configUpdate( String key ) throws B2BException
	 {
		try
		{
			String methName = "configUpdate";
			ObjectName objname = new ObjectName( "BusinessConnect:name=GatewayController" );
			invokeOperation( objname, methName, new Object[]
				{ key }, new String[]
				{ String.class.getCanonicalName() } );
			return;
		}
		catch ( MalformedObjectNameException e )
		{
			throw new B2BException( "Error invoking configUpdate JMX operation.", e );
		}
		catch ( ReflectionException e )
		{
			throw new B2BException( "Error invoking configUpdate JMX operation.", e );
		}
		catch ( IOException e )
		{
			throw new B2BException( "Error invoking configUpdate JMX operation.", e );
		}
		catch ( InstanceNotFoundException e )
		{
			throw new B2BException( "Error invoking configUpdate JMX operation.", e );
		}
		catch ( MBeanException e )
		{
			throw new B2BException( "Error invoking configUpdate JMX operation.", e );
		}
	 }
	 
	 /**
	  * Reads several attributes in one round trip; JMException covers the instance-not-found and
	  * reflection failures that getAttributes can raise.
	  */
	 public AttributeList fetchAttributes( String type, String[] attrNames ) throws B2BException
	 {
		try
		{
			ObjectName objname = new ObjectName( "BusinessConnect:name=GatewayController"+type );
			return getAttributes( objname, attrNames );
		}
		catch ( MalformedObjectNameException e )
		{
			throw new B2BException( "Error fetching attributes via JMX.", e );
		}
		catch ( JMException e )
		{
			throw new B2BException( "Error fetching attributes via JMX.", e );
		}
		catch ( IOException e )
		{
			throw new B2BException( "Error fetching attributes via JMX.", e );
		}
	 }
	 
	 /**
	  * Single-attribute variant of fetchAttributes using the same typed controller name and the
	  * same error wrapping.
	  */
	 public Object fetchAttributeValue( String type, String attrName ) throws B2BException
	 {
		try
		{
			ObjectName objname = new ObjectName( "BusinessConnect:name=GatewayController"+type );
			return getAttributeValue( objname, attrName );
		}
		catch ( MalformedObjectNameException e )
		{
			throw new B2BException( "Error fetching attributes via JMX.", e );
		}
		catch ( JMException e )
		{
			throw new B2BException( "Error fetching attributes via JMX.", e );
		}
		catch ( IOException e )
		{
			throw new B2BException( "Error fetching attributes via JMX.", e );
		}

	 }
	 
	 @SuppressWarnings("deprecation")
	public void connect(String host, String port) throws IOException
	 {
		 try
		 {
			// Passing false to getGSCredentials; the resulting key credentials go into ClientCfg
			// for the secured connection.
			IPrivateKeyCredential[] gsCreds = irepo.getKeyStore().getGSCredentials(false);
			// The login is the internal user that bc.monitoring.administrator.user binds, the one
			// the JMX service lets in; without that binding the built-in jmxadmin/admin is sent.
			IServerProperties bcProps = irepo.getSystemStore().getServerInfo().getBcProperties();
			String adminOid = (String) bcProps.getPropertyValue("bc.monitoring.administrator.user");
			// An absent or empty property value leaves admin null, which makes the next line fall
			// back to the built-in login instead of querying the user store.
			IUser admin = (adminOid == null || adminOid.equals("")) ? null : irepo.getUACStore().getUserByOid(adminOid);
			// Integer.parseInt throws for a non-numeric port; like every other failure in this
			// block it ends up as the IOException thrown at the bottom.
			ClientCfg cfg = new ClientCfg(host, Integer.parseInt(port), admin == null ? "jmxadmin" : admin.getDisplayName(),
					admin == null ? "admin" : admin.getPassword(), gsCreds, bcProps.getOutgoingSocketsVendor());
			if(connTimeout > 0)
			{
				cfg.setConnectionTimeout(connTimeout);
			}
			 // The connector must be opened before the MBean server connection can be obtained
			 // from it; the connection field is assigned only after both steps succeed.
			 jmxConnector = MMHelper.getJmxClientConnection(cfg);
			 mbeanSvrCon = jmxConnector.getMBeanServerConnection();
			 // Monitor key built from the configured host and port, e.g. host "h" and port "1234"
			 // give "GatewayInstance-h-1234".
			 String key = "GatewayInstance-" + cfg.getHost() + "-" + cfg.getPort();
			 try
			 {
				 if(bCanBeMornitoring)
				 {
					 // Registers this instance under the key so the status monitor thread can
					 // reach the connected client.
					 JmxServiceContext.getInstance().getGsstatusMonitorThread().addConnectedGSJMXRemoteClient(key, this);
				 }
				 else
				 {
					BCTrace trace = TracerFactory.dft();
					trace.info("This JMXRemoteClient shouldn't be monitored! key:"+key);
				 }
				
			 }
			 catch(Exception e)
			 {
				 // A failure while registering with the monitor is only printed; the connection
				 // stays open and connect() still returns normally.
				 e.printStackTrace();
			 }
		 }
		 catch(Exception e )
		 {
			 // Any failure is rethrown as IOException carrying just the original message; the
			 // original exception is not attached as a cause.
			 throw new IOException(e.getMessage());
		 }
	 }
	 
	 /**
	  * Closes only a connector opened by connect(); mbeanSvrCon is not cleared, so later calls
	  * reach a closed connection instead of failing with JMX_CONNECT_ERROR.
	  */
	 public void disconnect() throws IOException
	 {
		 if(jmxConnector!=null)
		 {
			 jmxConnector.close();
		 }
	 }
	 
	 /**
	  * Returns an empty set when not connected instead of throwing; otherwise null name and query
	  * match every registered MBean.
	  */
	 public Set getMBeanNames() throws IOException
	 {
		 if(mbeanSvrCon==null)
		 {
			 return new HashSet();
		 }
		 return mbeanSvrCon.queryMBeans(null, null);
	 }
	 
	 /**
	  * Central path for all operation calls. It checks for a connection and then delegates to
	  * MBeanServerConnection.invoke with the given parameter values and signature class names,
	  * which must be the same length.
	  */
	 public Object invokeOperation(ObjectName objName, String operationName, Object params[],
				String signature[]) throws ReflectionException, IOException, InstanceNotFoundException, MBeanException
	{
		if (mbeanSvrCon == null)
			 throw new IOException(JMX_CONNECT_ERROR); 
		return mbeanSvrCon.invoke(objName, operationName, params, signature);
	 }
	 
	/**
	 * Requires a prior connect() or setMbeanServerConnection, since the connection field is used
	 * without a null check; no filter or handback object is passed.
	 */
	public void registerNotificationListener(ObjectName objName, NotificationListener listener)
			throws IOException, InstanceNotFoundException
	{
		mbeanSvrCon.addNotificationListener(objName, listener, null, null);
	}

	/**
	 * Fetches the full MBeanInfo for the given name and returns only its attribute descriptors.
	 */
	public MBeanAttributeInfo[] getAttributeInfos( ObjectName mbeanName ) throws JMException, IOException
	 {
		 if(mbeanSvrCon==null)
		 {
			 throw new IOException(JMX_CONNECT_ERROR);
		 }
		 return mbeanSvrCon.getMBeanInfo( mbeanName ).getAttributes();
	 }
	 
	 public AttributeList getAttributes( ObjectName mbeanName, String[] attrNames ) throws JMException, IOException
	 {
		 if(mbeanSvrCon==null)
		 {
			 throw new IOException(JMX_CONNECT_ERROR);
		 }
		 return mbeanSvrCon.getAttributes( mbeanName, attrNames );
	 }
	 
	 public Object getAttributeValue( ObjectName mbeanName, String attrName ) throws JMException, IOException 
	 {
		 if(mbeanSvrCon==null)
		 {
			 throw new IOException(JMX_CONNECT_ERROR);
		 }
		return mbeanSvrCon.getAttribute( mbeanName, attrName );
	 }

	public MBeanServerConnection getMbeanServerConnection() {
		return mbeanSvrCon;
	}

	/**
	 * Lets a caller supply an already-open connection; the helpers then work without connect(),
	 * but disconnect() has no connector to close.
	 */
	public void setMbeanServerConnection(MBeanServerConnection mbeanSvrCon) {
		this.mbeanSvrCon = mbeanSvrCon;
	}

	/**
	 * Must be set before connect() to take effect, because the flag is read only during connect().
	 */
	public void setbCanBeMornitoring(boolean bCanBeMornitoring) {
		this.bCanBeMornitoring = bCanBeMornitoring;
	}
}
