/*
 * Parses the tunnel service's command-line options into static settings, validates them, and
 * starts one request handler per configured cluster. startup reads each option and its value,
 * check rejects a bad service type, trace level, bind host or broker entry, and create sets up the
 * trace. For type "aggr", create builds RequestAggregator instances that forward to listed
 * brokers; otherwise it builds RequestBroker instances that learn members from Rendezvous hellos.
 * The handlers are kept in abInstance so stop can shut each one down. Because the settings are
 * static, both startup forms and main share them.
 */
package com.tibco.ax.fw.webengine.tunnelbroker;

import com.tibco.ax.fw.webengine.tunnelbroker.logger.ITunnelTrace;
import com.tibco.ax.fw.webengine.tunnelbroker.logger.TunnelLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Level;

public class TunnelService implements IConstants {
    private static final String PARAM_SVCNAME = "-svcName";
    private static final String PARAM_SVCTYPE = "-svcType";
    private static final String PARAM_BINDHST = "-bindHost";
    private static final String PARAM_BINDPRT = "-bindPort";
    private static final String PARAM_TRACELVL = "-trace";
    private static final String PARAM_BROKERS = "-brokers";
    private static final String PARAM_DISCOVERY = "-discovery";
    private static final String PARAM_MAXTHREAD= "-maxThreadsPerCluster";

    private static final String PARAM_SVCTYPE_AGGR = "aggr";
    private static final String PARAM_SVCTYPE_BRKR = "broker";
    private static final String PARAM_SVCTYPE_ALL = "all";
    
    private static final String PARAM_TRACELVL_DEBUG = "debug";
    private static final String PARAM_TRACELVL_FATAL = "fatal";
    private static final String PARAM_TRACELVL_ERROR = "error";
    private static final String PARAM_TRACELVL_WARN = "warn";
    private static final String PARAM_TRACELVL_INFO = "info";
    
    private static final String PARAM_HELLO_DAEMON = "-daemon";
    private static final String PARAM_HELLO_SERVICE = "-service";
    private static final String PARAM_HELLO_NETWORK = "-network";

    private static final String TRACE_INITIALIZER = "Initializer";

    /**
     * Static and shared by all instances; it stays null until create or initLog sets it, so uses
     * outside create check for null.
     */
    private static ITunnelTrace trace = null;

    private static String svcName = "TunnelService";
    private static String bindHost = null;
    /**
     * Raw "cluster/port" entries from -bindPort; static and never cleared, so each startup call in
     * the same JVM appends to what earlier calls added.
     */
    private static List<String> bindPort = new LinkedList<String>();
    private static String svcType = null;
    private static String discovery = "";

    private static String traceLvl = null;

    /**
     * Rendezvous daemon, service and network settings, passed on only when RequestBroker instances
     * are built.
     */
    private static String daemon = "7500";
    private static String service = "7500";
    private static String network = "";

    /**
     * Kept as text; getMaxThreads parses it and falls back to 16.
     */
    private static String maxThread = "";
    
    /**
     * Raw "cluster/host:port" entries from -brokers, used only for type "aggr"; also static and
     * appended across calls.
     */
    private static List<String> brokers = new Vector<String>();
    
    /**
     * Handlers started by create, one per cluster with a positive bind port.
     */
    private List<RequestAggregator> abInstance = new LinkedList<RequestAggregator>();

    private void setSvcTrace(ITunnelTrace t) {
        trace = t;
    }

    public TunnelService() {
    	
    }

    /**
     * Deserializes a String[] from args and delegates to startup(String[]). An Exception is logged
     * when a trace exists and rethrown as TunnelException; any other Throwable is wrapped by the
     * outer catch without logging. A false result means the String[] form failed and already
     * handled its own error.
     */
    public boolean startup(byte[] args) throws TunnelException {
    	boolean isOK=false;
    	try{
    		try{
			    // Unmarshal the byte[] to the correct type
			    ByteArrayInputStream bis = new ByteArrayInputStream(args);
			    ObjectInputStream ois = new ObjectInputStream(bis);
			    ois.close();
			    String[] args2 = (String[]) ois.readObject();
			    isOK=startup(args2);
    		}	catch (Exception e) {
	            String msg = "Error during tunnel startup: " + e.getMessage();
	            if (trace != null) {
	                trace.error(msg, e); // Log exception in Log File
	            }
	            throw new TunnelException(msg);
	        }
    	}catch(TunnelException t){
    		throw t;
    	}catch(Throwable t){
    		throw new TunnelException("Error during tunnel startup: " + t.getMessage());
		}
    	return isOK;
	}

