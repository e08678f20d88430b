/*
 * Sends Rendezvous requests that submit or cancel a scheduled job, kill a running job, or start an
 * FTP-GET dispatch. Every operation first calls initialize. On first use only, that call opens the
 * library, builds one shared TibrvRvdTransport from bc.gui.* system properties, and derives the
 * subject prefix from the server-info prefix plus bc.installationName. Later calls reuse that
 * transport and those subjects.
 */
package com.tibco.ax.fw.util;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IServerInfo;

public class GUISendRvMsg {
		  
      static com.tibco.tibrv.TibrvRvdTransport rvdTransport = null;
      static String schedulerPrefix = null;
      static String startFtpgetSubject=null;

      /**
       * Synchronized so that only the first caller builds the transport. rvdTransport stays null
       * until setup succeeds, so a failure before it is assigned is retried on the next call.
       */
      private static synchronized void initialize() throws Exception {
    	
    	  if (rvdTransport == null) {
    		  com.tibco.tibrv.Tibrv.open(2);
		      IRepository configHandle = ConfigurationRepository.dft().open(null);
		      IServerInfo sInfo = configHandle.getSystemStore().getServerInfo();
    		  
	          String service = System.getProperty("bc.gui.service");
	          String network = System.getProperty("bc.gui.network");
              
	          String daemonHost = System.getProperty("bc.gui.rvdaemon.host");
	          String daemonPort = System.getProperty("bc.gui.rvdaemon.port");
	          String daemon = null;
	          // The daemon is "host:port" when both properties are non-empty, the host alone when
	          // only the host is set, and null without a host. For example, host h1 and port 7500
	          // give "h1:7500".
	          if (daemonHost != null && !daemonHost.equals("")) {
	        	  daemon = ((daemonPort != null && !daemonPort.equals("")) ?
		  	           (daemonHost + ":" + daemonPort) :
		  			   daemonHost);
	          }
	          rvdTransport = new com.tibco.tibrv.TibrvRvdTransport(service, network, daemon);
	         
	          String prefix = sInfo.getPrefix() + "." + System.getProperty("bc.installationName");
	          schedulerPrefix = prefix;

	          startFtpgetSubject = prefix + "._ftp_get_._dispatch_to_tploop_"; 
    	  }
      }

      /**
       * Targets <prefix>.<protocol>.scheduler, so prefix "P.inst1" and protocol "AS2" give
       * "P.inst1.AS2.scheduler". It waits up to 5 seconds for a reply, which is not examined.
       */
      private static void sendScheduledTransaction(String protocol, String jobID, boolean cancel) throws Exception {
    	  initialize();

	      com.tibco.tibrv.TibrvMsg msg = new com.tibco.tibrv.TibrvMsg();
          msg.update("jobID", jobID);
          msg.update("cancel", cancel);
          
          String schedulerSubject = schedulerPrefix + "." + protocol + ".scheduler";
          
	      msg.setSendSubject(schedulerSubject);
	      rvdTransport.sendRequest(msg, 5);
      }
      
      
      /**
       * Only TibrvException is reworded; setup failures propagate unchanged.
       */
      public static void submitScheduledTransaction(String protocol, String jobID) throws Exception {
    	  try {
    		  sendScheduledTransaction(protocol, jobID, false);
    	  } catch (com.tibco.tibrv.TibrvException e) {
    		  throw new Exception("Cannot submit queued transaction - failed to send RV msg: " + e.getMessage());
    	  }
      }

      public static void cancelScheduledTransaction(String protocol, String jobID) throws Exception {
    	  try {
    		  sendScheduledTransaction(protocol, jobID, true);
    	  } catch (com.tibco.tibrv.TibrvException e) {
    		  throw new Exception("Cannot cancel queued transaction - failed to send RV msg: " + e.getMessage());
    	  }
      }

      public static boolean terminateTransaction(String jobID, String protocolName) throws Exception {
    	  return terminateTransaction( null/* IM Subject prefix*/, jobID, protocolName);
      }
      
      /**
       * The prefix is joined to "Engine.Request.all" without a separator, so it must carry its own
       * trailing one. The confirmer is the callback for both the inbox listener and the 5-second
       * timer. The queue is dispatched until the confirmer's waiting flag clears, and its msgSent
       * flag is the result. Every failure is rethrown as a plain Exception.
       */
      public static boolean terminateTransaction(String imSubjectPrefix, String jobID, String protocolName) throws Exception {
    	  if ( imSubjectPrefix == null ) {
    		  imSubjectPrefix = System.getProperty("bc.im.subjectPrefix");
    	  }

    	  if ( imSubjectPrefix == null) {
    		  throw new Exception("Cannot terminate job: missing IM subject prefix property.");
    	  }

    	  String command = "Kill " + jobID;
    	    
    	  String terminateSubject = imSubjectPrefix + "Engine.Request.all";    	    
    	    
    	  com.tibco.tibrv.TibrvListener listener = null;
          com.tibco.tibrv.TibrvQueue queue = null;
          
    	  try {
              initialize();

              GUISendRvMsgConfirmer confirmer = new GUISendRvMsgConfirmer();

              queue = new com.tibco.tibrv.TibrvQueue();
              String replySubject = rvdTransport.createInbox();
              listener = new com.tibco.tibrv.TibrvListener(queue, confirmer, rvdTransport, replySubject, null);
        
              com.tibco.tibrv.TibrvMsg msg = new com.tibco.tibrv.TibrvMsg();
              msg.setSendSubject(terminateSubject);
              msg.setReplySubject(replySubject);
              msg.update("value", command);
              msg.update("standardID", protocolName);
     
              rvdTransport.send(msg);
             
              new com.tibco.tibrv.TibrvTimer(queue,confirmer,5 /* sec timeout */, null);
              while (confirmer.waiting)
            	  queue.dispatch();

              return confirmer.msgSent;
    	  } catch (Exception e) {
    		      throw new Exception("Cannot terminate job - could not send RV msg: " + e.getMessage());
    	  } finally {
    		  // queue and listener are still null if setup failed; the exception destroy then
    		  // throws is ignored like any other.
    		  try { queue.destroy(); } catch (Exception e2) {}
    		  try { listener.destroy(); } catch (Exception e2) {}
    	  }
      }
      
      /**
       * Any failure, including one during setup, is rethrown with tp and protocol in the message.
       */
      public static void startFtpgetProcess(String tp, String protocol) throws Exception {
    	  try {
		      initialize();
		      com.tibco.tibrv.TibrvMsg msg = new com.tibco.tibrv.TibrvMsg();
	          msg.update("tp", tp);
	          msg.update("protocol", protocol);

		      msg.setSendSubject(startFtpgetSubject);
		      rvdTransport.sendRequest(msg, 5);
    	  } catch (Exception e) {
    		      throw new Exception("Cannot start FTP-GET process for tp=" + tp + ", protocol=" + protocol + ": " + e.getMessage());
    	  }
      }
}
