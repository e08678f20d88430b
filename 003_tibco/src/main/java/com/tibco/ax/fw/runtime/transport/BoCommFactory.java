/*
 * Keeps a process-wide static pool of BoCommunicator instances, keyed by strings built from
 * protocol name, transport tag and QoS, plus a per-protocol map of parsed schema and message info.
 * sInit must run first: it reads the configured transport (TIBRV or JMS), initialises that
 * communicator class and builds the destination prefix. sInitTransports then builds the info map
 * and fills the pool for each protocol. sGetBoCommunicator rebuilds the same key from a request
 * and looks it up in the pool, and sShutdown clears the shared state. Most entry points are
 * synchronized on the class, which guards the shared static fields.
 */
package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.systems.IInterCommInfo;
import com.tibco.ax.fw.runtime.impl.EngineDataInterface;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.poller.resend.ResendData;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.parse.SmParseSupport;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.xml.sax.InputSource;

public class BoCommFactory implements RuntimeConstants {

    /**
     * Keys look like protocol + "RV" or "JMS" + QoS, optionally prefixed with "SOAPJMS-". The pool
     * is null until sInit runs and again after sShutdown.
     */
    protected static HashMap sBoCumminicatorPool;
    
    /**
     * Holds "RV" or "JMS" after sInit for those two types; for any other type it keeps the value
     * returned by RuntimeUtils.sMaptoRtBoTrType, and the lookups below then match neither branch.
     */
    protected static String sConfiguredTransport;
    protected static String sDestinationPrefix;
    
    /**
     * Replaced as a whole by initAeInfoMap with an unmodifiable map, and the same instance is
     * handed to BoCommunicator.
     */
    protected static Map aeInfoMap = new HashMap();
    
    /**
     * Builds a fresh communicator that is not pooled; only the RV one is initialised here. It
     * returns null when the transport is neither RV nor JMS, and throws NullPointerException if
     * sInit has not set sConfiguredTransport.
     */
    public static BoCommunicator sCreateTransport(String protocolName, int qos, BCTrace trace) throws BoTransportException  {
        BoCommunicator comm = null;
        
        if (sConfiguredTransport.equals("RV")) {
            comm = new RVBoCommunicator(qos);
            ((RVBoCommunicator) comm).initialize(protocolName, trace);
        }
        else if (sConfiguredTransport.equals("JMS")) {
            comm = new JMSBoCommunicator(qos);
        }
        
        return comm;
    }
    
    /**
     * Must run before any other method here, and it recreates the pool empty, which drops any
     * earlier entries.
     */
    public static synchronized void sInit(IRepository configHandle, EngineDataInterface engineData, BCTrace trace) {
        sBoCumminicatorPool = new HashMap(10);
        
        IInterCommInfo interCommInfo = configHandle.getSystemStore().getServerInfo().getIntercomponentsInfo();
        
        BCTransportType configTrType = interCommInfo.getPrivProcType();
        IChannelInfo configTrInfo = interCommInfo.getBmhOutToPrivProc(configTrType);
        
        // The mapped value is set first and then overwritten with the short tag for the two known
        // transport types.
        sConfiguredTransport = RuntimeUtils.sMaptoRtBoTrType(configTrType);
        
        if (configTrType.equals(BCTransportType.TIBRV)) {
            RVBoCommunicator.sInit((ITibrvTransport) configTrInfo);
            sConfiguredTransport = "RV";
        }
        else if (configTrType.equals(BCTransportType.JMS)) {
            JMSBoCommunicator.sInit((IJmsTransport) configTrInfo, trace);
            sConfiguredTransport = "JMS";
        }
        
        // Without engineData the values come from JVM system properties. A missing property
        // becomes the text "null" through string concatenation, so prefix "gw" and
        // installationName "inst" give "gw.inst".
        if (engineData != null)
            sDestinationPrefix = engineData.getProperty("gatewayProperties/server/prefix") + "." + engineData.getProperty("gatewayProperties/server/installationName");
        else
            sDestinationPrefix = System.getProperty("gatewayProperties/server/prefix") + "." + System.getProperty("gatewayProperties/server/installationName");
    }
    
    /**
     * Shuts down both communicator classes whatever transport was configured. The AE info map is
     * left in place, and sInit must run again before creating or looking up communicators.
     */
    public static synchronized void sShutdown() {
        sBoCumminicatorPool = null;
        
        sConfiguredTransport = null;
        sDestinationPrefix = null;
        
        RVBoCommunicator.sShutdown();
        JMSBoCommunicator.sShutdown();
    }
    
    /**
     * Builds the info map before the pool and relies on sInit having set the transport and created
     * the pool. With any other transport only the info map is built.
     */
    public static synchronized void sInitTransports(Map protocols, BCTrace tracer) throws BoTransportException {
        // Create the PrivProc AEInfo map as an unmodifiable map
        initAeInfoMap(protocols, tracer);
        
        if ("RV".equals(sConfiguredTransport)) {
            sInitTransports_Tibrv(protocols, tracer);
        }
        else if ("JMS".equals(sConfiguredTransport)) {
            sInitTransports_Jms(protocols, tracer);
        }
    }
    
