/*
 * Accepts TCP connections on a local host and port and relays each one, byte for byte in both
 * directions, to a member chosen from a pool of peer endpoints. The accept loop in run hands every
 * socket to a ProxyConnector on a thread pool. The connector picks a member through getWorker,
 * either by rotating a linked list round-robin or by drawing a load-weighted random member from
 * LoadWeighter. It then opens a socket to that member, starts one copy thread per direction and
 * waits until both finish. The pool maps, worker lists and load weighter are shared by all
 * connections and are changed only under poolLock, while isBroker selects which pool, member type
 * and balancing rule apply.
 */
package com.tibco.ax.fw.webengine.tunnelbroker;

import com.tibco.ax.fw.webengine.tunnelbroker.logger.ITunnelTrace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestAggregator implements Runnable {

	private String clusterName = "";

	private String myHost;
	private int myPort;
	private int appCode = 0;
	private boolean aggregate;
	protected ITunnelTrace trace;
	private boolean isActive = false;
	private ThreadPoolExecutor poolExec;
	private BlockingQueue<Runnable> queue;
	private Object poolLock = new Object();
	/**
	 * Pools are keyed by each member's toString, so two members with the same string count as one;
	 * the matching list holds the rotation order used by round-robin dispatch.
	 */
	protected Map<String, PoolMember> targetPool;
	protected Map<String, PoolMember> brokerPool;
	protected LinkedList<PoolMember> targetList;
	protected LinkedList<PoolMember> brokerList;
	/**
	 * Keeps members sorted by load for weighted random selection; addMember and removeMember
	 * update it alongside the pool.
	 */
	protected LoadWeighter loader = new LoadWeighter();
	protected int maxThread = 64;
	private static final byte[] TUNNEL_HALLMARK = {(byte)0xFE,(byte)0xED};
	private ServerSocket ss;
	private Thread runner;
	
	/**
	 * Seeded from nanoTime, so weighted picks differ from run to run.
	 */
	private Random rnd = new Random(System.nanoTime());
	
	RequestAggregator(String cluster, String host, int port, boolean aggregate, ITunnelTrace trace, int maxThreads) throws Exception {
		this.clusterName = cluster;
		this.myHost = host;
		this.myPort = port;
		this.trace = trace;
		this.aggregate = aggregate;
		// A zero or negative maxThreads keeps the default of 64.
		if (maxThreads > 0) {
			this.maxThread = maxThreads;
		}
		
		// init binds the listening socket and starts the accept thread, so the object is already
		// serving when the constructor returns.
		init();
	}

	RequestAggregator(String cluster, String host, int port, String brokerHost, int brokerPort, ITunnelTrace trace) throws Exception {
		this(cluster, host, port, brokerHost, brokerPort, trace, 0);
	}
	
	RequestAggregator(String cluster, String host, int port, String brokerHost, int brokerPort, ITunnelTrace trace, int maxThreads) throws Exception {
		this.clusterName = cluster;
		this.myHost = host;
		this.myPort = port;
		this.trace = trace;
		if (maxThreads > 0) {
			this.maxThread = maxThreads;
		}
		brokerPool = new HashMap();
		brokerList = new LinkedList();

		// A null broker host starts the pool empty; createSocket then rejects every connection
		// until addMember is called.
		if (brokerHost!=null) {
			addMember(createMember(brokerHost, brokerPort));
		}
		
		setAggregate(true);
		init();
	}
	
	RequestAggregator(String cluster, String host, int port, String brokerHost, int brokerPort, int appCode, ITunnelTrace trace) throws Exception {
		this.clusterName = cluster;
		this.myHost = host;
		this.myPort = port;
		this.trace = trace;
		this.appCode = appCode;
		brokerPool = new HashMap();
		brokerList = new LinkedList();
		addMember(createMember(brokerHost, brokerPort));
		
		setAggregate(true);
		init();
	}

	public void addMember(String host, int port) throws Exception {
		addMember(createMember(host, port));
	}

	public void addMember(PoolMember tm) throws Exception {
		synchronized(poolLock) {
			// The pool lookup, list insert and weight update happen under one lock so that a
			// concurrent createSocket never sees a member in the map but not in the list.
			Map<String, PoolMember> pool = getPool();
			PoolMember expm = pool.get(tm.toString());
			if (null == expm) { // member not in pool, add it 
				pool.put(tm.toString(), tm);
				// A new member goes to the head of the list, so the next round-robin dispatch
				// picks it first.
				getWorkerList().add(0, tm);
				loader.updateWeightList(tm);
				StringBuffer sb = new StringBuffer();
				for (Iterator<PoolMember> it = getWorkerList().iterator();it.hasNext();) {
					PoolMember pm = it.next();
					sb.append(pm)
					.append(" (" + pm.getPerf() + ") ")
					.append(it.hasNext() ? " => " : "");
				}
				if (trace.isInfo())
					trace.info(getPeer() + " member added on cluster [" + getClusterName() + "]: " + tm + " [pool: "+sb.toString()+"]");
			} else { 
				// member is in pool, check for load weight update
				double load = tm.getLoad();
				if (expm.getLoad() != load) {
					expm.update(tm);
					loader.updateWeightList(expm);
				}
			}
			
		}
	}

	public void removeMember(String host, int port) throws Exception {
		removeMember(createMember(host, port));
	}

	public void removeMember(PoolMember tm) throws Exception {
		synchronized(poolLock) {
			// Removal goes by toString, so a member rebuilt from the same host and port finds the
			// stored instance.
			PoolMember pm = getPool().remove(tm.toString());
			if (pm!=null) {
				loader.remove(pm);
				// The member is taken out of both the weight list and the rotation list, so
				// neither balancing mode can pick it again.
				getWorkerList().remove(pm);
				loader.reportLoadWeight();
				if (trace.isInfo())
					trace.info(getPeer() + " member removed: " + tm);
			}
		}
	}

	
	public boolean findMember(TargetMember tm) {
		synchronized(poolLock) {
			return (null != getPool().get(tm.toString()));
		}
	}
	
	private PoolMember createMember(String host, int port) {
		// The member type is opposite to this node's role: a broker dispatches to targets, and an
		// aggregator dispatches to brokers.
		return (isBroker() ? new TargetMember(host, port): new BrokerMember(host, port));
	}
	
	private Map<String, PoolMember> getPool() {
		return (isBroker() ? targetPool : brokerPool);
	}
	
	private List<PoolMember> getWorkerList() {
		return (isBroker() ? targetList : brokerList);
	}
	
	
	protected void init() throws Exception {
		InetAddress addr = null;
		try {
			if (trace.isInfo())
				trace.info(getSelf() + " starting on cluster [" + getClusterName() + "] with " + maxThread + " max threads...");
			
			queue = new LinkedBlockingQueue();
			// Core size is half the maximum, for example 64 gives 32 core threads; idle extra
			// threads end after 45 seconds.
			int core = maxThread/2;
			poolExec = new ThreadPoolExecutor(core, maxThread, 45, TimeUnit.SECONDS, queue);
			// A null host leaves addr null, which binds the server socket to all local addresses
			// with a backlog of 100.
			addr = (myHost == null ? null : InetAddress.getByName(myHost));
			// alladdr is used only to log the addresses on which the service reports being ready.
			InetAddress[] alladdr = (myHost != null ? new InetAddress[] { addr } : InetAddress.getAllByName(null));
			ss = new ServerSocket(myPort, 100, addr);
			
			if (trace.isInfo())
				for (InetAddress a:alladdr)
					trace.info(getSelf() + " ready on cluster [" + getClusterName() + "] : " + a.getCanonicalHostName() + ":" + myPort);
				
			runner = new Thread(this);
			runner.start();
		} catch (BindException be) {
			// A failed bind is rethrown with the host and port in the message, so the caller can
			// tell which endpoint was taken.
			throw new Exception(getSelf() + " binding host " + myHost + ":" + myPort + " is not valid: " + be.getMessage());
		} catch (Exception e) {
			throw e;			
		}
	}


	
	public void run() {
		try {
			setActive(true);
			while (isActive()) {
				Socket s = ss.accept();
				// Each accepted socket is relayed on a pool thread, so the accept loop never
				// blocks on a slow peer.
				poolExec.execute(new ProxyConnector(s));
			}
		} catch (Exception e) {
			// Closing the server socket in shutdown makes accept throw; isActive is already false
			// by then, so that expected exception is not logged and shutdown does not run a second
			// time.
			if (trace.isError() && isActive()) {
				trace.error("Dispatch queueing error on " + getSelf() + ": " + e.getMessage());
			}
		} finally {
			if (isActive())
				shutdown();
		}
	}

	public void shutdown() {
		synchronized(poolLock) {
			try {
				if (trace.isDebug()) trace.debug("Shutting down " + getSelf() + " service...");
				// The flag is cleared before the socket is closed so that run treats the resulting
				// accept exception as a normal stop.
				setActive(false);
				// shutdownNow interrupts the busy connectors, whose wait then throws
				// InterruptedException and closes both relay streams.
				poolExec.shutdownNow();
				ss.close();
			} catch (Exception e) {
				if (trace.isError()) trace.error("Error during shutdown: " + e.getMessage());
			}
		}
	}

	private boolean isActive() {
		return isActive;
	}

	private void setActive(boolean active) {
		this.isActive = active;
	}

	protected boolean isBroker() {
		return false;
	}
	
	private String getPeer() {
		return (isBroker() ? "Target" : "Broker");
	}
	
	private String getSelf() {
		return (isBroker() ? "Broker" : "Aggregator");
	}
	
	public int getAppCode() {
		return appCode;
	}

	protected boolean isAggregate() {
		return aggregate;
	}
	protected void setAggregate(boolean aggr) {
		this.aggregate = aggr;
	}

	protected String getClusterName() {
		return clusterName;
	}


	/**
	 * Relays one accepted client connection; it runs as a task on the thread pool and starts two
	 * helper threads for the data copying.
	 */
	private class ProxyConnector extends Thread {
		private Socket extSocket;
		private InputStream is;
		private OutputStream os;
		private Socket proxySocket;
		private long hallmark = 0;
		InConn iconn = new InConn();
		OutConn oconn = new OutConn();
		
		ProxyConnector(Socket socket) throws Exception {
			this.extSocket = socket;
		}
		
		public void run() {
			try {
				is = extSocket.getInputStream();
				os = extSocket.getOutputStream();
								
				// The start time is taken only when debug tracing is on, so otherwise the
				// connection id uses 0 as its prefix.
				if (trace.isDebug())
					hallmark = System.nanoTime();

				
				createSocket();
				enable();
				
				if (trace.isDebug())
					trace.debug(getConnId() + getSelf() + " connector forwarding [" + getEndpointsAsString() + "]");

				// The running flags are checked under the same monitor that reportEnd notifies on,
				// so an end that happens before wait is seen here and the connector does not wait
				// for ever.
				synchronized(this) {
					if (iconn.isRunning() || oconn.isRunning()) {
						this.wait();
					}
				}
			} catch (InterruptedException ie) {
				shutdown();
				
			} catch (Exception e) {
				if (trace.isError()) trace.error("Error in creating proxy connector: " + e.getMessage());
			}
		}

		/**
		 * checks state of both threads and notifies connector thread to terminate...
		 */
		private void reportEnd() {
			synchronized(this) {
				// Only the thread that finishes last wakes the connector, because both flags must
				// be false by then.
				if (!iconn.isRunning() && !oconn.isRunning())
					this.notify();
			}
					
		}
		
		private void shutdown() {
			try { iconn.shutdown(); } catch (Exception e) {}
			try { oconn.shutdown(); } catch (Exception e) {}
		}
		
		private String getConnId() {
			StringBuffer sb = new StringBuffer();
			// The id joins the start time and the hash code without a separator, for example 0 and
			// 12345 give [012345].
			sb.append("[").append(hallmark).append(hashCode()).append("] ");
			return sb.toString();
		}

		private String getEndpointsAsString() {
			StringBuffer sb = new StringBuffer();
			InetSocketAddress remoteSockAddr = (InetSocketAddress)extSocket.getRemoteSocketAddress();
			InetSocketAddress proxySockAddr = (InetSocketAddress)proxySocket.getRemoteSocketAddress();
			String remoteHost = remoteSockAddr.getHostName();
			int remotePort = remoteSockAddr.getPort();
			sb
				.append(remoteHost).append(":").append(remotePort)
				.append(" => ")
				.append(proxySocket.getLocalPort()).append(" => ")
				.append(proxySockAddr.getHostName()).append(":").append(proxySockAddr.getPort());
			return sb.toString();
		}
		
		
		private void createSocket() throws Exception {
			LBWorker worker = null;
			PoolMember pm = null;
			// total is the pool size read before the lock and bounds the attempts, for example
			// three members allow three connect tries before the client is dropped.
			int total = getPool().size();
			int attempt = 0;
			boolean successDispatch = false;
			synchronized(poolLock) {
				while (true) {
					try {
						successDispatch = false;
						if (total == 0)
							throw new Exception("No " + getPeer() + " members added");
						++attempt;
						if (getWorkerList().size() == 0) throw new Exception("No more " + getPeer() + "(s)");
						// In round-robin mode getWorker has already removed the head member, so it
						// must be appended again, either here on success or in the catch block on
						// failure.
						worker = getWorker();
						pm = worker.getMember();
						proxySocket = new Socket(pm.getHost(), pm.getPort());
						// The perf count is incremented only after a successful connect and
						// appears beside each member in the pool log.
						pm.incPerf();
						if (worker.getMode() == LBWorker.LB_RR)
							getWorkerList().add(pm);
							
						successDispatch = true;
						if (trace.isDebug())
							trace.debug(getConnId() + getPeer() + " accepted: " + pm.getHost() + ":" + pm.getPort() + " (" +  pm.getPerf() + ") " + "[" + worker.getModeStr() + "]");
						
						break;						
					} catch (Exception e) {
						if (trace.isError())
							trace.error(getConnId() + getPeer() + " failed to accept: " + (pm==null ? e.getMessage() : pm.getHost() + ":" + pm.getPort() + " [" + worker.getModeStr() + "]"));

						// A broker drops a target it cannot reach, while an aggregator keeps the
						// failed broker and moves it to the tail so the next attempt tries a
						// different one.
						if (isBroker()) {
							if (pm!=null) removeMember(pm);
						} else {
							if (successDispatch==false && pm!=null)
								getWorkerList().add(pm);					
						}
						if (attempt >= total) {
							// Once every member has been tried, the client socket and its streams
							// are closed before the error is thrown, so the caller does not hang.
							extSocket.close();
							is.close();
							os.close();
							throw new Exception(getConnId() + "No " + getPeer() + " members available...");
						}
					}
				}
			}
		}

		private void enable() {
			// The flags are set before the threads start, so the check in run sees them as running
			// even if neither thread has been scheduled yet.
			iconn.running = true;
			oconn.running = true;
			iconn.start();
			oconn.start();			
		}
		
		
		/**
		 * Copies client bytes to the chosen member in chunks of up to 256 KiB until the client's
		 * stream ends or fails.
		 */
		private class InConn extends Thread {
	
			int r = 0;
			byte[] buff = new byte[256*1024];
			OutputStream endos;
			private boolean isRunning() {
				return running;
			}
			volatile boolean running = false;
			
			public void run() {
				try {
					running = true;
					endos = proxySocket.getOutputStream();
					
					while((r=is.read(buff))!=-1) {
						endos.write(buff, 0, r);
					}
				} catch (Exception e) {
					if (trace.isDebug()) trace.debug(getConnId() + e.getMessage());
				} finally {
					// Clearing running before reportEnd lets the check in reportEnd tell whether
					// the other direction is still active.
					running = false;
					try {
						endos.close();
						proxySocket.close();
						is.close();
					} catch (Exception e) {}
					reportEnd();
				}
			}
		
			private void shutdown() throws IOException {
				endos.close();
			}

			private void hallmarkTunnel() throws Exception {
				
				// In aggregator mode the two marker bytes are sent to the member; a broker that is
				// not aggregating instead reads two bytes from the client and refuses any that do
				// not match.
				if (!isBroker()) { // agg connect
					endos.write(TUNNEL_HALLMARK);
				} else
					if (!isAggregate()) {
						is.read(buff, 0, 2);
						if (buff[0] != TUNNEL_HALLMARK[0] || buff[1] != TUNNEL_HALLMARK[1]) {
							throw new IOException("Illegal aggregator request");
						}
					}
			}
			
		}

		/**
		 * Copies the member's reply bytes back to the client until the member's stream ends or
		 * fails.
		 */
		private class OutConn extends Thread {
				
			int r = 0;
			byte[] buff = new byte[256*1024];
			InputStream endis;
			volatile boolean running = false;
			private boolean isRunning() {
				return running;
			}
			
			public void run() {
				try {
					running = true;
					endis = proxySocket.getInputStream();
					
					while((r=endis.read(buff))!=-1) {
						os.write(buff, 0, r);
					}
				} catch (Exception e) {
					if (trace.isDebug()) trace.debug(getConnId() + e.getMessage());
				} finally {
					running = false;
					try {
						os.close();
						endis.close();
						proxySocket.close();
					} catch (Exception e) {}
					reportEnd();
				}
			}

			private void shutdown() throws IOException {
				endis.close();
			}

			private void hallmarkTunnel() throws Exception {
				int to;
				
				if (!isBroker()) { // agg connect
					// The read timeout is set to 3 seconds only while the two marker bytes are
					// read, and the earlier value is then put back so the relay itself is not
					// affected.
					to = proxySocket.getSoTimeout();
					proxySocket.setSoTimeout(3000);
					endis.read(buff, 0, 2);
					proxySocket.setSoTimeout(to);
					if (buff[0] != TUNNEL_HALLMARK[0] || buff[1] != TUNNEL_HALLMARK[1]) {
						throw new IOException("Illegal broker response");
					}					
				} else
					if (!isAggregate()) {
						os.write(TUNNEL_HALLMARK);
					}
			}
			
		}
	}
	
	public String getMyHost() {
		return myHost;
	}

	public int getMyPort() {
		return myPort;
	}


	/**
	 * Serializable holder for a receiving host, port and application code.
	 */
	private class TunnelDesc implements Serializable {
		private String recHost;
		private int recPort;
		private int appCode;
		
		private TunnelDesc(String recHost, int recPort, int appCode) {
			this.recHost = recHost;
			this.recPort = recPort;
			this.appCode = appCode;
		}
		private String getRecHost() {
			return recHost;
		}
		private int getRecPort() {
			return recPort;
		}
		private int getAppCode() {
			return appCode;
		}
		
	}

	
	private LBWorker getWorker() {
		PoolMember pm = null;
		// Weighted mode applies only to a broker whose lightest member's load is below 70 and not
		// -1; for example a lowest load of 45 uses weighting, while 70 or -1 falls back to
		// round-robin. getMinLoad reads the first weight-list entry, so that list must not be
		// empty at this point.
		if (isBroker() && !(loader.getMinLoad() >= 70) && loader.getMinLoad()!=-1) {
			pm = loader.getWorker();
			// A weighted pick leaves the member in the rotation list, so createSocket does not
			// append it again.
			return new LBWorker(pm, LBWorker.LB_ALW);
		}
		pm = getWorkerList().remove(0);
		return new LBWorker(pm, LBWorker.LB_RR);
	}
	
	/**
	 * Utility for poor man's load balancing returns a weighted (by load) random target...
	 */
	private class LoadWeighter {
		private List<PoolMember> loadweight = new LinkedList();
		private double[] weights;
		private double total = 0.0;
		
		private void updateWeightList(PoolMember tm) {
			PoolMember m = null;
			boolean gotpos = false;
			boolean gotmember = false;
			int pos = 0;
			loadweight.remove(tm);
			for (Iterator<PoolMember> iter = loadweight.iterator();iter.hasNext();) {
				m = iter.next();
				// pos counts the members whose load is not above tm's load, so tm is inserted
				// after them; for example loads 10 and 40 with a new 30 give position 1 and the
				// order 10, 30, 40.
				if (!gotpos && m.getLoad() > tm.getLoad()) {
					gotpos = true;
				}
				if (!gotpos)
					++pos;
				if (m.equals(tm) && gotpos) {
					gotmember = true;
					break;
				}
			}
			
			if (gotmember)
				loadweight.remove(m);
			
			if (pos>=loadweight.size())
				loadweight.add(tm);
			else
				loadweight.add(pos, tm);
			
			weight();
			reportLoadWeight();
		}

		private void weight() {
			double t = 0;
			weights = new double[loadweight.size()];
			for (int idx=0;idx<loadweight.size();idx++) {
				// A load of 100 gives weight 0, so that member can be picked only when the random
				// draw lands exactly on a cumulative boundary.
				weights[idx] = 100 - loadweight.get(idx).getLoad();
				t += weights[idx];
			}
			total = t;
		}
		
		private Map simulate(int rounds) {
			Map map = new HashMap();
			while (rounds-- > 0) {
				PoolMember m = getWorker();
				// Counts draws per load value, so members with equal load are counted together.
				Long num = (Long)map.get(m.getLoad());
				if (num==null) num = new Long(0);
				map.put(m.getLoad(), num+1);
			}
			trace.debug(map.toString());
			return map;
		}
		
		private PoolMember getWorker() {
			int pos = 0;
			double floor = 0;
			// The draw walks the cumulative weights; with loads 20 and 50, the weights are 80 and
			// 50 for a total of 130, and a draw of 100 passes the first floor of 80 and stops at
			// 130, which selects the second member.
			double d = rnd.nextDouble() * total; 
			for (double n:weights) {
				floor += n;
				if (d > floor) {
					++pos;
				}
				else
					break;					
			}
			return loadweight.get(pos);
		}
		
		
		private void remove(PoolMember pm) {
			loadweight.remove(pm);
			weight();
		}
		
		private double getMinLoad() {
			return loadweight.get(0).getLoad();
		}
		
		private void reportLoadWeight() {
			if (trace.isDebug()) {
				StringBuffer sb = new StringBuffer("Target weight list: ");
				for (Iterator<PoolMember> it=loadweight.iterator();it.hasNext();) {
					PoolMember pm = it.next();
					sb.append(pm)
					.append(" (" + pm.getLoad() + ") ")
					.append(it.hasNext() ? " => " : "");
				}
				if (loadweight.size()==0) sb.append(" none.");
				trace.debug(sb.toString());
			}
		}
		
	}
	
	private class LBWorker {
		private static final int LB_RR = 1;
		private static final int LB_ALW = 2;
		private PoolMember pm;
		private int mode;
		
		private LBWorker(PoolMember pm, int mode) {
			this.pm = pm;
			this.mode = mode;
		}
		
		private PoolMember getMember() {
			return pm;
		}
		
		private int getMode() {
			return mode;
		}

		private String getModeStr() {
			// LW marks a load-weighted pick and RR a round-robin pick in the connection logs.
			return (mode == LBWorker.LB_ALW ? "LW" : "RR");
		}
		
		
	}
	
}
