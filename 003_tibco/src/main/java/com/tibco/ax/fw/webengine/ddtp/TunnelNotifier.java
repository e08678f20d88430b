package com.tibco.ax.fw.webengine.ddtp;

/**
 * 
 * This class is used to furnish process cooperation between 
 * the DDTP acceptor and and HTTP streamer.
 */

public class TunnelNotifier 
{
	/**
	 * The object for which thread is waiting on notification. 
	 */ 
	private Object o=new Object();
	
	/**
	 * Flag which indicates whether producer thread is waiting. 
	 */
	private boolean producerWait=false;;
	
	/**
	 * Flag which indicates whether consumer thread is waiting. 
	 */
	private boolean consumerWait=false;
	
	/**
	 * Flag which indicates whether producer thread should continue running after
	 * consumer has advanced.
	 */
	private boolean isProdAutoReturn=false;
	
	/**
	 * Flag which indicates that consumer wants to continue running.
	 * Usualy disabled between iterations, it's an attempt to smooth the 
	 * streaming a bit.
	 */
	private boolean consumerGo=false;
	
	/**
	 * volatile because setKilled writes it before taking the lock, and isKilled reads it without
	 * the lock.
	 */
	private volatile boolean killed=false;

	public TunnelNotifier()
	{
		
	}
	/**
	 * Resets the notifier and wakes up all waiting threads.
	 */
	public void close()
	{
		// Wakes all waiters but leaves killed and consumerGo unchanged, so a woken thread may
		// return without any data.
		synchronized (o)
		{
			if (o != null)
				o.notifyAll();
			isProdAutoReturn = false;;
			consumerWait = false;
			producerWait = false;
		}
	}
	/**
	 * Activates or deactivates the consumer
	 * @param go producer thread suspension indicator
	 */
	public void setConsumerGo(boolean go)
	{
		consumerGo = go;
	}	
	
	/** 
	 * @return consumer thread suspension indicator
	 */
	public boolean isConsumerGo()
	{
		return consumerGo;
	}	
	
	/** 
	 * Places the thread to wait for notification
	 */
	public void producerWait()
	{
		tunnelWait(false);
	}
	
	/** 
	 * Places the thread to wait for notification
	 * @param returnOnConsumer a boolean value which indicates whether the 
	 * producer has to return after a consumer finished (true) or if he
	 * consumer has to wait until a producer finished (false) 
	 */	
	public void producerWait(boolean returnOnConsumer)
	{
		isProdAutoReturn = returnOnConsumer;
		tunnelWait(false);
	}

	/** 
	 * Places the thread to wait for notification
	 * @param returnOnConsumer a boolean value which indicates whether the 
	 * producer has to return after a consumer finished (true) or if he
	 * consumer has to wait until a producer finished (false) 
	 * @param timeout An idle time (in milliseconds) after which the 
	 * producer returns. 
	 */	
	public void producerWait(boolean returnOnConsumer, long timeout)
	{
		isProdAutoReturn = returnOnConsumer;
		tunnelWait(false, timeout);
	}

	/** 
	 * Places the consumer thread to wait for notification
	 */	
	public void consumerWait()
	{
		tunnelWait(true);
	}	
	

	/** 
	 * Generic waiting method for tunneling threads
	 * @param consumer 
	 */	
	private void tunnelWait(boolean consumer)
	{
		// A timeout of 0 means Object.wait waits with no time limit.
		tunnelWait(consumer, 0); 
	}
	
	/** 
	 * Generic waiting method for tunneling threads
	 * @param consumer 
	 * @param timeout An idle time (in milliseconds) after which the 
	 * waiting thread returns. 
	 */	
	private void tunnelWait(boolean consumer, long timeout)
	{
		try
		{
			synchronized (o)
			{			
				// The producer wakes a waiting consumer first, then marks itself waiting. The
				// producerWait flag stays true after return; only close clears it.
				if (consumer == false)
				{
					if (consumerWait)
						o.notifyAll();
					producerWait = true;
					// Checked under the lock after the flag is set. setKilled notifies under the
					// same lock, so a kill is not lost between this check and the wait.
					if(isKilled())		
						return;
					o.wait(timeout);
				}
				else
				{
					// While consumerGo is set, the consumer never waits.
					if (isConsumerGo())
						return;
					// If a producer is already waiting, the consumer proceeds at once. It wakes
					// the producer only when auto-return was requested.
					if (producerWait)						
					{
						if (isProdAutoReturn)
							o.notifyAll();
						return;
					}
					consumerWait = true;
					if(isKilled())		
						return;
					o.wait(timeout);
					// After the consumer wakes, the producer is released only if auto-return is
					// set.
					if (isProdAutoReturn)
						o.notifyAll();
				}
			}
		}
		catch (Exception e)
		{
			// An interrupt or any other failure while waiting marks the tunnel killed and wakes
			// every waiter.
			setKilled(true);
		}
	}
	   
	   /**
	 * @param iskill The iskill to set.
	 */
	void setKilled(boolean iskill) 
	{
		this.killed = iskill;
		
		if (iskill)
			synchronized(o)
			{
				// notifyAll needs the monitor. It is done only when killing, because clearing the
				// flag has no one to wake.
				o.notifyAll();
			}
	}

	   /**
	 * @return Returns the iskill.
	 */
	boolean isKilled() 
	{ 
		return this.killed;
	}
    
}
