/*
 * Sends messages between gateway components over TIBCO Rendezvous, and hands received messages to
 * the runtime extension registered for their protocol. sInit must run first. It opens Rendezvous,
 * loads four sets of transport settings, applies any peer overrides and builds every send subject.
 * Each send method then creates its Rendezvous transport on first use and reuses it. Relay-family
 * requests may only be sent from the BMH component and DMZ simulation only from MSH; the other two
 * simulations check no role. All state is static and shared by every caller, and sShutdown
 * destroys the transports and clears the settings so that sInit can run again.
 */
package com.tibco.ax.fw.runtime.transport.interComponent;

import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.IRuntimePeerInterceptor;
import com.tibco.ax.fw.cfg.systems.IInterCommInfo;
import com.tibco.ax.fw.runtime.impl.Confirmation;
import com.tibco.ax.fw.runtime.impl.EngineDataInterface;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.util.LostAndFound;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.io.IOException;
import java.io.Serializable;

public class InterCompCommunicator implements RuntimeConstants{

  /**
   * Message types: sendInterCompRequest maps the first four to a send subject and writes the type
   * into the msgType field, and sForwardMsg dispatches on relay, misc and hiber alert.
   */
  public static String IC_RELAY = "Relay" ;
  public static String IC_MISC_MSG = "MiscMsg" ;
  public static String IC_HIBER_ALERT = "HiberAlert" ;
  public static String IC_RESEND = "Resend" ;
  public static String IC_SIMULATE_DMZMSG = "DMZMsg" ;
  public static String IC_SIMULATE_MSHMSG = "MSHMsg" ;
  public static String IC_SIMULATE_BMHMSG = "BMH2MSHMsg" ;

  /**
   * Field names written into, and read back from, Rendezvous messages. The reply fields
   * statusCode, statusMsg, data, syncReply and response must match the names the replying side
   * sets.
   */
  public static final String IC_MSGATT_DATA = "data" ;
  public static final String IC_MSGATT_STDID = "standardID" ;
  public static final String IC_MSGATT_MSGTYPE = "msgType" ;
  public static final String IC_MSGATT_STCODE = "statusCode" ;
  public static final String IC_MSGATT_STMSG = "statusMsg" ;
  public static final String IC_MSGATT_SYNCREPLY = "syncReply" ;
  public static final String IC_MSGATT_GTWYTRNSPT = "gatewaytransport" ;
  public static final String IC_MSGATT_IBMSGCNTXT = "ibmsgcontext" ;
  public static final String IC_MSGATT_OBMSGCNTXT = "obmsgContext" ;
  public static final String IC_MSGATT_DMZCLOSURE = "dmz-closure" ;
  public static final String IC_MSGATT_MSHCLOSURE = "msh-closure" ;
  public static final String IC_MSGATT_RESPONDHINT = "respondHint" ;
  public static final String IC_MSGATT_RESPOND = "respond" ;
  public static final String IC_MSGATT_RESPONSE = "response" ;
  public static final String IC_MSGATT_RESPONSE_OK = "ok" ;

  /**
   * Connection settings (service, network, daemon) for each direction. They are loaded and
   * overridden in sInit and set to null by sShutdown.
   */
  private static ITibrvTransport sInterCompRequestInfo;
  private static ITibrvTransport sSimulateDMZInfo ;
  private static ITibrvTransport sSimMSHToBMHInfo ;
  private static ITibrvTransport sSimBMHToMSHInfo ;

  /**
   * Rendezvous transports built from the matching settings above on the first send. Only
   * sendInterCompRequest creates its transport under the class lock.
   */
  private static TibrvTransport sInterCompTransport ; 
  private static TibrvTransport sSimulateDMZTransport ;
  private static TibrvTransport sSimulateMSHToBMHTransport ;
  private static TibrvTransport sSimulateBMHToMSHTransport ;

  /**
   * Send subjects, each built in sInit as prefix.serverName.suffix.
   */
  private static String sMSHBMHRelaySubject ;
  private static String sMSHBMHMiscMsgSubject ;
  private static String sMSHBMHHiberAlertSubject ;
  private static String sMSHBMHResendSubject ;
  private static String sDMZMSHMsgSubject ;
  private static String sMSHBMHMsgSubject ;
  private static String sBMHMSHMsgSubject ;
  /**
   * Reply wait for sSimulateBMHToMSHMessage, in milliseconds.
   */
  private static int sMSHBMHwaitDuration ;