    /**
     * Protocols with no grammar in the operation store are skipped. Any exception is logged as a
     * warning and leaves that protocol out of the map, so callers can find a protocol key with no
     * entry.
     */
    private static void initAeInfoMap(Map protocols, BCTrace tracer) {
        Map tmp = new HashMap();
        IOperationStore os =  RuntimeBootstrap.sGetInstance().getConfigHandle()
            .getOperationStore();
        Iterator p = protocols.keySet().iterator();
        while (p.hasNext()) {
            String name = (String) p.next();
            IProtocolGrammar grm = os.getGrammarByName(name);
            if (grm != null) {
                try {
                    // Get the Private Process Message Info and index them on the suffix of
                    // their rvsubjects. The suffix is cached in the AEInfoItem encapsulation
                    // of the Aeschema
                    Map suffixMap = new HashMap();
                    Map msgNameMap = new HashMap();
                    Map m = grm.getPrivProcMsgInfos();
                    Iterator it = m.values().iterator();
                    while (it.hasNext()) {
                        IPrivProcMessageInfo mi = (IPrivProcMessageInfo) it.next();
                        String sfx = mi.getRVSubjectPartSuffixOnly();
                        // When two messages share a suffix, the later one in iteration order
                        // replaces the earlier one.
                        suffixMap.put(sfx, mi);
                        msgNameMap.put(mi.getName(), mi);
                    }
                    String sch = grm.getAeSchema(true, true);
                    // Uses the platform default charset. The bytes are kept so that AeInfoItem can
                    // serve the schema again as an InputSource.
                    byte[] schcontent = sch.getBytes();
                    InputSource is = new InputSource(new ByteArrayInputStream(schcontent));
                    SmSchema sm = SmParseSupport.parseSchema(is);
                    AeInfoItem aei = new AeInfoItem(sm, schcontent, suffixMap, msgNameMap);
                    tmp.put(name, aei); 
                }
                catch (Exception e) {
                    tracer.warn("Failed to build AE info for protocol " + name + ": " + e);
                }
            }

        }
        // Complete, make immutable
        aeInfoMap = UnmodifiableMap.decorate(tmp);
        // BoCommunicator reads this same immutable map.
        BoCommunicator.mAeInfoMap = aeInfoMap; 
    }
    
    private static void sInitTransports_Tibrv(Map protocols, BCTrace tracer) throws BoTransportException {
        RVBoCommunicator comm = null;
        
        //Per protocol dedicated comm
        Iterator it = protocols.keySet().iterator();
        while (it.hasNext()) {
            String pn = (String) it.next();
            // No dedicated certified communicator is made for "LostandFound", so under RV a
            // certified lookup for it finds no entry.
            if (!"LostandFound".equals(pn)) {
                // Matches the key that sGetBoCommunicator builds for a certified RV request on
                // this protocol.
                String commID = pn + "RV" + BoCommunicator.BO_COMM_QOS_CERTIFIED;
                comm = new RVBoCommunicator();
                comm.initializeCMTransport(pn, tracer);
                
                tracer.info("Saving BoCommunicator with commID: " + commID);
                
                sBoCumminicatorPool.put(commID, comm);
            }
        }
        
        //Non dedicated comm
        String commID = "RV" + BoCommunicator.BO_COMM_QOS_DEFAULT;
        // A single default-QoS communicator is shared by all protocols. Its key has no protocol
        // part, and sGetBoCommunicator rewrites default-QoS RV keys to match it.
        comm = new RVBoCommunicator();
        comm.initializeTransport(tracer);
        
        tracer.info("Saving BoCommunicator with commID: " + commID);
        
        sBoCumminicatorPool.put(commID, comm);
    }
    
