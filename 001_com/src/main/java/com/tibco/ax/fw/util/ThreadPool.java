/*
 * Runs scheduled ThreadPoolUser work items on a set of worker threads that grows on demand up to a
 * maximum and shrinks back toward a minimum when idle. schedule puts items on m_workQ and wakes a
 * worker; each ManagedThread takes items from that queue and uses maybeAddOrRemove to move itself
 * between the free and busy tables or to retire. All queue and table changes happen while holding
 * m_workQ's monitor. When post-notify is on, m_Current counts unfinished items, and reaching zero
 * releases waitUntilFree. When job controllers are on, running jobs are listed in pending so
 * destroy can cancel them and interrupt their threads.
 */
package com.tibco.ax.fw.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Thread Pool utility to allow multiple threads performing
 * asynch work
 * min and max thread "pool" count
 */
public class ThreadPool {
	/**
	 * Both tables are keyed by the worker thread, and the value is always this pool; only the key
	 * sets and their sizes are used.
	 */
	Hashtable m_tdsFree = new Hashtable();
	Hashtable m_tdsBusy = new Hashtable();
	Queue     m_workQ   = new Queue();

	/**
	 * Constructor only specifies boundaries
	 * 
	 * @param maximumThreads
	 * @param name
	 */
	public ThreadPool(int maximumThreads, String name) {
		this(1, maximumThreads, name);
	}
	public ThreadPool(int minimumThreads, int maximumThreads, String poolName) {
		this(minimumThreads, maximumThreads, poolName, false);
	}
	public ThreadPool(int minimumThreads, int maximumThreads, String poolName, boolean wantsPostNotify) {
		this(minimumThreads, maximumThreads, poolName, false, wantsPostNotify);
	}
	/**
	 * Starts m_minCount workers named poolName-0, poolName-1 and so on, and marks them free before
	 * any work arrives.
	 */
	public ThreadPool(int minimumThreads, int maximumThreads, String poolName, boolean wantsJobController, boolean wantsPostNotify) {
		m_minCount = minimumThreads;
		m_maxCount = maximumThreads;
		m_name = poolName;
		b_Waiting = wantsPostNotify;
		b_JobController = wantsJobController;
		for ( int i = 0; i < m_minCount; i++ ) {
			ManagedThread t = new ManagedThread(this);
			t.setName(m_name+"-"+i);
			t.start();
			m_tdsFree.put(t, this);
		}
	}
	public void schedule(ThreadPoolUser workItem)
	{
		synchronized (m_workQ) {
			m_workQ.add(workItem);
			b_Freed = false;
			m_Current++;
			int f = m_tdsFree.size();
			int b = m_tdsBusy.size();
            // A thread is added only when no worker is free. For example, with max 3, free 0 and
            // busy 2, one thread named name-2 is started; with busy 3 the item just waits in the
            // queue.
            if ( f == 0 && b+f < m_maxCount ) {
				// expand pool
                ManagedThread t = new ManagedThread(this);
                t.setName(m_name+"-"+(b+f));
				t.start();
                m_tdsFree.put(t, this);
                f++;
			}
			// notify wakes a single waiting worker, which matches the single item just added.
			m_workQ.notify();   
        }
	}
	private void enable() {
		synchronized(pending) {
			b_Destroyed = false;
		}
	}
    public void deepDestroy() {
        synchronized(m_workQ) {
            IControlledJob request = null;
            // empty queue in order to revoke spins.
            while ( (request = (IControlledJob)m_workQ.remove()) != null ) {
                request.destroy();
            }
            m_workQ.clear();
        }
        destroy();
    }
	/**
	 * Every entry in pending has its controlled job destroyed and its thread interrupted, and
	 * failures are ignored so one entry cannot stop the rest. Setting b_Destroyed stops further
	 * jobs from being registered until enable runs, which happens when m_Current drops back to
	 * zero.
	 */
	public void destroy() {
		synchronized(pending) {
			Iterator itr = pending.values().iterator();
			Destroyer c;
			while (itr.hasNext()) {
				c = (Destroyer) itr.next(); 
				try {
					IControlledJob cj = c.getJob().getControlledJob();				
					if(cj != null) {
						cj.destroy();
					}
				} catch(Throwable e) {
					// Ignore
				}
				try {
					c.getThread().interrupt();
				} catch(Throwable e) {
					// Ignore
				}
				
			}	
			// Blow-away the thread chains
			pending.clear();
			b_Destroyed = true;
		}	
	}
	/**
	 * Callers hold m_workQ's monitor. With "remove", the thread is first marked free and then
	 * retired if the total still exceeds the minimum. For example, with min 1, free 1 and busy 1,
	 * moving t gives 2 > 1, so t is dropped and true tells it to exit. With "add", the thread
	 * moves from free to busy and the result is always false.
	 */
	protected boolean maybeAddOrRemove(ManagedThread t, String type) {
		boolean rc = false;
		int f = -1;
		int b = -1;
		if ("remove".equals(type)) {
			m_tdsBusy.remove(t);
			m_tdsFree.put(t, this);
			f = m_tdsFree.size();
			b = m_tdsBusy.size();
			if ( f + b > m_minCount ) {
				m_tdsFree.remove(t);
				f--;
				rc = true;
			}
		} else if ("add".equals(type)) {
			m_tdsFree.remove(t);
			m_tdsBusy.put(t, this);
			f = m_tdsFree.size();
			b = m_tdsBusy.size();
		}
		return rc;
	}