  /**
   * Default handed to engineData.getInteger for the waitDuration property: 60000 ms, which becomes
   * 60.0 seconds once divided by 1000.0.
   */
  private static int DEFAULT_MSHBMH_WAIT_DURATION = 60000 ;
  /**
   * Read once when the class loads, in milliseconds. sSimulateDMZMessage divides it by 1000 using
   * integer division, so 2500 becomes a 2-second wait.
   */
  private static int dmzmshShortAckWait = RuntimeBootstrap.getDmzMshShortWaitDuration () ;
  /**
   * Set only at the end of sInit and cleared by sShutdown; every send method checks it before
   * doing anything else.
   */
  private static boolean sIsInited ;
  
  /**
   * Sends one request of the given type and blocks for a reply, waiting at most the request's
   * response duration in seconds. Returns null when no reply arrives in time; a reply whose fields
   * can't be read gives an "Error" RelayResponse instead of an exception. Throws before sending if
   * the class is not initialised, if this is not the BMH component, or if type is not one of the
   * four relay-family types.
   */
  public static RelayResponse sendInterCompRequest ( RelayRequest requestData, String type ) throws InterComponentException {
      
    if ( !sIsInited )
      throw new GtwyRuntimeException ( "Intercomponent communication not Initialized." ) ;

    if ( !RuntimeBootstrap.sIsBMHComponent () )
      throw new InterComponentException ( "InterComponent messages can only be initiated by BMH component" ) ;

    String sendSubject = null;
    if (type.equals(IC_RELAY)) {
      sendSubject = sMSHBMHRelaySubject ;
    } else if (type.equals(IC_MISC_MSG)) {
      sendSubject = sMSHBMHMiscMsgSubject ;
    } else if (type.equals(IC_HIBER_ALERT)) {
      sendSubject = sMSHBMHHiberAlertSubject ;
    } else if (type.equals(IC_RESEND)) {
      sendSubject = sMSHBMHResendSubject ;
    } else {
      throw new InterComponentException ( "Intercomponent message type " + type +" not supported." ) ;
    }
      
    RelayResponse resp = null ;
    String protocol = requestData.getRelayProtocol () ;
        
    TibrvTransport transport ;
    // Rechecked under the class lock, which sInit and sShutdown also hold as static synchronized
    // methods. This stops a transport being built from settings that a concurrent sShutdown has
    // just cleared, and stops two callers each creating a transport.
    synchronized ( InterCompCommunicator.class ) {
      if ( !sIsInited )
        throw new GtwyRuntimeException ( "Intercomponent communication not Initialized." ) ;
      if ( sInterCompTransport == null )
        sInterCompTransport  = createInterComTransport (sInterCompRequestInfo) ;
      transport = sInterCompTransport ;
    }
      
    TibrvMsg msg = new TibrvMsg () ;        
    TibrvMsg rvResponse = null ;

    try {

      msg.add ( IC_MSGATT_STDID, protocol ) ;
      msg.add ( IC_MSGATT_MSGTYPE, type ) ;
      // The payload is sent twice: as raw opaque bytes under data, and as a compressed Base64
      // string under str_data.
      msg.add ( IC_MSGATT_DATA, requestData.getRelayByteData (), TibrvMsg.OPAQUE ) ;

      String str_data = CompressionUtil.toCompressedBase64 ( requestData.getRelayByteData () ) ;
      msg.add ( "str_data", str_data ) ;

      msg.setSendSubject ( sendSubject ) ;
        
      // Blocks until a reply arrives or the duration runs out; on timeout Rendezvous returns null,
      // which makes this method return null.
      rvResponse = transport.sendRequest (msg, requestData.getResponseDuration ()) ;
        
    } catch ( TibrvException e  ) {
      throw new InterComponentException ( "Error sending relay message", e ) ;        
    }
                                                                               
    if ( rvResponse != null ) {                     
      //process response
      try {
        // The casts expect the status fields to be strings and data to be a byte array. A
        // TibrvException while reading them becomes the "Error" response below.
        String statusCode = (String) rvResponse.get ( IC_MSGATT_STCODE ) ;
        String statusMsg = (String) rvResponse.get ( IC_MSGATT_STMSG ) ;
        Object responseData = rvResponse.get ( IC_MSGATT_DATA ) ;
                    
        // A reply with no data field produces a RelayResponse that carries only the status.
        if ( responseData != null )
          resp = new RelayResponse (statusCode, statusMsg, (byte [])responseData) ;
        else
          resp = new RelayResponse (statusCode, statusMsg) ;
                    
      } catch ( TibrvException e ) {
        resp = new RelayResponse ("Error", "Error extracting relay response data") ;
      }  
    }         
        
    return resp ;
  }