    /**
     * Returns true only when parsing, check and create all succeed; any failure is logged as
     * fatal, followed by the usage text, and false is returned instead of an exception.
     */
    public boolean startup(String[] args) {
        String param = null;
        boolean isOK=false;
        try{
        	try{
		        if (args == null || args.length == 0) {
		            throw new Exception("No service properties provided");
		        }
		
		        // Each value option consumes the next element via ++idx, so an option given last
		        // with no value raises an index exception, caught below with the option's name. A
		        // repeated single-value option overwrites the earlier value.
		        for (int idx = 0; idx < args.length; idx++) {
		            param = args[idx];
		
		            if (PARAM_SVCNAME.equals(param))
		                svcName = args[++idx];
		            else if (PARAM_SVCTYPE.equals(param))
		                svcType = args[++idx];
		            else if (PARAM_TRACELVL.equals(param))
		                traceLvl = args[++idx];
		            else if (PARAM_BINDPRT.equals(param)) {
		                // For "c1/8080;;c2/9090 " empty pieces are dropped and each kept piece is
		                // trimmed, giving "c1/8080" and "c2/9090"; the format itself is checked
		                // later in create.
		                String[] ports = args[++idx].split(";");
		                for (String bElem : ports) {
		                    if (!"".equals(bElem.trim()))
		                        bindPort.add(bElem.trim());
		                }
		            }
		            else if (PARAM_BROKERS.equals(param)) {
		                String brokerStr = args[++idx];
		                String[] brokerElems = brokerStr.split(";");
		                for (String bElem : brokerElems) {
		                    if (!"".equals(bElem.trim()))
		                        brokers.add(bElem.trim());
		                }
		            }
		            else if (PARAM_BINDHST.equals(param))
		                bindHost = args[++idx];
		            else if (PARAM_HELLO_DAEMON.equals(param))
		                daemon = args[++idx];
		            else if (PARAM_HELLO_SERVICE.equals(param))
		                service = args[++idx];
		            else if (PARAM_HELLO_NETWORK.equals(param))
		                network = args[++idx];
		            else if (PARAM_DISCOVERY.equals(param)) {
		                discovery = args[++idx];
		            }
		            else if (PARAM_MAXTHREAD.equals(param)) {
		            	maxThread = args[++idx];
		            }
		            else
		                throw new Exception("Unknown argument: " + param);
		        }
		
		        // check the correctness of the parameters
		        check();
		
		        // do the job
		        create();
		
		        isOK=true;
        	}catch (IndexOutOfBoundsException e) {
	            // The trace may not exist yet, since create builds it, so a DEBUG fallback trace
	            // is set up for this message.
	            initLog();
	            if (trace != null) {
	                trace.fatal("Startup properties are not valid after: " + param);
	            }
	            e.printStackTrace();
	            usage();
	
	        } catch (Exception e) {
	            // Same fallback trace setup, covering errors from parsing, check and create alike.
	            initLog();
	            if (trace != null) {
	                trace.fatal("Failed to start tunnel service: " + e.getMessage());
	            }
	            e.printStackTrace();
	            usage();
	        }
        }catch(Throwable t){
			
		}
        return isOK;
    }

    /**
     * Starts the service from the command line of the start script; exits with 1 when it cannot start.
     */
    public static void main(String[] args) {
        // startup(String[]) does not throw; a false result becomes exit code 1.
        if (!new TunnelService().startup(args)) {
            System.exit(1);
        }
    }

    /**
     * Shuts down every handler create started; nothing is removed from abInstance, so a second
     * call repeats the shutdowns.
     */
    public void stop() {
        if (!abInstance.isEmpty()) {
            for(RequestAggregator ra : abInstance) {
                ra.shutdown();
            }
        }
    }

