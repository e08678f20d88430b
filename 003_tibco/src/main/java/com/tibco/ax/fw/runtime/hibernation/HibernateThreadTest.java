/*
 * Load-tests one shared BCHibernator from several threads. main opens a configuration repository,
 * initialises the DB and hibernation layers in order, then starts ten threads that each run 500
 * rounds. Each round stores a context under a fresh key, reads it back, updates the entry, its
 * context and its expiry, and finally removes it. It then logs the closure seen on the first read.
 */
package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.UACFactory;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

final public class HibernateThreadTest extends Thread {

	private int rounds;
	private BCHibernator hiber;
	private BCTrace trace; 
	
	private HibernateThreadTest(BCHibernator hiber, int rounds, BCTrace trace) {
		this.hiber = hiber; 
		this.rounds = rounds;	
		this.trace = trace; 
	}
	
	/**
	 * One TransactionContext per thread is reused across all rounds; testOne overwrites its
	 * closure each time.
	 */
	public void run() {
		long start = System.currentTimeMillis();
		TransactionContext context = new TransactionContext("EZComm");
		for (int i=0; i<rounds; i++) {
			testOne(i, hiber, context, trace);
		}
		long elapsed = System.currentTimeMillis() - start;
		// elapsed/1000 is integer division, so the seconds are truncated before rounding; for
		// example, 2999 ms reports 2.
		trace.warn("++++++" + Thread.currentThread().getName() + " completed: " + "Elapsed = " + Math.round((elapsed)/1000) + " seconds" + "\r\n\r\n");
	}
	
	private static void testOne(int index, BCHibernator hiber, TransactionContext context, BCTrace trace) {
		try {
			// Thread name plus a new UUID keeps keys distinct across threads and rounds, so
			// threads never work on each other's entries.
			String key = Thread.currentThread().getName() + "%" + UUIDHexGenerator.newUUID();
			context.setDMZClosure(key);
			hiber.hibernate(new HiberRequest(key, new Long(6000000L), context), trace);
			HiberResponse rsp = hiber.resurrect(new HiberRequest(key), trace);
			hiber.update(new HiberRequest(key, new Long(6000000L), context), trace);
			hiber.updateTransactionContext(new HiberRequest(key, context), trace);
			hiber.resurrect(new HiberRequest(key), trace);
			hiber.update(new HiberRequest(key, new Long(6000000L), context), trace);
			hiber.resurrect(new HiberRequest(key), trace);
			hiber.updateExpiration(key,  Long.valueOf(10000L) ,trace);
			hiber.resurrect(new HiberRequest(key), trace);
			hiber.remove(key, trace);
			// The closure comes from the first resurrect, taken before any update, so it reflects
			// the key set at the top of this round.
			String closure = rsp.getTransactionContext().getDMZClosure();
			trace.info("+++++ " + Thread.currentThread().getName() + " +++++ Iteration:: " + index + " ++++  Closure:: " + closure);
		}
		catch (Exception e ) {
			trace.error(e);
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		// Stops log4j from loading its default configuration.
		System.setProperty("log4j.defaultInitOverride", "true");
		ConfigurationRepository.setWantsPeerUpdates(false);
		try {
			Properties props = new Properties();
			props.setProperty("bc.repo.db.driver", "com.mysql.jdbc.Driver");
			props.setProperty("bc.repo.db.url", "jdbc:mysql://localhost:3306/bc52");
			props.setProperty("bc.repo.db.user", "bc");
			props.setProperty("bc.repo.db.password", "<db-password>");
			IRepository repo = new ConfigurationRepository(props).open(UACFactory.dft().createContext("hibertest"));
			BCTrace trace = TracerFactory.dft();
			Logger.getLogger("tibcobc").setLevel(Level.INFO);
			DbAccessFactory.init(repo);
			// Order here: DB access first, then the hibernation factory, then store settings and
			// DB hibernation access, and only then the hibernator.
			HibernateCacheFactory.init(trace);
			HibernateEHCacheStore.getInstance().setBCHome("C:/Software/tibco/bc/5.2");
			HibernateAccessImpl.init();
					
			BCHibernator hiber = new BCHibernator(false, trace);
			int numThread = 10;
			Thread[] threads = new HibernateThreadTest[numThread];
			for (int i=0; i<numThread; i++) {
				threads[i] = new HibernateThreadTest(hiber, 500, trace);
			}
			for (int i=0; i<numThread; i++) {
				threads[i].start();
			}
			for (int i=0; i<numThread; i++) {
				threads[i].join();
			}
			// Joining the current thread waits on itself, so main blocks indefinitely once all
			// workers have finished.
			Thread.currentThread().join();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