  /**
   * Uses no cluster suffix and does not wait for an acknowledgement, so it returns true as soon as
   * the send call succeeds.
   */
  public static boolean sSimulateDMZMessage(Serializable data) throws InterComponentException {
    return sSimulateDMZMessage(data, null);
  }

  public static boolean sSimulateDMZMessage(Serializable data, String cluster) throws InterComponentException {
    return sSimulateDMZMessage(data, cluster, false);
  }

  // If wantOk is true, returns true only when MSH replies ok;
  // a failed or missing reply throws GtwyRuntimeException
  public static boolean sSimulateDMZMessage(Serializable data, String cluster, boolean wantOk) throws InterComponentException {

    if ( !sIsInited )
      throw new GtwyRuntimeException ( "Intercomponent communication not Initialized." ) ;

    if ( !RuntimeBootstrap.sIsMSHComponent () )
      throw new InterComponentException ( "DMZ message can only be simulated by MSH component" ) ;

    // Created on the first call and kept until sShutdown.
    if ( sSimulateDMZTransport == null ) {
      sSimulateDMZTransport = createInterComTransport ( sSimulateDMZInfo ) ;
    }

    boolean isok = false;
    TibrvMsg msg = new TibrvMsg () ;      	      	
                        
    try {
      msg.add ( IC_MSGATT_DMZCLOSURE, "" ) ;
      // The data object is turned into bytes by RuntimeUtils and sent as opaque bytes under
      // gatewaytransport.
      msg.add ( IC_MSGATT_GTWYTRNSPT,RuntimeUtils.sGetBytesFromObject(data),
                TibrvMsg.OPAQUE ) ;

      // A cluster adds one more subject element: subject S with cluster "c1" gives "S.c1". A null
      // cluster leaves S unchanged.
      String dmzmshSubject = cluster == null ? sDMZMSHMsgSubject : sDMZMSHMsgSubject + '.' + cluster;

      msg.setSendSubject ( dmzmshSubject ) ;
    	       
      if(wantOk) {
        // Marks the message as wanting a reply. The reply's response field must equal "ok" for the
        // method to return true.
        msg.add(IC_MSGATT_RESPONDHINT, IC_MSGATT_RESPOND);
        try {
          TibrvMsg reply = sSimulateDMZTransport.sendRequest(msg, dmzmshShortAckWait/1000);
          String resp = (String) reply.get(IC_MSGATT_RESPONSE);
          isok = (IC_MSGATT_RESPONSE_OK.equals(resp)) ? true : false;
        } catch (Exception e) {
          throw new GtwyRuntimeException("Intercomponent message ack timed out.");
        }
      }
      else {
        // Fire-and-forget: true only means that send did not throw.
        sSimulateDMZTransport.send ( msg ) ;
        isok = true;
      }
    } catch ( TibrvException e  ) {
      throw new InterComponentException ( "Error sending simulated DMZ to MSH message", e ) ;        
    } catch ( IOException e  ) {
      throw new InterComponentException ( "Error sending simulated DMZ to MSH message", e ) ;        
    }

    return isok;
  }    

  /**
   * Serialises the inbound message context to bytes and sends it on the MSH-to-BMH subject without
   * waiting for a reply. This method makes no component-role check.
   */
  public static void sSimulateMSHToBMHMessage(IBMessageContext data) throws InterComponentException {

    if ( !sIsInited )
      throw new GtwyRuntimeException ( "Intercomponent communication not Initialized." ) ;

    if ( sSimulateMSHToBMHTransport == null ) {
      sSimulateMSHToBMHTransport = createInterComTransport ( sSimMSHToBMHInfo ) ;
    }

    TibrvMsg msg = new TibrvMsg () ;        
    		
    try {
      // Both closure fields are set to empty strings, so only their presence is carried.
      msg.add ( IC_MSGATT_DMZCLOSURE, "" ) ;
      msg.add ( IC_MSGATT_MSHCLOSURE, "" ) ;
      msg.add ( IC_MSGATT_IBMSGCNTXT, RuntimeUtils.sGetBytesFromObject(data),
                TibrvMsg.OPAQUE ) ;
    	
      msg.setSendSubject ( sMSHBMHMsgSubject ) ;
    	
      sSimulateMSHToBMHTransport.send ( msg ) ;
        
    } catch ( TibrvException e  ) {
      throw new InterComponentException ( "Error sending simulated MSH to BMH message", e ) ;        
    } catch ( IOException e  ) {
      throw new InterComponentException ( "Error sending simulated MSH to BMH message", e ) ;        
    }        	        
  }


