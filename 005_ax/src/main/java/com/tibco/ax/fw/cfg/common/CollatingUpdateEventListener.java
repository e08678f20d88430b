package com.tibco.ax.fw.cfg.common;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A listener implementation that collates the change event.
 */
public class CollatingUpdateEventListener implements StoreUpdateEventListener {

	/**
	 * default pump interval
	 */
	private final static long DEFAULT_PUMPINT = 3 * 1000;

	/**
	 * idle
	 */
	private final static int STATE_IDLE = 0;

	/**
	 * pumping
	 */
	private final static int STATE_PUMPING = 1;

	/**
	 * cutoff
	 */
	private final static int STATE_CUTOFF = 2;

	/**
	 * current state
	 */
	private int state = STATE_IDLE;

	/**
	 * events queue
	 */
	private Map events = new Hashtable();

	/**
	 * timer
	 */
	private Timer timer = new Timer();

	/**
	 * synchronizer
	 */
	private Object syncer = new Object();

	/**
	 * the pump interval
	 */
	private long intv = DEFAULT_PUMPINT;

	/**
	 * the target listener
	 */
	private StoreUpdateEventListener listener;

	/**
	 * constructor
	 * 
	 * @param l
	 */
	public CollatingUpdateEventListener(StoreUpdateEventListener l) {
		this.listener = l;
	}

	/**
	 * constructor
	 * 
	 * @param l
	 * @param intv
	 */
	public CollatingUpdateEventListener(StoreUpdateEventListener l, long intv) {
		// intv is the delay in milliseconds between the first update and delivery of the batch.
		// The default is 3000.
		this.listener = l;
		this.intv = intv;
	}

	@Override
	public void receivedUpdate(String session) {
		synchronized (syncer) {
			// Sessions are map keys, so repeated updates for one session within an interval are
			// delivered only once.
			events.put(session, "");

			/*
			 * if idle, schedule this cut off task
			 */
			if (state == STATE_IDLE) {
				// Only the first update after idle schedules a Cutoff. Later updates just join the
				// pending batch.
				state = STATE_PUMPING;
				timer.schedule(new Cutoff(), intv);
			}
		}
	}

	/**
	 * cutoff task
	 */
	private class Cutoff extends TimerTask {

		@Override
		public void run() {
			synchronized (syncer) {

				// Delivery runs while holding syncer, so receivedUpdate waits until the whole
				// batch has been passed on.
				Iterator it = events.keySet().iterator();
				while (it.hasNext()) {
					String session = (String) it.next();
					if (listener != null) {
						// An exception from the target is dropped, so the remaining sessions are
						// still delivered and the state returns to idle.
						try {
							listener.receivedUpdate(session);
						} catch (Exception bre) {
						}
					}
				}
				events.clear();
				state = STATE_IDLE;
			}
		}
	}
}
