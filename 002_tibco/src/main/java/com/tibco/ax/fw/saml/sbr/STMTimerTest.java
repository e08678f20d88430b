/*
 * Starts a stand-alone run that first calls init to fill the static repository, then collects jar
 * files from a fixed directory and builds an SBRClassLoader from their URLs over the system class
 * loader. It then schedules a BCSTMUpdateTimerTask on a java.util.Timer to run at once and repeat.
 * The printed loaders show the thread context loader next to the loader that actually loaded the
 * task class.
 */
package com.tibco.ax.fw.saml.sbr;

import com.tibco.ax.fw.cfg.factory.IRepository;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;

public class STMTimerTest {
	/**
	 * Set only by init: an edit-mode repository from db.properties, or a read-mode one built from
	 * fixed defaults if anything on that path throws.
	 */
	public static IRepository repo;
	
	public static void main(String[] args) throws ClassNotFoundException {
		
		init();
		
		List<File> files = new ArrayList<File>();

		String sbrJars = "E:/TIBCO/saml/config/samllib";
		files.addAll(SBRSAMLUtil.loadJarsFromURI(sbrJars));
		
		int s = files.size();
		System.out.println(s);
		// With no jars found, only the count is printed and no timer starts, so main simply
		// returns.
		if (s > 0) {
			URL[] urls = new URL[s];
			for (int i=0; i<s; i++) {
				try {
					// A malformed URL is printed and leaves that slot null; the array keeps length
					// s.
					urls[i] = files.get(i).toURI().toURL();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			Thread.currentThread().getContextClassLoader();
			Thread.currentThread().getContextClassLoader();
			// The parent passed here is the system class loader, not the thread context loader.
			SBRClassLoader classLoader = SBRClassLoader.getInstance(urls, ClassLoader.getSystemClassLoader());
			System.out.println("Thread class loader:" + Thread.currentThread().getContextClassLoader().toString());
				
			
			// start a timer
			Timer timer = new Timer();
			BCSTMUpdateTimerTask task = new BCSTMUpdateTimerTask("TIBCO_BC");
	
	        System.out.println();
	        System.out.println();
	        System.out.println();
	        System.out.println();
	        System.out.println(Thread.currentThread().getContextClassLoader());
	        System.out.println(task.getClass().getClassLoader());
	        System.out.println();
	        System.out.println();
	        System.out.println();
	        System.out.println();

			System.out.println("starting SBR SMAL service");
			long period = task.getMinutesTimeToLive() - task.getMinutesBeforeExpires();
			// The period used is 1, so with the 60 * 1000 factor the task repeats every 60,000 ms
			// after a first run at delay 0.
			period = (long) 1;
			// A Timer built with new Timer() runs a non-daemon thread, so the JVM keeps running
			// after main returns.
			timer.schedule(task, 0 /* just start now */, period
					* 60 * 1000);
		
		}
		
	}


	private static void init() {
		Properties pro=new Properties();
		 try {
    		 //use the db setting from db.properties
    		 FileInputStream fis = new FileInputStream(new File("config/db.properties"));
    		 try {
    			 pro.load(fis);
    		 } finally {
    			 fis.close();
    		 }
	    	 // Each key missing from the file falls back to the default given here.
	    	 String driver = pro.getProperty("driver","com.mysql.jdbc.Driver");
	    	 String url = pro.getProperty("url","jdbc:mysql://localhost:3306/bc_tcm");
	    	 String username = pro.getProperty("username","root");
	    	 String pwd = pro.getProperty("password","root");
	    	 String userFLock = pro.getProperty("bc.useFLock", "false");
	    	 System.setProperty("bc.useFLock", userFLock );
    		 RepositoryHelper helper = new RepositoryHelper(driver,url,username,pwd);
    		 repo = helper.openForEdit();
    	 } catch (Exception e) {
    		 // Reached on a missing file, a load error or an openForEdit failure; the values read
    		 // from the file are then ignored.
    		 RepositoryHelper helper = new RepositoryHelper(
						"com.mysql.jdbc.Driver","jdbc:mysql://localhost:3306/bc_tcm",
						"root", "root");
    		 repo = helper.openForRead();
    		 e.printStackTrace();
    	 }
	}

}