    /**
     * Wait until tasks are all completed
     */
	public void waitUntilFree() {
		if(!b_Waiting)
			throw new BCRuntimeException("Must use proper constructor to request notification");
		try {
			synchronized (m_FreeLock) {
				// b_Freed is consumed here, so a completion signal that came before this call is
				// honoured only once.
				if ( b_Freed ) {
					b_Freed = false;
                    if ( m_Trace.isDebug() ) m_Trace.debug("Tasks completed before started waiting on pool: '"+m_name+"'.");
					return;
				}
                if ( m_Trace.isDebug() ) m_Trace.debug("Waiting for completion on pool: '"+m_name+"'.");
				// Waits a single time with no loop, so the call returns on the first notify from
				// setFree.
				m_FreeLock.wait();
			}
		} catch(InterruptedException e) {
			// Restores the interrupt flag before turning the interruption into a runtime
			// exception.
			Thread.currentThread().interrupt();
			throw new BCRuntimeException("Interrupted while waiting for completion on pool: '"+m_name+"'.");
		} catch(Exception e) {
			// ignore
		}
	}
	private void setFree() {
		synchronized (m_FreeLock) {
			b_Freed = true;
			m_FreeLock.notify();
            if ( m_Trace.isDebug() ) m_Trace.debug("Pool finished with tasks: '"+m_name+"'.");
		}
	}
	final class ManagedThread extends Thread {
		ThreadPool  m_pool;

		public ManagedThread(ThreadPool pool) {
			m_pool = pool;
		}
		public void run() {
            ThreadPoolUser request           = null;
			IJobController jobController = null;
			boolean     cont             = true;
			Destroyer destr = null;
			while ( cont ) {
	            try {
	                synchronized (m_pool.m_workQ) {
	                    // A null from remove is taken to mean the queue is empty. The worker then
	                    // either retires or waits for schedule's notify and checks again.
	                    while ( request == null ) {
	                    	if ( (request = (ThreadPoolUser)m_pool.m_workQ.remove()) != null ) {
	                            m_pool.maybeAddOrRemove(this,"add");
	                    	} else {
	                            if ( m_pool.maybeAddOrRemove(this,"remove")){
	                            	cont = false;
	                            	break;
	                            }
	                    		m_pool.m_workQ.wait();
	                    	}
	                    }
	                }
	                if ( request != null ) {
	                	// A new controller is made for each item, so the job can register the
	                	// controlled job that destroy will cancel.
	                	if(b_JobController) {
	                		jobController = new IJobController() {
	                			IControlledJob cj = null;
	                			public void setControlledJob(IControlledJob cj) {
	                				this.cj = cj;
	                			}
	                			public IControlledJob getControlledJob() {
	                				return cj;
	                			}
	                		};
	                	}          
	                	synchronized(pending) {
	                		// Jobs started after destroy still run but are not registered, so
	                		// destroy cannot cancel them.
	                		if(!b_Destroyed && jobController != null) {
	                			destr = new Destroyer(Thread.currentThread(), jobController);
	                			pending.put(destr.hashCode(), destr);
	                		}
	                	}
	                	if(jobController != null) {
	                		request.execute(jobController);
	                	} else {
	                		request.execute();
	                	}
	                }
	            } catch ( InterruptedException e ) {
					m_Trace.error(e);
	                // ignore
				} catch ( Error e ) {
					// Catching Error as well as Exception keeps the worker alive after a job
					// fails.
					m_Trace.error(e);
	                // prevent thread death
				} catch ( Exception e ) {
					m_Trace.error(e);
				} finally {
	                // m_Current is decremented only in post-notify mode, and under the same lock
	                // schedule uses to increment it.
	                if ( b_Waiting && request != null ) {
	                    synchronized (m_pool.m_workQ) {
	                        if ( --m_Current == 0 ) {
	                            setFree();
								enable();
	                        }
	                    }
	                }
					synchronized(pending) {
						if(destr != null) {
	                		pending.remove(destr.hashCode());
						}
						destr = null;
						request = null;
					}
				}
			}
		}
	}
	/**
	 * Pairs the worker thread with its job controller so destroy can reach both. It is keyed in
	 * pending by its own hashCode.
	 */
	private class Destroyer {
		private Thread t;
		private IJobController jc;
		private Destroyer(Thread t, IJobController jc) {
			this.t = t;
			this.jc = jc;
		}
		public Thread getThread() {
			return t;
		}
		public IJobController getJob() {
			return jc;
		}
	}
	Object    m_FreeLock    = new Object();
	BCTrace m_Trace = TracerFactory.getTracer();
	boolean     b_Waiting        = false;
	boolean     b_JobController        = false;
	boolean     b_Freed          = false;
	boolean     b_Destroyed      = false;
	/**
	 * Number of items scheduled but not yet finished.
	 */
	int         m_Current        = 0;
	Map<Integer, Destroyer>		    pending = new HashMap<Integer, Destroyer>();

	String		m_name;
	int			m_maxCount = 0;
	int			m_minCount = 0;

	public int getQueueSize() {
		return m_workQ.getSize();
	}
}