    /**
     * Registers four communicators per protocol: plain and SOAP, each for certified and default
     * QoS. "LostandFound" is not excluded here.
     */
    private static void sInitTransports_Jms(Map protocols, BCTrace tracer) throws BoTransportException {
        BoCommunicator comm = null;
        BoCommunicator commSoap = null;
        Iterator it = protocols.keySet().iterator();
        while (it.hasNext()) {
            String pn = (String) it.next();
            String commID;
            String commSoapID;
            
            commID = pn + "JMS" + BoCommunicator.BO_COMM_QOS_CERTIFIED;
            // The SOAP key is the plain key with the "SOAPJMS-" prefix added.
            commSoapID = "SOAPJMS-" + commID;
            comm  = new JMSBoCommunicator(BoCommunicator.BO_COMM_QOS_CERTIFIED);
            commSoap = new SOAPJMSBoCommunicator(BoCommunicator.BO_COMM_QOS_CERTIFIED);
            
            tracer.info("Saving BoCommunicator with commID: " + commID + ", " + commSoapID);
            
            sBoCumminicatorPool.put(commID,  comm );
            sBoCumminicatorPool.put(commSoapID,  commSoap );
            
            commID = pn + "JMS" + BoCommunicator.BO_COMM_QOS_DEFAULT;
            commSoapID = "SOAPJMS-" + commID;
            comm  = new JMSBoCommunicator(BoCommunicator.BO_COMM_QOS_DEFAULT);
            commSoap = new SOAPJMSBoCommunicator(BoCommunicator.BO_COMM_QOS_DEFAULT);
            
            tracer.info("Saving BoCommunicator with commID: " + commID + ", " + commSoapID);
            
            sBoCumminicatorPool.put(commID,  comm );
            sBoCumminicatorPool.put(commSoapID,  commSoap );
        }
    }
    
    public static synchronized BoCommunicator sGetBoCommunicator(String protocol, String interactionType, int qos, BCTrace tracer) throws BoTransportException {
        return sGetBoCommunicator(protocol, interactionType, qos, null, tracer);
    }
    
    public static synchronized BoCommunicator sGetBoCommunicator(String protocol, String interactionType, int qos, Object msgRef, BCTrace tracer) throws BoTransportException {
        
        // Any value other than default is treated as certified, so a qos of 7 becomes certified
        // and only two QoS values ever reach the key.
        if (qos != BoCommunicator.BO_COMM_QOS_DEFAULT) {
            qos = BoCommunicator.BO_COMM_QOS_CERTIFIED;
        }
        String commID = null;
        
        // For SOAP messages the QOS is taken from the message's transport type:
        //   "Queue" means Certified, anything else Default.
        
        if (msgRef instanceof SOAPJMSRequestMsgData) {
            SOAPJMSRequestMsgData msg = (SOAPJMSRequestMsgData) msgRef;
            String metaqos =  msg.getMessageInfo().getTransportType();
            // For SOAP requests the caller's qos is discarded, and only a transport type of
            // "Queue" selects certified.
            qos = "Queue".equals(metaqos) ? BoCommunicator.BO_COMM_QOS_CERTIFIED : BoCommunicator.BO_COMM_QOS_DEFAULT;       
            commID =  "SOAPJMS-" + protocol + sConfiguredTransport + qos ;
            
        }
        else if (msgRef instanceof ResendData) {
            ResendData rd = (ResendData) msgRef;
            if (rd.isSoap()) {
                // The message name carried by the resend data picks the info whose transport type
                // decides the QoS.
                IPrivProcMessageInfo info = BoCommunicator.getMessageInfoForName(protocol, rd.getPPMsgName());
                String metaqos = info.getTransportType();
                qos = "Queue".equals(metaqos) ? BoCommunicator.BO_COMM_QOS_CERTIFIED : BoCommunicator.BO_COMM_QOS_DEFAULT;
                commID = "SOAPJMS-" + protocol + sConfiguredTransport + qos ;
            }
            else { 
                commID = protocol + sConfiguredTransport + qos ;
            }
        }
        else { 
            commID = protocol + sConfiguredTransport + qos ;
        }
        
        BoCommunicator comm = null;
        
        // JMS looks up the key exactly as built, including any SOAP prefix.
        if ("JMS".equals(sConfiguredTransport)) {
            if (tracer.isDebug())
                tracer.debug("Getting JMS BoCommunicator for commID: " + commID);
            
            comm = (BoCommunicator) sBoCumminicatorPool.get(commID);            
        }
        else if ("RV".equals(sConfiguredTransport)) {
            // Default QoS drops the protocol and any SOAP prefix so the lookup hits the shared
            // communicator, while certified keys keep the protocol.
            if (BoCommunicator.BO_COMM_QOS_DEFAULT == qos) {
                commID = sConfiguredTransport + qos ;
            }
        
            if (tracer.isDebug())
                tracer.debug("Getting Tibrv BoCommunicator for commID: " + commID);
        
            comm = (BoCommunicator) sBoCumminicatorPool.get(commID);            
        }
        
        // Null means no pooled communicator matched or the transport is unset, so callers must
        // check for it.
        return comm;
    }
    
    public static void sReleaseBoCommunicator(String protocol, String interactionType, int qos){}
    
    /**
     * A prefix of "gw.inst", protocol "P" and suffix "Order" give "gw.inst.P.Order". Before sInit
     * the prefix part reads "null".
     */
    public static String sCreateBoDestination(String protocol, String subjectSuffix) {
        return sDestinationPrefix + "." + protocol + "." + subjectSuffix;
    }
    
    public static String sGetCfgdTransportType() {
        return sConfiguredTransport;
    }
    
    public static String sGetDestinationPrefix() {
        return sDestinationPrefix;
    }
}