  /**
   * Serialises the outbound context, sends it on the BMH-to-MSH subject and waits
   * sMSHBMHwaitDuration/1000.0 seconds (60.0 with the default). Returns null on timeout or when
   * the reply has no syncReply field. An unreadable field yields a SyncReply with code 500, while
   * bytes that fail to deserialise or cast throw InterComponentException.
   */
  public static SyncReply sSimulateBMHToMSHMessage(OBMessageContext data) throws InterComponentException {
      
    if ( !sIsInited )
      throw new GtwyRuntimeException ( "Intercomponent communication not Initialized." ) ;
    
    SyncReply syncReply = null ;
                
    if ( sSimulateBMHToMSHTransport == null )
      sSimulateBMHToMSHTransport = createInterComTransport ( sSimBMHToMSHInfo ) ;

      
    TibrvMsg msg = new TibrvMsg () ;        
    TibrvMsg rvResponse = null ;
      
    try {
      msg.add ( IC_MSGATT_DMZCLOSURE, "" ) ;
      msg.add ( IC_MSGATT_OBMSGCNTXT, RuntimeUtils.sGetBytesFromObject(data),
                TibrvMsg.OPAQUE ) ;

      msg.setSendSubject ( sBMHMSHMsgSubject ) ;
        
      rvResponse = sSimulateBMHToMSHTransport.sendRequest (msg, sMSHBMHwaitDuration / 1000.0) ;
        
    } catch ( TibrvException e  ) {
      throw new InterComponentException ( "Error sending simulated BMH to MSH message", e ) ;        
    } catch ( IOException e ) {
      throw new InterComponentException ( "Error sending simulated BMH to MSH message", e ) ;        
    }        	

	
    if ( rvResponse != null ) {                     
      //process sync reply message
      try {
        byte [] syncReplyData = (byte[]) rvResponse.get ( IC_MSGATT_SYNCREPLY ) ;
        if ( syncReplyData != null ) {
          syncReply =(SyncReply)RuntimeUtils.sGetObjectFromBytes(syncReplyData);
        }
                    
      } catch ( TibrvException e ) {
        syncReply = new SyncReply ("500", "Error extracting sync reply data", data, null) ;
      }catch ( Exception e ){
        throw new InterComponentException ( "Failed to interpret sync reply bytes", e ) ;        
      }
    }
        
    return syncReply ;
  }


