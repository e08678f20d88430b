package com.tibco.ax.fw.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * ThreadPool provides a simple Thread management service. Scheduled tasks are put on a work queue
 * and executed by the pool threads as they become available.
 */


public class ThreadPool
{
     //When we want to start and release threads as work is scheduled
     //Here, we want determination of thread completion of ALL tasks in Pool
      Object  m_FreeLock = new Object(); 
      BCTrace      m_Trace;
	   boolean b_Waiting = false;
	   boolean b_JobController = false;
      boolean b_Freed = false;
      boolean b_Destroyed = false;
	   int     m_Current = 0;
    Map<Integer, Destroyer> pending;
	
	// These indicate the properties of the pool, individual threads
	// can access as must be within the pool
    String         m_name;
    int            m_maxCount;
    int            m_minCount;
    
	// These store the threads of the pool      
    Hashtable      m_tdsFree;
    Hashtable      m_tdsBusy;

    Queue          m_workQ;

    public int getQueueSize() {
        return m_workQ.getSize();
    }

    /**
     * The minimum thread count defaults to 1.
     */
    public ThreadPool( int maximumThreads, String name ) {
        this( 1, maximumThreads, name );
    }

    public ThreadPool( int minimumThreads, int maximumThreads, String poolName ) {
        this( minimumThreads, maximumThreads, poolName, false );
        }
    
    public ThreadPool( int minimumThreads, int maximumThreads, String poolName,
                       boolean wantsPostNotify) {
        // Job controllers are off for this constructor.
        this( minimumThreads, maximumThreads, poolName, false, wantsPostNotify);
    }

    public ThreadPool( int minimumThreads, int maximumThreads, String poolName,
                       boolean wantsJobController, boolean wantsPostNotify) {
        pending = new HashMap<Integer, Destroyer>();
        m_Trace = TracerFactory.getTracer();
      m_tdsFree = new Hashtable();
      m_tdsBusy = new Hashtable();
      m_workQ = new Queue();
     
      m_minCount = minimumThreads;
      m_maxCount = maximumThreads;
      m_name=poolName;
      b_Waiting = wantsPostNotify;
      b_JobController = wantsJobController;
      
      // The minimum threads start at once and register as free. They never exit, because
      // maybeAddOrRemove keeps the pool at m_minCount or above.
      for ( int i = 0 ; i < m_minCount ; i++ ) {
        ManagedThread t = new ManagedThread(this);
        t.setName( m_name + "-" + i );
        t.start(); 
        m_tdsFree.put( t, this );
        }
      }


    public void schedule( ThreadPoolUser workItem ) {
      synchronized( m_workQ) {
        m_workQ.add( workItem );
        b_Freed = false;
        m_Current++;
        
        int f = m_tdsFree.size(), b = m_tdsBusy.size();

        // A thread is added only when none is free and the pool is below m_maxCount. Otherwise the
        // item waits in the queue for the next thread to finish.
        if ( f==0 && b + f < m_maxCount ) {
			//A new thread has to be created here
          ManagedThread t = new ManagedThread(this);      
          // The suffix is the current pool size. For example, with 2 busy and 0 free the new
          // thread is "<name>-2". Names can repeat once threads have exited.
          t.setName( m_name + "-" + (b + f) );
          t.start();
          m_tdsFree.put( t, this );
          f++;
          }
        // This wakes a single waiting thread for the single item just queued.
        m_workQ.notify();
        }
      }

    private void enable() {
      synchronized( pending ) {
        b_Destroyed = false;
        }
      }

    /**
     * Deep destroy method! Destroys all queued jobs,
     * then destroys the running ones.
     */
    public void deepDestroy() {
        synchronized (m_workQ) {
            IControlledJob request = null;
            // Every queued item must implement IControlledJob here, or the cast throws.
            while ((request = (IControlledJob) m_workQ.remove()) != null) {
                m_Current--;
                request.destroy();
            }
            m_workQ.clear();
        }
        // Queued jobs are gone at this point, so this only reaches jobs already running.
        destroy();
        synchronized (m_workQ) {
            if (m_Current == 0) { if (b_Waiting) { setFree(); } enable(); }
        }
    }

    public void destroy() {
      synchronized( pending ) {
        // Failures are ignored so that every pending job is still destroyed and interrupted.
        for( Destroyer c : pending.values()) {
          try { c.getJob().getControlledJob().destroy(); }
          catch(Throwable t2) {/**/}
          try { c.getThread().interrupt(); }
          catch( Throwable t) {/**/}
          }
        pending.clear();
        // While this is set, new jobs are not registered in pending. It is cleared by enable()
        // when m_Current drops to zero.
        b_Destroyed = true;
        }
      }
    
    //Moves a thread between the free and busy sets; returns true if the thread should exit.
    protected boolean maybeAddOrRemove( ManagedThread t, String type) {
        boolean rc = false ;
        int f = -1, b = -1;
        if( "remove".equals(type)) {
			//Queue must be sync'd to do this
			m_tdsBusy.remove( t );
			m_tdsFree.put( t, this );
			f = m_tdsFree.size();
			b = m_tdsBusy.size();
 
			if( f + b > m_minCount) {
				m_tdsFree.remove( t );
				f--;
				rc = true;
				}
           }
        else if( "add".equals(type)) {
    		//Queue must be sync'd to do this
        	m_tdsFree.remove( t );
        	m_tdsBusy.put( t, this );
        	f = m_tdsFree.size(); 
        	b = m_tdsBusy.size(); 
           }
        return rc;
       }

