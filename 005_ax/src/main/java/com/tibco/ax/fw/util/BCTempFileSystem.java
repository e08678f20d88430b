/*
 * Hands out file paths under a root directory, grouped into one subfolder per minute of wall-clock
 * time, and tidies the tree with a background thread. The constructor can wipe the root first. It
 * then starts Purger to remove stale empty minute folders. When wiping is on, it also registers
 * Shutdown to delete the whole root at exit. createTempFile only creates the folders; the returned
 * file itself is not created.
 */
package com.tibco.ax.fw.util;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class BCTempFileSystem {
	
    private Object lock = new Object();
	private String rootDir;

	public BCTempFileSystem(String rootDirPath) throws IOException {
		this(new File(rootDirPath), true);
	}
	
	public BCTempFileSystem(File rootDirFile) throws IOException {
		this(rootDirFile, true);
	}
	
	public BCTempFileSystem(String rootDirPath, boolean cleanOldFiles) throws IOException {
		this(new File(rootDirPath), cleanOldFiles);
	}

	public BCTempFileSystem(File rootDirFile, boolean cleanOldFiles) throws IOException {
		if (cleanOldFiles && rootDirFile.exists()) {
			deleteDir(rootDirFile);
		}
		if (!rootDirFile.exists()) {
			rootDirFile.mkdirs();
		}
		this.rootDir = rootDirFile.getCanonicalPath();
        // Polling interval in seconds; the system property overrides the default of 300, and a
        // value that is not a number keeps it.
        long interval = 300;
        try {
	        String buf = System.getProperty("bc.tempFileSystem.purger.pollingInterval");
	        if (buf != null && buf.trim().length() > 0) {
	            try {
	                interval = Integer.parseInt(buf);
	            } catch (NumberFormatException ignored) {
	            }
	        }
        } catch (Exception ignored) {	        
        }
		// The seconds become milliseconds as a long, so 300 gives 300000.
		new Purger(rootDir, interval * 1000).start();
		if (cleanOldFiles) {
			Runtime.getRuntime().addShutdownHook(new Shutdown());
		}
	}
	
	public File findFile(String fname) {
		Iterator iter = FileUtils.iterateFiles(
			new File(rootDir), 
			new NameFileFilter(fname), 
			TrueFileFilter.INSTANCE);
        // Searches the whole tree recursively and returns the first file with exactly this name,
        // or null.
        return	iter.hasNext() ? (File)iter.next() : null;
	}

	private String getContainerFolder() {
		Calendar theHour = new GregorianCalendar();
		theHour.set(Calendar.SECOND, 0);
		theHour.set(Calendar.MILLISECOND, 0);
		// Seconds and milliseconds are zeroed, so every call within one minute gives the same
		// name; for example, 120000 ms gives "12".
		return Long.toString(theHour.getTimeInMillis() / 10000);
	}
	
	public File createTempFile() {
		return createTempFile(null, null);
	}
	
	public File createTempFile(String prefix, String suffix) {
		StringBuffer fname = new StringBuffer();
		if (prefix != null && prefix.length() > 0) {
			fname.append(prefix).append('-');
		}
		fname.append(UUIDHexGenerator.newUUID());
		if (suffix != null && suffix.length() > 0) {
			fname.append('.').append(suffix);
		} else {
			fname.append(".tmp");
		}
		// Names look like prefix-<uuid>.suffix, with .tmp used when no suffix is given.
		return createTempFile(fname.toString());
	}
	
	public File createTempFile(String uuid) {
		File root = new File(rootDir);
		if (!root.exists()) {
			root.mkdirs();
		}
		File containerDir = new File(root, getContainerFolder());
		if (!containerDir.exists()) {
		    // Checks again under the lock so that concurrent callers create the minute folder only
		    // once.
		    synchronized (lock) {
		        if (!containerDir.exists())
		            containerDir.mkdir();
            }
		}
		return new File(containerDir, uuid);
	}

	private class Shutdown extends Thread {
		public void run() {
			deleteDir(new File(rootDir));
		}
	}
	
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			// Deletes depth-first; the first child that fails to delete stops the walk and returns
			// false.
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory or the file is now empty and can be deleted
		return dir.delete();
	}
	
	private class Purger extends Thread {
		
		private String parentDir;
		private long interval;

		public Purger(String parentDir, long interval) {
			this.interval = interval;
			this.parentDir = parentDir;
			setDaemon(true);
		}
		
		public void run() {
			try {
				// With an interval of zero, one pass runs and the loop ends; an interrupt during
				// the sleep ends the thread.
				do {
						Thread.sleep(interval);
						try {
							File[] containers = new File(parentDir).listFiles();
							if (containers != null && containers.length > 0) {
								for (int i=0; i<containers.length; i++) {
									File folder = containers[i];
									// Only empty directories other than the current minute's
									// folder are removed, so a folder still receiving files is
									// kept.
									if (!folder.getName().equals(getContainerFolder()) && folder.isDirectory() && folder.list().length == 0) {
										containers[i].delete();
									}
								}
							}
						} catch (Exception e) {
							TracerFactory.dft().error(e);
						}
				} while (interval != 0);
			} catch (InterruptedException e) {
				// exit
			}
		}
		
	}
}