  /**
   * Does its work only once, until sShutdown resets sIsInited. As a static synchronized method it
   * shares the class lock with sShutdown and with transport creation in sendInterCompRequest.
   */
  public synchronized static void sInit (IRepository configHandle, EngineDataInterface engineData) throws InterComponentException {
    if ( !sIsInited ) {
      try {
        if ( !Tibrv.isValid () ) {
          Tibrv.open () ;
        }        
      } catch ( TibrvException e ) {
        throw new InterComponentException ( "Error Initializing RV transport for intercomponent communication", e ) ;
      }

      // Check if peer override properties are set.
      IRuntimePeerInterceptor rtPeer = RuntimeBootstrap.getRuntimePeerValues(
                                              "gatewayProperties/transports/Intercomponent/msh/service",
                                              "gatewayProperties/transports/Intercomponent/msh/network",
                                              "gatewayProperties/transports/Intercomponent/msh/daemon"
                                        );

      // Each of the four settings is read from the system store and then patched with any peer
      // overrides for network, daemon and service. The same overrides are applied to all four.
      IInterCommInfo interCommInfo = configHandle.getSystemStore ().getServerInfo ().getIntercomponentsInfo ();
      sInterCompRequestInfo = interCommInfo.getBmhOutToMsh ();
      if ( rtPeer.IsInterCompNetworkSet() )
        sInterCompRequestInfo.setNetwork(rtPeer.getInterCompNetwork());
      // The daemon override is split at its last colon: the tail is the port and the element
      // before it is the host. "tcp:host1:7500" gives port 7500 and host host1. "tcp:7500" gives
      // port 7500 and a null host, because what is left is tcp. "7500" has no colon, so the whole
      // string is the port and the host is null. An empty override changes nothing.
      if ( rtPeer.IsInterCompDaemonSet() ) {
        String daemon = rtPeer.getInterCompDaemon();
        int indx = daemon.lastIndexOf(":");
        if ( daemon.length() > 0 ) {
          String port = daemon.substring(indx+1);
          sInterCompRequestInfo.setDaemonPort(port);
          daemon = daemon.substring(0, Math.max(indx, 0));
          int dm_indx = daemon.lastIndexOf(":");
          daemon = daemon.substring(dm_indx+1);
          sInterCompRequestInfo.setDaemonHost((daemon.length() == 0 || "tcp".equalsIgnoreCase(daemon)) ? null : daemon);
        }
      }
      if ( rtPeer.IsInterCompServiceSet() )
        sInterCompRequestInfo.setService(rtPeer.getInterCompService());
           
      sSimulateDMZInfo = interCommInfo.getMshOutToDmz () ;
      if ( rtPeer.IsInterCompNetworkSet() )
        sSimulateDMZInfo.setNetwork(rtPeer.getInterCompNetwork());
      // Same daemon split as above, applied to the MSH-to-DMZ settings.
      if ( rtPeer.IsInterCompDaemonSet() ) {
        String daemon = rtPeer.getInterCompDaemon();
        int indx = daemon.lastIndexOf(":");
        if ( daemon.length() > 0 ) {
          String port = daemon.substring(indx+1);
          sSimulateDMZInfo.setDaemonPort(port);
          daemon = daemon.substring(0, Math.max(indx, 0));
          int dm_indx = daemon.lastIndexOf(":");
          daemon = daemon.substring(dm_indx+1);
          sSimulateDMZInfo.setDaemonHost((daemon.length() == 0 || "tcp".equalsIgnoreCase(daemon)) ? null : daemon);
        }
      }
      if ( rtPeer.IsInterCompServiceSet() )
        sSimulateDMZInfo.setService(rtPeer.getInterCompService());
           
      sSimMSHToBMHInfo = interCommInfo.getMshOutToBmh () ; 
      if ( rtPeer.IsInterCompNetworkSet() )
        sSimMSHToBMHInfo.setNetwork(rtPeer.getInterCompNetwork());
      // Same daemon split, applied to the MSH-to-BMH settings.
      if ( rtPeer.IsInterCompDaemonSet() ) {
        String daemon = rtPeer.getInterCompDaemon();
        int indx = daemon.lastIndexOf(":");
        if ( daemon.length() > 0 ) {
          String port = daemon.substring(indx+1);
          sSimMSHToBMHInfo.setDaemonPort(port);
          daemon = daemon.substring(0, Math.max(indx, 0));
          int dm_indx = daemon.lastIndexOf(":");
          daemon = daemon.substring(dm_indx+1);
          sSimMSHToBMHInfo.setDaemonHost((daemon.length() == 0 || "tcp".equalsIgnoreCase(daemon)) ? null : daemon);
        }
      }
      if ( rtPeer.IsInterCompServiceSet() )
        sSimMSHToBMHInfo.setService(rtPeer.getInterCompService());
           
      // Taken from the same getBmhOutToMsh call as sInterCompRequestInfo. Here the service
      // override is applied before the daemon, whereas the other three apply it after.
      sSimBMHToMSHInfo = interCommInfo.getBmhOutToMsh () ; 
      if ( rtPeer.IsInterCompNetworkSet() )
        sSimBMHToMSHInfo.setNetwork(rtPeer.getInterCompNetwork());
      if ( rtPeer.IsInterCompServiceSet() )
        sSimBMHToMSHInfo.setService(rtPeer.getInterCompService());
      if ( rtPeer.IsInterCompDaemonSet() ) {
        String daemon = rtPeer.getInterCompDaemon();
        int indx = daemon.lastIndexOf(":");
        if ( daemon.length() > 0 ) {
          String port = daemon.substring(indx+1);
          sSimBMHToMSHInfo.setDaemonPort(port);
          daemon = daemon.substring(0, Math.max(indx, 0));
          int dm_indx = daemon.lastIndexOf(":");
          daemon = daemon.substring(dm_indx+1);
          sSimBMHToMSHInfo.setDaemonHost((daemon.length() == 0 || "tcp".equalsIgnoreCase(daemon)) ? null : daemon);
        }
      }
           
      // Subjects are joined with dots: prefix AX, server srv1 and suffix relay give AX.srv1.relay.
      String prefix = RuntimeBootstrap.sGetServerPrefix () ; 
      String serverName = RuntimeBootstrap.sGetServerName () ;
      String mshbmhRelaySuffix = engineData.getProperty ( "gatewayProperties/transports/Intercomponent/bmh/relay-ssuffix" );
      String mshbmhMiscMsgSuffix = engineData.getProperty ( "gatewayProperties/transports/Intercomponent/bmh/miscmsg-ssuffix" );
      String mshbmhHiberAlertSuffix = engineData.getProperty ( "gatewayProperties/transports/Intercomponent/bmh/alerter-ssuffix" );
      String mshbmhResendSuffix = engineData.getProperty ( "gatewayProperties/transports/Intercomponent/bmh/resend-ssuffix" );
      String dmzmshMsgSuffix = engineData.getProperty ( "gatewayProperties/transports/Intercomponent/dmzmsh/message-ssuffix" );
      String mshbmhMsgSuffix = engineData.getProperty ( "gatewayProperties/transports/Intercomponent/mshbmh/ibmessage-ssuffix" );
      String bmhmshMsgSuffix = engineData.getProperty ( "gatewayProperties/transports/Intercomponent/mshbmh/obmessage-ssuffix" );
           
      sMSHBMHRelaySubject = prefix + "." + serverName + "." + mshbmhRelaySuffix ;
      sMSHBMHMiscMsgSubject = prefix + "." + serverName + "." + mshbmhMiscMsgSuffix ;
      sMSHBMHHiberAlertSubject = prefix + "." + serverName + "." + mshbmhHiberAlertSuffix ;
      sMSHBMHResendSubject = prefix + "." + serverName + "." + mshbmhResendSuffix ;
      sDMZMSHMsgSubject = prefix + "." + serverName + "." + dmzmshMsgSuffix ;
      sMSHBMHMsgSubject = prefix + "." + serverName + "." + mshbmhMsgSuffix ;
      sBMHMSHMsgSubject = prefix + "." + serverName + "." + bmhmshMsgSuffix ;
      sMSHBMHwaitDuration = engineData.getInteger ( "gatewayProperties/transports/Intercomponent/mshbmh/waitDuration", DEFAULT_MSHBMH_WAIT_DURATION ) ;

      // Set last, so a throw above leaves the class uninitialised and a later sInit starts again
      // from the beginning.
      sIsInited = true ;
    }        
  }
        