    /**
     * Creates a DEBUG trace under the service name with the "Initializer" category; if that fails,
     * trace keeps its previous value, which may be null.
     */
    private void initLog() {
        try {
            this.setSvcTrace(TunnelLoggerFactory.getTrace(svcName, Level.DEBUG).getTrace(TRACE_INITIALIZER));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns -1 for null or non-numeric text instead of throwing.
     */
    private int getInt(String val) {
        try {
            return Integer.valueOf(val);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Runs before create; svcType and traceLvl have no defaults, so leaving out -svcType or -trace
     * fails here.
     */
    private void check() throws Exception {
        // check the mandatory options
        if ("".equals(svcName))
            throw new Exception("Invalid " + PARAM_SVCNAME + ": " + svcName);

        // check the service type
        if (!PARAM_SVCTYPE_AGGR.equals(svcType) && !PARAM_SVCTYPE_BRKR.equals(svcType) && !PARAM_SVCTYPE_ALL.equals(svcType))
            throw new Exception("Invalid " + PARAM_SVCTYPE + ": " + svcType);

        // check the bind host
        if ("".equals(bindHost))
            throw new Exception("Empty " + PARAM_BINDHST);

        // A bind host given as "all" (the text held by PARAM_SVCTYPE_ALL) is stored as null and
        // passed that way to every handler.
        if (PARAM_SVCTYPE_ALL.equals(bindHost))
            bindHost = null;

        // check the trace level
        if (!PARAM_TRACELVL_DEBUG.equals(traceLvl) && !PARAM_TRACELVL_FATAL.equals(traceLvl) && !PARAM_TRACELVL_ERROR.equals(traceLvl) && !PARAM_TRACELVL_WARN.equals(traceLvl) && !PARAM_TRACELVL_INFO.equals(traceLvl))
            throw new Exception("Invalid " + PARAM_TRACELVL + ": " + traceLvl);

        // check the brokers
        if (svcType.equals("aggr")) {
            if (brokers.isEmpty())
                throw new Exception("No brokers specified");

            for(String br : brokers) {
                // Splits on ":" only, so "c1/hostA:9000" gives "c1/hostA" and "9000"; the cluster
                // prefix is checked later in create.
                String[] args = br.split(":");
                if (args.length != 2)
                    throw new Exception("Invalid broker with: " + br);
                else {
                    try {
                        // Non-numeric text and ports outside 0–65535 both produce the same
                        // message; port 0 passes here, and create later skips it.
                        if (!isGoodPort(Integer.valueOf(args[1])))
                            throw new Exception("Invalid broker port at: " + br);
                    } catch (Exception e) {
                        throw new Exception("Invalid broker port at: " + br);
                    }
                }
            }
        }
    }

    private boolean isGoodPort(int port) throws Exception {
        return (port >= 0 && port <= 65535);
    }
    /**
     * Never less than 16: "8" gives 16, "32" gives 32, and empty or non-numeric text gives 16.
     */
    private int getMaxThreads(){
        try {
            return Math.max(Integer.parseInt(maxThread), 16);
        } catch (Exception e) {
            return 16;
        }
    }


    /**
     * Loads the class named by the system property gateway.runtime.version.class through ldr and
     * reads its static field banner; an unset property or any failure yields an empty string.
     */
    public static String sGetBanner (ClassLoader ldr) {
        String banner = "";
        String versionClazz = System.getProperty("gateway.runtime.version.class");
        if (versionClazz != null && versionClazz.length()>0) {
            try {
                Class clazz = ldr.loadClass(versionClazz);
                banner = (String)clazz.getField("banner").get(null);
            } catch (Exception ignor) {}
        }
        return banner;
    }

    /**
     * Turns the validated settings into handlers. Each -bindPort entry must be "cluster/port", and
     * each cluster may appear only once. For "aggr", each cluster gets a RequestAggregator fed
     * with its brokers; otherwise each gets a RequestBroker, with aggregate set only for type
     * "all". Clusters whose port is 0 are skipped, and if none remain an exception is thrown.
     */
    private void create() throws Exception {
        boolean aggregate = PARAM_SVCTYPE_ALL.equals(svcType) ? true : false;
        String virtualType = aggregate ? "fullbroker" : svcType;

        // The trace category is "fullbroker" for type "all" and the type name otherwise; check has
        // already limited traceLvl to the five accepted level names.
        this.setSvcTrace(TunnelLoggerFactory.getTrace(svcName, Level.toLevel(traceLvl)).getTrace(virtualType));

        trace.info(sGetBanner(this.getClass().getClassLoader()));
        trace.info("Tunneling Service starting...");
        
        Map<String, Integer> bindPortMap = new HashMap<String, Integer>();
        //Check cluster bindPort
        for (String portDef : bindPort) {
            // "c1/8080" matches and maps c1 to 8080, while "8080" or "c1/80x" fail the pattern and
            // abort startup. Digits only, so the port cannot be negative, and a digit string too
            // large for int makes new Integer throw.
            if (portDef != null && portDef.matches("[^/]+/\\d+")) {
                String[] def = portDef.split("/");
                Integer i = bindPortMap.get(def[0]);
                if (i != null) {
                    throw new Exception("Multiple cluster ports defined on [" + def[0] + "]: " + i + " <=> " + def[1]);
                }
                else {
                    bindPortMap.put(def[0], new Integer(def[1]));
                }
            }
            else
                throw new Exception("Aggregator bindPort element invalid: " + portDef + ". Format: cluster1/port1" + "[;" + "cluster2/port2]*");
        }

        if (svcType.equals(PARAM_SVCTYPE_AGGR)) {
            //Check brokers definitions
            Map<String, Map> brokerMap = new HashMap<String, Map>();

            for (String brokerlink : brokers) {
                // "c1/hostA:9000" matches; this pattern is where the cluster prefix is actually
                // enforced, since check only split on ":".
                if (brokerlink != null && brokerlink.matches("[^/]+/[^\\:]+\\:\\d+")) {
                    String[] def = brokerlink.split("/");
                    def[0] = def[0].trim();
                    def[1] = def[1].trim();
                    //Check for dup
                    Map	hostPort = null;
                    if ((hostPort= brokerMap.get(def[0])) == null) {
                        brokerMap.put(def[0], hostPort = new HashMap<String, String>());
                    }

                    hostPort.put(def[1], "");
                }
                else
                    throw new Exception("Aggregator brokerlink element invalid: " + brokerlink + ". Format: cluster1/host:port1" + "[;" + "cluster2/host2:port2]*");
            }

            // Start broker aggregators
            Iterator<String> clusterIt = bindPortMap.keySet().iterator();
            while (clusterIt.hasNext()) {
            	String cluster = clusterIt.next();

                int frontPort = bindPortMap.get(cluster);
                //Do not start this cluster if bindPort is 0 or -1.
                if (frontPort <= 0)
                	continue;
                // Built before its brokers are looked up, so a cluster with no brokerlink aborts
                // the whole create at the check below.
                RequestAggregator ab = new RequestAggregator(cluster, bindHost, frontPort, null, 0, trace, getMaxThreads());

                Map hostPort = brokerMap.get(cluster);
                if (hostPort == null) {
                    throw new Exception("Cluster [" + cluster + "] has no brokerlink defined. At least one broker must exist.");
                }
                Iterator<String> hp = hostPort.keySet().iterator();
                while (hp.hasNext()) {
                    // The keys matched the pattern above, so the split gives exactly host and
                    // port; a port of 0 is skipped and that member is not added.
                    String[] bparams = hp.next().split(":");

                    String host = bparams[0];
                    int port = Integer.valueOf(bparams[1]);
                    if (port > 0) {
                    	ab.addMember(host, port);
                    }
                }
                
                abInstance.add(ab);
            }
        }
        else {
            // Start current broker
            if (!brokers.isEmpty() && trace.isWarn()) {
                trace.warn("Brokers can only be specified for " + PARAM_SVCTYPE + " '" + PARAM_SVCTYPE_AGGR + "'. Ignoring broker list...");
            }

            // Start broker aggregators
            Iterator<String> clusterIt = bindPortMap.keySet().iterator();
            while (clusterIt.hasNext()) {
                String cluster = clusterIt.next();

                int frontPort = bindPortMap.get(cluster);
                //Do not start this cluster if bindPort is 0 or -1.
                if (frontPort <= 0)
                        continue;
                // Each broker listens on subject "MFT.POOL.HELLO", prefixed by discovery and a dot
                // when discovery is non-empty.
                RequestAggregator ab = new RequestBroker(cluster, bindHost, frontPort, daemon, network, service, "MFT.POOL.HELLO", discovery, aggregate, trace, getMaxThreads());
                abInstance.add(ab);
            }
        }
        // Reached when -bindPort named no cluster or every port was 0.
        if (abInstance.size() == 0) {
            throw new Exception("No clusters specified on tunnel");
        }
    }

    private void header() {
        System.out.println("TIBCO TUNNELING SERVICE v1.0, TIBCO SOFTWARE INC. Copyright (C) 2009. All rights reserved");
    }

    /**
     * Logs the option summary only when a trace exists; nothing is written to the console.
     */
    private static void usage() {
        if (trace != null) {
            trace.info("Usage: TunnelService -svcName <serviceName> -bindHost <bindHost|all> -bindPort <bindPort>" +" -svcType <aggr | broker | all> -trace <debug | fatal | error | warn | info> -brokers <host1:port1[;host2:port2]*> " +"[-daemon <daemonPort>] [-service <servicePort>] [-network <network>] [-maxThreadsPerCluster <threadsNum>]");
        }
    }

    /**
     * Thread whose run only logs the shutdown notice when info tracing is on.
     */
    class ShutdownMon extends Thread {
        public void run() {
            if (trace != null && trace.isInfo())
                trace.info("TunnelService is shutting down...");
        }
    }
}