    //---------------------------------------------------------------------
    //  Synchronous/Waiting methods
    //      Lets a caller wait until all tasks scheduled in the pool are through.
    //---------------------------------------------------------------------
  
    //The public method that blocks and waits for the noted event
	
    public void waitUntilFree() {
	      // Only pools built with wantsPostNotify update b_Freed.
	      if (!b_Waiting)
	      	throw new BCRuntimeException("Must use proper constructor to request notification");
		try
		{
	    	  synchronized( m_FreeLock ) { 
                  // Completion that happened before this call is consumed here, so the next call
                  // waits again.
                  if (b_Freed) {
                      b_Freed = false;
                      if ( m_Trace.isDebug() ) { m_Trace.debug( "Tasks completed before started waiting on pool: '" + m_name + "'." ); }
                      return;
                    }
                  if( m_Trace.isDebug() ) { m_Trace.debug( "Waiting for completion on pool: '" + m_name + "'."  ); }
                  m_FreeLock.wait();
	      		}
	    	}
	    catch ( InterruptedException ie ) {
	      Thread.currentThread().interrupt();
	      throw new BCRuntimeException( "Interrupted while waiting for completion on pool: '" + m_name + "'." );
	    }
	    catch ( Exception x ) {/**/ }
	    }

    private void setFree() {
	    //Called by a pool thread when no scheduled tasks remain
	    synchronized( m_FreeLock ) { 
            b_Freed = true;
            // notify wakes only one thread blocked in waitUntilFree.
            m_FreeLock.notify(); 
            if( m_Trace.isDebug() ) {m_Trace.debug( "Pool finished with tasks: '" + m_name + "'." ); }
            }
    	}

    final class ManagedThread extends Thread{
      ThreadPool m_pool;

      public ManagedThread( ThreadPool pool ) { m_pool = pool; }
      @Override
      public void run() {
         boolean cont = true;
         ThreadPoolUser request = null;
         IJobController jobController = null;
         Destroyer destr = null;

        while( cont ) {
          try {
            synchronized( m_pool.m_workQ ) { //works directly with queue object work object
              // The thread loops until it takes an item or is told to leave the pool.
              while( request==null ) {
                if( (request = (ThreadPoolUser) m_pool.m_workQ.remove()) != null ) {
                  m_pool.maybeAddOrRemove(this, "add");
				  continue;
                }
                // With no work, the thread returns to the free set. It exits when the pool is
                // above its minimum.
                if( m_pool.maybeAddOrRemove(this, "remove")) { cont = false; break; }
                //Wait until interrupted or scheduler notifies:
                m_pool.m_workQ.wait();
              }
            }
            
            //Execute the task
            if( request != null ) {
              // Each job gets its own controller, which the job fills with its IControlledJob.
              if(ThreadPool.this.b_JobController) {
                jobController = new IJobController() {
                  IControlledJob cj = null;
                  @Override public void setControlledJob(IControlledJob cj) { this.cj = cj; }
                  @Override public IControlledJob getControlledJob() { return cj; }
                };
              }
              synchronized(pending) {
                // Jobs that start while the pool is destroyed are not registered, so destroy()
                // cannot reach them.
                if(!ThreadPool.this.b_Destroyed &&
                   jobController != null) {
                   destr = new Destroyer(Thread.currentThread(), jobController);
                   // Keyed by the Destroyer's hashCode. The same key is used for removal in the
                   // finally block below.
                   pending.put(destr.hashCode(), destr);
                 }
              }
              if(jobController != null) { request.execute(jobController); }
              else { request.execute(); }
            }
          }
          catch( InterruptedException ie ) { 
            m_Trace.error( ie );
          }
          catch( Error e ) {
            m_Trace.error( e );
          }
          catch( Exception e ) {//Catch any other errors from task
            m_Trace.error( e );
          }
          finally {
              // The finally block also runs when the thread leaves without a request.
              if(request != null) {
                  synchronized(m_pool.m_workQ) {
                    // When the count reaches zero, waiters are woken and registration of jobs in
                    // pending resumes.
                    if(--m_Current == 0) { if(ThreadPool.this.b_Waiting) { setFree(); } enable(); }
                  }
                }
              synchronized(pending) {
                if(destr != null) { pending.remove(Integer.valueOf(destr.hashCode())); }
                destr = null;
              }
              request = null;
          }
        } // end WHILE
      }//end RUN method
    }

    /**
     * Pairs a running thread with its controller so destroy() can stop the job and interrupt the
     * thread.
     */
    private class Destroyer {
      private Thread t;
      private IJobController jc;
      private Destroyer(Thread t, IJobController jc) {
        this.t = t;
        this.jc = jc;
      }
      public Thread getThread() { return t; }
      public IJobController getJob() { return jc; }
    }
}