  /**
   * Returns the MSH-to-BMH settings on the MSH component and the request settings otherwise; both
   * are null before sInit or after sShutdown.
   */
  public static ITibrvTransport sGetRvTransport () {
        
    if ( RuntimeBootstrap.sIsMSHComponent () )
      return sSimMSHToBMHInfo ;
    else
      return sInterCompRequestInfo ;
  }

  /**
   * Clears the settings, destroys every transport created so far and resets sIsInited, so send
   * methods throw until sInit runs again. It does not close the Rendezvous environment;
   * createInterComTransport opens it again if needed.
   */
  public synchronized static void sShutdown () {
            
    sInterCompRequestInfo = null ;
    sSimulateDMZInfo = null ;
    sSimMSHToBMHInfo = null ;
    sSimBMHToMSHInfo = null ;

    // the transports were made from the settings just dropped: a new sInit makes them again
    TibrvTransport[] transports = { sInterCompTransport, sSimulateDMZTransport,
                                    sSimulateMSHToBMHTransport, sSimulateBMHToMSHTransport } ;
    for ( int i = 0; i < transports.length; i++ ) {
      if ( transports[i] != null )
        transports[i].destroy () ;
    }
    sInterCompTransport = sSimulateDMZTransport = sSimulateMSHToBMHTransport = sSimulateBMHToMSHTransport = null ;
        
    sIsInited = false ;        
  }

