/*
 * Makes sure the shared temp directory exists and starts a background daemon that deletes empty
 * folders inside it every five minutes. The constructor stores the root's canonical path and hands
 * it to a new Purger thread, so each construction starts another purger. The purger looks only in
 * top-level folders whose names begin with EBXML_MIME_TEMPDIR_PREFIX, and it removes only their
 * empty child directories.
 */
package com.tibco.ax.ebxml.util;

import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.File;
import java.io.IOException;

/**
 * 
 * An util class manages file system for mime messages. 
 *
 */
public class EBXMLMimeTempFileSystem {
	private Object lock = new Object();
	private String rootDir;
	public final static String EBXML_MIME_TEMPDIR_PREFIX = "ebxmlmime_"; 
	
	
	public EBXMLMimeTempFileSystem() throws IOException{
		
		String root = PropertyUtil.sGetBCSharedTempDir();
		File rootDirFile = null;
		rootDirFile = new File(root);
		if(!rootDirFile.exists())rootDirFile.mkdirs();
		rootDir = rootDirFile.getCanonicalPath();
		// 5 * 60 = 300 seconds; multiplied by 1000 below it gives a 300000 ms purge period.
		long interval = 5 * 60L;
		new Purger(rootDir,interval*1000L).start();	
	}
	
	private class Purger extends Thread{
		private String parentDir;
		private long interval ;
		
		public Purger(String parentDir,long interval){
			this.interval = interval;
			this.parentDir = parentDir;
			// A daemon thread, so the purge loop never keeps the JVM alive by itself.
			this.setDaemon(true);
		}

		public void run() {
			
			try{
				do{
					// The thread sleeps before its first scan, so nothing is purged in the first
					// five minutes; an interrupt here ends the thread without any log entry.
					Thread.sleep(interval);
					try{
						//first level-> directory of third party 		    	                                                  	
						File[] tpFolders = (new File(parentDir)).listFiles();
						// Inside the do-while, continue jumps to the loop condition, so an empty
						// or unreadable root just waits for the next round.
						if(tpFolders == null || tpFolders.length <=0) continue;
						for(int i= 0; i < tpFolders.length;i++){
							File tpFolder = tpFolders[i];
							//every child directory belongs to a third party
							if(tpFolder.isDirectory() && tpFolder.getName().startsWith(EBXML_MIME_TEMPDIR_PREFIX)){
								//this level is down folder named by date
								File[] dateFolders = tpFolder.listFiles();
								if(dateFolders == null || dateFolders.length <=0) continue;
								for(int j= 0; j < dateFolders.length;j++){
									File dateFolder = dateFolders[j];
									if(dateFolder.isDirectory()){
										if(dateFolder.list().length == 0){ //delete the empty folder
											dateFolder.delete() ;
										}
									}
								}
							}
						}
					}
					catch(Exception e){
						// Scan failures are only logged, so one bad pass does not stop later
						// passes.
						TracerFactory.dft().error(e);
					}
				} while (interval != 0) ;
			}
			catch(InterruptedException e){
				
			}
		}
	
	}

}
