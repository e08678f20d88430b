package com.tibco.ax.fw.webengine.tunnelbroker;

import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * 
 * This class represents the pool target itself - an MFT server which runs the
 * broadcaster thread enabling the server to become integrated in the pool.
 * It creates a broadcaster thread which regularly publishes it's own status (Host,
 * Port, Proc Load). The status is published through the TibRV bus. the subject
 * can be customized.
 * 
 */

public class PoolTarget extends Thread implements IConstants {
    
    /** hardcoded default publishing interval */
    private static final int INTERVAL = 3000;
    
    /** the TibRV network parameter */
    private String network;
    
    /** application-specific subject to which the status is published */
    private String subject;
    
    /** the hosts to which servers(s) need to be monitored*/
    private HostAccess[] hosts;
    
    /** the target TibRV daemon id */
    private String daemon;
    
    /** the tibrv service name */
    private String service;
    
    /** TibRV publishing interval */
    private int intvl = INTERVAL;
    
    /** the platform MBean server used to read the process CPU time */
    private MBeanServer bean;
    
    /** holds the current System.nanoTime at an interval of computing latest load factor */
    private long sampleTime = 0;
    
    /** process CPU time read at the last load sample */
    private long procTime = 0;
    
    /** simulates a load value for this target */
    private double loadSimulator = -1;
    
    /** the TibRV connection for this broadcaster */
    private TibrvRvdTransport rv;
    
    /** a flag to shutdown broadcasting */
    private volatile boolean active = false;
    
    /** the trace object */
    private BCTrace trace = TracerFactory.getTracer();

    /**
     * constructor
     * 
     * @param mftHost the mft server's host
     * @param mftPort the mft server's TCP port
     * @param cfg the IServerInfo object used to configure this broadcaster
     * @throws TunnelException
     */
    public PoolTarget(String mftHost, int mftPort, IServerInfo cfg) throws TunnelException {
    	this.hosts = new HostAccess[] { new HostAccess(mftHost, mftPort, CLUSTER_DEFAULT) };
        setup(cfg);
    }

    /**
     * constructor
     * @param hosts multiple hosts to be publiched along with their cluster characteristics
     * @param cfg the IServerInfo object used to configure this broadcaster
     * @throws TunnelException
     */
    public PoolTarget(HostAccess[] hosts, IServerInfo cfg) throws TunnelException {
        this.hosts = hosts;
        setup(cfg);
    }

    /**
     * setup method
     * @param cfg
     * @throws TunnelException
     */
    private void setup(IServerInfo cfg) throws TunnelException {
        try {
            this.bean = ManagementFactory.getPlatformMBeanServer();
            this.sampleTime = System.nanoTime();
            // an initial CPU sample, so the first published load leaves out the CPU time spent before
            getLoad();
            ITibrvTransport transp = cfg.getIntercomponentsInfo().getMshOutToDmz();
            this.daemon = transp.getDaemon();
            this.network = transp.getNetwork();
            this.service = transp.getService();
            this.subject =   cfg.getPrefix() + "." + cfg.getName() + "."+SUBJECT_HELLO;
        } catch (Exception e) {
            throw new TunnelException("Cannot create Pool Broadcaster: " + e.getMessage());
        }
    }

    /**
     * initialization
     */
    private void init() {
        try {
            Tibrv.open(2);
            rv = new TibrvRvdTransport(service, network, daemon,
            "<LICENSE_TICKET>");
            active = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * start the broadcaster
     */
    public void activate() {
        init();
        if (active) {
            start();
        }
    }

    /**
     * stop broadcaster
     */
    public void terminate() {
        active = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Thread#run()
     */
    public void run() {

        try {
            StringBuffer sb = new StringBuffer();
            List<TargetMember> tms = new Vector<TargetMember>();
            for (HostAccess ha:this.hosts) {
             String hn = ha.getHostName();
             int port = ha.getPort();
             String cluster = ha.getClusterName();
             sb.append(hn).append(":").append(port).append("-").append(cluster).append(";");   
             tms.add(new TargetMember(hn, port,cluster));
            }
            final String traceMsg = sb.toString();
            while (active) {
                try {
                    TibrvMsg msg = new TibrvMsg();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    ObjectOutputStream obos = new ObjectOutputStream(os);
                    obos.writeObject(new Integer(this.hosts.length));
                    final double lf = getLoad();
                    for ( TargetMember tm:tms) {
                        tm.setLoad(lf);
                        obos.writeObject(tm);
                    }
                    obos.flush();
                    obos.close();
                    os.close();
                    msg.add("data", os.toByteArray());
                    msg.setSendSubject(subject);
                    if (this.trace.isDebug()) {
                    this.trace.debug("Pool Member Status: "+traceMsg+" Process Load Factor: "+lf);    
                    }
                    
                    sleep(getIntvl());
                    rv.send(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            rv.destroy();
        }
    }

    /**
     * return the current load factor of this process
     * @return the CPU load in percent since the last sample, or -1 on failure
     */
    private double getLoad() {
        try {
            if (loadSimulator > -1) {
                return loadSimulator;
            }
            Long pTime = (Long) this.bean.getAttribute(new ObjectName(
                    "java.lang:type=OperatingSystem"), "ProcessCpuTime");
            Long sTime = System.nanoTime();
            double lf = (double) (pTime - this.procTime)
                    / ((double) (sTime - this.sampleTime)) * 100;
            this.procTime = pTime;
            this.sampleTime = sTime;
            return lf;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * @return the intvl
     */
    public int getIntvl() {
        return intvl;
    }

    /**
     * @param intvl
     *            the intvl to set
     */
    public void setIntvl(int intvl) {
        this.intvl = intvl;
    }

    /**
     * @return the loadSimulator
     */
    public double getLoadSimulator() {
        return loadSimulator;
    }

    /**
     * @param loadSimulator
     *            the loadSimulator to set
     */
    public void setLoadSimulator(double loadSimulator) {
        this.loadSimulator = loadSimulator;
    }

    public static class HostAccess {
        private String hostName;
        private String clusterName;
        private int port;

        public HostAccess(String hostName, int port, String cluster) {
            this.hostName = hostName;
            this.clusterName = cluster;
            this.port = port;
        }
        
        public String getHostName() {
            return this.hostName;
        }
        
        public String getClusterName() {
            return this.clusterName;
        }
        
        public int getPort() {
            return this.port;
        }
        
    }

}