  /**
   * Receiving-side dispatch: looks up the runtime extension for protocolName and passes the
   * message to the handler for msgType. Only IC_HIBER_ALERT returns a reply context. Relay and
   * misc messages return null, and any other type, such as IC_RESEND, returns null without any
   * handler being called.
   */
  public static IBMsgReplyContext sForwardMsg ( String protocolName,
                                                String msgType, 
                                                Serializable message,
                                                long processId,
                                                String processInstanceName ) {
   
    BCTrace trace = TracerFactory.getTracer ( processId, processInstanceName ) ;
    IBMsgReplyContext replyContext = null ;

    RuntimeExtension extension = null ;
    // If no extension exists for the protocol, the failure is logged to LostAndFound and rethrown
    // as GtwyRuntimeException. A failure while logging is only traced and does not stop the throw.
    try {
      extension = RuntimeExtension.sFetchExtension ( protocolName ) ;   
    } catch ( GtwyException e ) {
      String errorMsg = "Could not fetch RuntimeExtension for protocol '" +  protocolName + "'" ;

      try {
        LostAndFound.sLogIt ( null, null,
                              0,
                              null, null,
                              null, null,
                              null, errorMsg,
                              null, trace ) ;
      } catch ( B2BException ex ) {
        trace.error ( ex.getMessage () ) ;
        trace.trace ( BCTraceLevel.DEBUG, ex ) ;
      }
                       
      throw new GtwyRuntimeException ( errorMsg, e ) ;
    }

    if ( msgType.equals( IC_RELAY ) ) {
      extension.processRelayMessage (message, trace) ; 
    } else if ( msgType.equals (IC_MISC_MSG) ) {
      extension.processMiscMessage (message, trace) ;                
    } else if ( msgType.equals (IC_HIBER_ALERT) ) {
      replyContext = extension.processHiberAlertMessage (message, trace) ; 
    }
   
    return replyContext ; 
  }

  /**
   * Passes a DMZ confirmation, together with the sync reply already sent and any error code and
   * text, to the protocol's extension. A failed lookup is logged with the confirmation and
   * rethrown, as in sForwardMsg.
   */
  public static void sForwardDMZConfirmation ( String protocolName,
                                               IBMsgReplyContext syncReplySent,
                                               Confirmation conf,
                                               String errCode,
                                               String errMsg,
                                               long processId,
                                               String processInstanceName ) { 

    BCTrace trace = TracerFactory.getTracer ( processId, processInstanceName ) ;

    RuntimeExtension extension = null ;
    try {
      extension = RuntimeExtension.sFetchExtension ( protocolName ) ;   
    } catch ( GtwyException e ) {
      String errorMsg = "Could not fetch RuntimeExtension for protocol '" +  protocolName + "'" ;
                
      try {
        LostAndFound.sLogIt ( null, null,
                              0,
                              null, null,
                              null, null,
                              null, errorMsg,
                              conf, trace ) ;
      } catch ( B2BException ex ) {
        trace.error ( ex.getMessage () ) ;
        trace.trace ( BCTraceLevel.DEBUG, ex ) ;
      }

      throw new GtwyRuntimeException ( errorMsg, e ) ;
    }
   
    extension.processHiberSyncReplyConfirmation (syncReplySent, conf, errCode, errMsg, trace) ;     
  }

  /**
   * Builds a new Rendezvous daemon transport from the service, network and daemon of the given
   * settings, opening the Rendezvous environment first if it is not open. Each call makes a fresh
   * transport, and callers keep it in their static field.
   */
  private static TibrvTransport createInterComTransport (ITibrvTransport transportInfo) throws InterComponentException {
      
    TibrvTransport transport = null;
    try {
      if ( !Tibrv.isValid () )
        Tibrv.open() ;
       
    } catch ( TibrvException e ) {
      throw new InterComponentException ("Error Initializing RV transport for inter-component interaction", e ) ;        
    }                    
                
    try {
      transport = new TibrvRvdTransport (transportInfo.getService (), transportInfo.getNetwork (), transportInfo.getDaemon (), "RV_LICENSE_TICKET_PLACEHOLDER");
    } catch ( TibrvException tibrvExp ) {
      throw new InterComponentException ("Error creating RV transport for inter-component interaction", tibrvExp) ;        
    }                    

    return transport ;                
  }        
}
