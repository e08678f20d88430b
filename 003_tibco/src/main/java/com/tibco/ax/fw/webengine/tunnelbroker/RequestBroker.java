/*
 * Runs one cluster's request handling in broker mode. On top of the inherited RequestAggregator
 * behaviour, it listens on a Rendezvous subject for pool hello messages and passes each announced
 * member of its own cluster to addMember. The constructor hands the cluster, bind address and
 * thread limit to RequestAggregator and stores the Rendezvous settings. It then builds the inner
 * MemberCollector, which opens the transport and starts a thread that dispatches the listener's
 * queue. If the collector cannot start, the broker shuts itself down and the constructor throws;
 * stop() tears down only the listener, queue and transport.
 */
package com.tibco.ax.fw.webengine.tunnelbroker;

import com.tibco.ax.fw.webengine.tunnelbroker.logger.ITunnelTrace;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.LinkedList;

public class RequestBroker extends RequestAggregator {
    private String daemonPort;
    private String svcPort;
    private String network;
    private String subject;
    private String discovery;

    private MemberCollector mc;

    /**
     * Defaults aggregate to false and, through the next constructor, maxThreads to 0.
     */
    RequestBroker(String cluster, String host, int port, String daemon, String network, String service, String subject, String discovery, ITunnelTrace trace) throws Exception {
        this(cluster, host, port, daemon, network, service, subject, discovery, false, trace);
    }

    RequestBroker(String cluster, String host, int port, String daemon, String network, String service, String subject, String discovery, boolean aggregate, ITunnelTrace trace) throws Exception {
        this(cluster, host, port, daemon, network, service, subject, discovery, aggregate, trace,0);
    }
    /**
     * Every field MemberCollector reads (ports, network, subject, discovery) is assigned before
     * initPoolMonitor, because the collector's constructor uses them at once to open the transport
     * and listener; the inherited targetPool and targetList are also replaced with empty
     * collections first.
     */
    RequestBroker(String cluster, String host, int port, String daemon, String network, String service, String subject, String discovery, boolean aggregate, ITunnelTrace trace, int maxThreads) throws Exception {
        super(cluster, host, port, aggregate, trace, maxThreads);
        targetPool = new HashMap<>();
        targetList = new LinkedList<>();
        daemonPort = daemon;
        svcPort = service;
        this.network = network;
        this.subject = subject;
        this.discovery = discovery;
        initPoolMonitor();
    }
    
    /**
     * Stops only the hello listener; the inherited aggregator side is not shut down here.
     */
    public void stop() {
        if (mc != null)
            mc.stop();
    }

    protected boolean isBroker() {
        return true;
    }

    protected void init() throws Exception {
        super.init();
    }

    /**
     * Calls the inherited shutdown before rethrowing, since a failed constructor leaves the caller
     * no reference to shut down later.
     */
    private void initPoolMonitor() throws Exception {
        try {
            mc = new MemberCollector();
        } catch (Exception e) {
            if (trace.isError())
                trace.error("Pool monitor failed to start for cluster [" + getClusterName() + "]: " + e.getMessage());
            shutdown();
            throw e;
        }
    }

    /**
     * Receives pool hello messages on its own queue and turns them into members; the active flag
     * keeps its dispatch thread running.
     */
    private class MemberCollector implements Runnable, TibrvMsgCallback {
        private TibrvRvdTransport rv;
        private TibrvListener lsnr;
        private TibrvQueue queue;

        private boolean active = false;

        private MemberCollector() throws Exception {
            try {
                Tibrv.open(2);
                rv = new TibrvRvdTransport(svcPort, network, daemonPort, "LICENSE_TICKET_PLACEHOLDER");
                queue = new TibrvQueue();
                // With discovery "site1" and subject "MFT.POOL.HELLO" the listener uses
                // "site1.MFT.POOL.HELLO"; a null or empty discovery leaves the subject as is.
                String finalsubj = (discovery != null && !"".equals(discovery)) ? discovery + "." + subject : subject;
                // Registers this object as the callback, so onMsg runs on whichever thread
                // dispatches queue, here the thread started below.
                lsnr = new TibrvListener(queue, this, rv, finalsubj, null);
                if (trace.isInfo())
                    trace.info("Target pool monitor started on cluster [" + getClusterName() + "]");
                // must be set before the dispatch thread checks it
                active = true;
                new Thread(this).start();
            }
            catch (Exception e) {
                throw e;
            }
        }

        /**
         * Destroys in reverse order of creation; active is cleared in finally so the dispatch loop
         * ends even if a destroy call throws.
         */
        private void stop() {
            try {
                lsnr.destroy();
                queue.destroy();
                rv.destroy();
            } catch (Exception e) {
                if (trace.isError())
                    trace.error("Member collector stopped abnormally: " + e.getMessage());
            }
            finally {
                active = false;
            }
        }

        /**
         * Reads the byte array in the "data" field as a serialized Integer count followed by that
         * many TargetMember objects, adding only members whose cluster name equals this broker's.
         * Any failure, such as a rejected class or a short stream, is logged and drops the rest of
         * the message; members already passed to addMember are not undone.
         */
        public void onMsg(TibrvListener tibrvListener, TibrvMsg tibrvMsg) {
            try {
                byte[] encoded = (byte[]) tibrvMsg.get("data");
                // only the classes that PoolTarget writes: the member count and the members
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(encoded)) {
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String n = desc.getName();
                        // Superclass descriptors also pass through resolveClass, so Number (above
                        // Integer) and PoolMember (above TargetMember) must be allowed as well.
                        if (!Integer.class.getName().equals(n) && !Number.class.getName().equals(n)
                                && !TargetMember.class.getName().equals(n) && !PoolMember.class.getName().equals(n))
                            throw new InvalidClassException(n, "Unexpected class in pool hello");
                        return super.resolveClass(desc);
                    }

                    // Rejects every dynamic proxy outright.
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("Unexpected proxy class in pool hello");
                    }
                };

                Integer num = (Integer) ois.readObject();
                
                // A zero or negative count adds nothing.
                while (num-- > 0) {
                    TargetMember tm = (TargetMember) ois.readObject();
                    if (getClusterName().equals(tm.getClusterName()))
                        addMember(tm);
                }
            }
            catch (Exception e) {
                if (trace.isError())
                    trace.error("Failed to receive pool hello: " + e.getMessage(), e);
            }
        }

        /**
         * Blocks in dispatch for each queued event; active is checked only between dispatches, and
         * a dispatch failure stops the loop for good.
         */
        public void run() {
            while (active) {
                try {
                    queue.dispatch();
                }
                catch (Exception e) {
                    if (trace.isError())
                        trace.error("Failed dispathing pool hello: " + e.getMessage());
                    active = false;
                }
            }
        }
    }
}
