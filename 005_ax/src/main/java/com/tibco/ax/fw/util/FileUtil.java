package com.tibco.ax.fw.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

/********************************************************************
 * Description:
 * 
 * Implmenets the functionality to read/write content from/to files.
 ********************************************************************/
public class FileUtil {

    /**
     * Per-direction sequence counters shared by all callers. Access them only through the
     * synchronized getters, which hand out 0, 1, 2 and so on.
     */
    private static int IBStoreFileNum = 0;
    private static int OBStoreFileNum = 0;
    
    private FileUtil() {
        //this should never be called!
    }
    
	/**
	 * @exclude
	 */
    protected static synchronized int getNextIBFileNum() {
        // Past Integer.MAX_VALUE the post-increment wraps negative; this restarts the sequence at
        // 0 so a returned number is never negative.
        if(IBStoreFileNum < 0){
            IBStoreFileNum = 0;
        }
        return IBStoreFileNum++;
    }
    
	/**
	 * @exclude
	 */
    protected static synchronized int getNextOBFileNum() {
        if(OBStoreFileNum < 0){
            OBStoreFileNum = 0;
        }
        return OBStoreFileNum++;
    }
    
	public static String sGenerateFileName(String tpName, String msgId, String direction, String directory){
	    String filename = null;
        filename = sGenerateFileNameNoExt(tpName,msgId,direction,directory);
        filename = filename+".dat";
        return filename;
    }

	/**
	 * Any direction other than exactly "in" (case-sensitive) is outbound, and a null direction
	 * throws. A number is consumed even when directory is null and null is returned. Example:
	 * "/tmp", "TP1", "M7", "in" with counter 3 gives "/tmp/IB_TP1_M7_3".
	 */
	public static String sGenerateFileNameNoExt(String tpName, String msgId, String direction, String directory){
	    String filename = null;
        String dirStr = null;
        int filenum = 0;
        if (direction.equals("in")) {
            dirStr = "IB_";
            filenum = getNextIBFileNum();
        }
        else {
            dirStr = "OB_";
            filenum = getNextOBFileNum();
        }
        
		if (directory != null) {			
			File fdir = new File(directory);

			// The mkdirs result is not checked, so a directory that cannot be created only shows
			// up when the file is written.
			if (!fdir.isDirectory() || !fdir.exists()) {
				fdir.mkdirs();
			}

			filename =
				directory
					+ (directory.endsWith("/") ? "" : "/")
					+ dirStr
					+ tpName
					+ "_"
					+ msgId
					+ "_"
					+ filenum;
		}
		return filename;
	}
	
	/**
	 * Returns the name of the file written through BufferedFileOutputStream, or null. Every
	 * exception is swallowed, including the NullPointerException from a null obj.
	 */
	public static String copy2File(Object obj) {
		
		String fname = null;

		
		// reset the input stream if possible
		try {

			// Resets to the caller's mark so the whole content is copied. A stream without mark
			// support throws here and is then read from its current position.
			if(obj instanceof InputStream)
				((InputStream) obj).reset();
		} catch(Exception ex) {

			// do nothing
		}
    	
		try {
        	
			// check for different data type ...
			// byte[]
			// String
			// InputStream
			// BufferedFileOutputStream
			// all other data types will be converted to String
			BufferedFileOutputStream bfos = null;
    	
			if(obj instanceof byte[]) {
            
				bfos = FileUtil.readObj((byte[]) obj);
            
				fname = bfos.getFileName();
			}
			else if(obj instanceof String) {
            
				bfos = FileUtil.readObj((String) obj);
            
				fname = bfos.getFileName();
            	
			}
			else if(obj instanceof InputStream) {
            
				bfos = FileUtil.readObj((InputStream) obj);
            
				fname = bfos.getFileName();
            	
			}
			else if (obj instanceof BufferedFileOutputStream) {
        	
				BufferedFileOutputStream oldbfos = (BufferedFileOutputStream) obj;
            
				BufferedFileInputStream bfis = new BufferedFileInputStream(oldbfos);
        	
				bfos = FileUtil.readObj(bfis);
            
				bfis.close();
             	
				fname = bfos.getFileName();            	            
			}
			else{
			
				String sobj = obj.toString();            
				
				bfos = FileUtil.readObj(sobj);
				
				fname = bfos.getFileName();				
			}

		} 
		catch(Exception ex) {

			// do nothing
		}
    	
		try {

			// Resets again after the copy so the caller can re-read from its mark.
			if(obj instanceof InputStream) {
            
				((InputStream) obj).reset();
			}
		} catch(Exception ex) {

			// do nothing
		}
		return fname;
	}

	/**
	 * overloaded method of <code>copy2File</code> to copy content to a file 
	 * with the given file name.
	 * 
	 * @param obj - object to dump to file
	 * @param filename - file name of the file to dump to
	 * @return  the file name successfully written, otherwise null
	 */
    public static String copy2File(Object obj, String filename) {
    
    	return copy2File(obj, filename, false);
    }

	/**
	 * overloaded method of <code>copy2File</code> to copy content to a file 
	 * with the given file name using the option whether to append to the file
	 * 
	 * @param obj - object to dump to file
	 * @param filename - file name of the file to dump to
	 * @param append - true to append if file exists, otherwise create a new 
	 * 							file
	 * @return  the file name successfully written, otherwise null 
	 */
    public static String copy2File(Object obj, String filename, boolean append) {
		
		String fname = null;
		
		if(filename == null) {
    
			return fname;
		}

		// reset the input stream if possible
		try {

			if(obj instanceof InputStream)
				((InputStream) obj).reset();
		} catch(Exception ex) {

			// do nothing
		}
    	
		try {
        	
			// check for different data type ...
			// byte[]
			// String
			// InputStream
			// BufferedFileOutputStream
			// all other data types will be converted to String
			FileOutputStream fos = null;
    	
			if(obj instanceof byte[]) {
            
				fos = FileUtil.readObj((byte[]) obj, filename, append);

				// fos is non-null once the file has been opened. A later write error is swallowed
				// inside readObj, so the name is still returned.
				if (fos != null) {

					// assign file name that has been stored
					fname = filename;
				}
			}
			else if(obj instanceof String) {
            
				fos = FileUtil.readObj((String) obj, filename, append);
				
				if (fos != null) {

					// assign file name that has been stored
					fname = filename;
				}
            	
			}
			else if(obj instanceof InputStream) {
            
				fos = FileUtil.readObj((InputStream) obj, filename, append);

				if (fos != null) {

					// assign file name that has been stored
					fname = filename;
				}
            	
			}
			else if (obj instanceof BufferedFileOutputStream) {
        	
				BufferedFileOutputStream oldbfos = (BufferedFileOutputStream) obj;
            
				BufferedFileInputStream bfis = new BufferedFileInputStream(oldbfos);
        	
				fos = FileUtil.readObj(bfis, filename, append);
            
				if (fos != null) {

					// assign file name that has been stored
					fname = filename;
				}
            
				bfis.close();
             	
			}
			else{
			
				String sobj = obj.toString();            
				
				fos = FileUtil.readObj(sobj, filename, append);
				
				if (fos != null) {

					// assign file name that has been stored
					fname = filename;
				}
            				
			}

		} 
		catch(Exception ex) {

			// do nothing
		}
    	
		try {

			if(obj instanceof InputStream) {
            
				((InputStream) obj).reset();
			}
		} catch(Exception ex) {

			// do nothing
		}
		return fname;
    }
    
    /**
     * writes the byte[] to a file and returns the FB used as BufferedFileOutputStream
     * @param barray
     * @return the BufferedFileOutputStream used to store the file
     */
    public static BufferedFileOutputStream readObj(byte[] barray) {
       
		// Returned even if writing failed partway; it is null only if the constructor threw. The
		// stream is already closed, so callers use it only for getFileName.
		BufferedFileOutputStream bfos = null;
       
       	try {
        	
			bfos = new BufferedFileOutputStream();
				
			bfos.setStreamSize(1L);

			bfos.write(barray);
            
			bfos.flush();
				
			bfos.close();
	            
		} catch(Exception ex) {
    	
			// do nothing
		}
    	
		return bfos;    	     	
    }

	/**
	 * Writes the byte[] to a given file name and returns the FileOutputStream
	 *
	 * @param barray
	 * @param append - true to append if file exists, otherwise create a new 
	 * 						file
	 * @return the FileOutputStream used to store the file
	 */
    public static FileOutputStream readObj(byte[] barray, String filename, 
		boolean append) {
       
		FileOutputStream fos = null;
    
		if(filename == null) {
    
			return fos;
		}
       
		try {

			// With append false an existing file is truncated; with true, bytes go after its
			// current end.
			fos = new FileOutputStream(filename, append);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
			baos.write(barray);
            
			baos.writeTo(fos);
            
			fos.flush();			
				
			fos.close();
	            
		} catch(Exception ex) {
    	
			if (fos != null)
				try { fos.close(); } catch (Exception ignore) {}
			fos = null;
		}
    	
		return fos;    	     	
    }

    /**
     * writes the string to a file and returns the FB used as BufferedFileOutputStream
     * @param sobj
     * @return the BufferedFileOutputStream used to store the file
     */
    public static BufferedFileOutputStream readObj(String sobj) {
       
		BufferedFileOutputStream bfos = null;
       
		// Uses the platform default charset. This line sits outside the try, so a null sobj throws
		// NullPointerException to the caller.
		byte[] barray = sobj.getBytes();       
       
		try {
        	
			bfos = new BufferedFileOutputStream();
				
			bfos.setStreamSize(1L);

			bfos.write(barray);
            
			bfos.flush();
				
			bfos.close();
	            
		} catch(Exception ex) {
    	
			// do nothing
		}
    	
		return bfos;    	     	
    }

	/**
	 * writes the string to a given file name and returns the FileOutputStream
	 *
	 * @param sobj
	 * @param append - true to append if file exists, otherwise create a new 
	 * 						file
	 * @return the FileOutputStream used to store the file
	 */
    public static FileOutputStream readObj(String sobj, String filename, 
		boolean append) {
       
		FileOutputStream fos = null;
    
		if(filename == null) {
    
			return fos;
		}
       
		byte[] barray = sobj.getBytes();       
       
		try {
        	
			fos = new FileOutputStream(filename, append);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();			
			
			baos.write(barray);
            
			baos.writeTo(fos);
            
			fos.flush();
				
			fos.close();
	            
		} catch(Exception ex) {
    	
			if (fos != null)
				try { fos.close(); } catch (Exception ignore) {}
			fos = null;
		}
    	
		return fos;    	     	
    }
    
    /**
     * writes the InputStream to a file and returns the FB used as BufferedFileOutputStream
     * @param isobj
     * @return the BufferedFileOutputStream used to store the file
     */
    public static BufferedFileOutputStream readObj(InputStream isobj) {
       
		BufferedFileOutputStream bfos = null;
       
		try {
        	
			bfos = new BufferedFileOutputStream();
				
			bfos.setStreamSize(1L);

			byte[] barray = new byte[4096];

			int n;

			// A conforming stream returns -1 at end. The input stream is left open for its owner
			// to close.
			while((n = isobj.read(barray)) > 0) {

				bfos.write(barray, 0, n);
			}

			bfos.flush();
				
			bfos.close();
	            
		} catch(Exception ex) {
    	
			// do nothing
		}
    	
		return bfos;    	     	
    }

	/**
	 * writes the InputStream to a given file name and returns the 
	 * FileOutputStream
	 *
	 * @param isobj
	 * @param append - true to append if file exists, otherwise create a new 
	 * 						file
	 * @return the FileOutputStream used to store the file
	 */
    public static FileOutputStream readObj(InputStream isobj, String filename, 
		boolean append) {
       
       	FileOutputStream fos = null;
    
		if(filename == null) {
    
			return fos;
		}

		try {
        	
			fos = new FileOutputStream(filename, append);

			byte[] barray = new byte[4096];

			int n;

			while((n = isobj.read(barray)) > 0) {

				fos.write(barray, 0, n);
			}
				
			fos.flush();
				
			fos.close();
	            
		} catch(Exception ex) {
    	
			if (fos != null)
				try { fos.close(); } catch (Exception ignore) {}
			fos = null;
		}
    	
		return fos;    	     	
    }
    
	public static void mkdirs(String path) {

		try {
			File fp = new File(path);

			fp.mkdirs();
		} catch(Exception e) {
			// do nothing
		}
	}
	
    /**
     * Returns null when the normalized name has no '/'; otherwise everything before the last '/'.
     * "a/b/c.txt" gives "a/b", and "/c.txt" gives "".
     */
    public static String sGetFileDir(String fullFileName) {
    	String normalizedFullName = StringUtil.strstr(fullFileName, "\\", "/");
    	if (normalizedFullName.indexOf("/") < 0)
    		return null;
    	
    	return StringUtils.substringBeforeLast(normalizedFullName, "/");
    }

	public static String sAppendNameToPath(String path, String name) {
		path = StringUtil.strstr(path, "\\", "/");
		// Adds a '/' only when path lacks one: both "dir" and "dir/" with "f" give "dir/f".
		if (path.endsWith("/"))
			return path + name;
		return path + "/" + name;
	}

	public static boolean sMoveFile(File file, String newFileName)
		throws Exception {
		return sMoveFile(file, newFileName, true);
	}

	/**
	 * Tries renameTo first and falls back to a byte copy, which overwrites an existing target. I/O
	 * errors during the copy propagate to the caller.
	 */
	public static boolean sMoveFile(
		File file,
		String newFileName,
		boolean deleteOrig)
		throws Exception {

		// try rename old way first
		if (file != null
			&& file.exists()
			&& file.renameTo(new File(newFileName))) {
			// After a successful rename the source path no longer exists, so sDeleteFile returns
			// null and this branch returns true whatever deleteOrig is.
			return (!deleteOrig || sDeleteFile(file.getPath(), null) == null);
		}
		else {

			FileInputStream fis = null;
			FileOutputStream fos = null;

                        
			if (file == null) {
				return false;
			}

			if (!file.exists()) {
				return false;
			}

			try {
				fis = new FileInputStream(file);
				fos = new FileOutputStream(newFileName);

				byte[] barray = new byte[4096];

				int n;

				while ((n = fis.read(barray)) > 0) {

					fos.write(barray, 0, n);
				}

				fis.close();
				fos.close();

				// Nulled after a normal close so the finally block does not close them twice; on
				// an exception, finally closes whichever is still open.
				fis = null;
				fos = null;
			}
			finally {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			}

			// If deleting the source fails, retries are scheduled and false is returned even
			// though the copy is complete.
			return (!deleteOrig || sDeleteFile(file.getPath(), null) == null);
		}
	}

	/**
	 * Deletes a given filename, here's indicated with a return string the cause of issue indicating if a scheduling for
	 * retry was requested/ever failed, if not the file has been removed with success. <br/> <v>This operation,
	 * considered an optimistic action, do not take care about possibly file locks on FS. Any file that still cannot
	 * be removed after the scheduled retries will be marked for deletion on jvm exit.<br> <v>A trace object, if
	 * provided, is needed only
	 * for debug porpouse otherwise the default root logger global is used.
	 *
	 * @param fname filename to remove
	 * @param trace trace to use or null for this default to global logger
	 * @return null for success otherwise a string describeing the cause of failures.
	 */
	public static String sDeleteFile(String fname, BCTrace trace) {
		String result = null;
		File file = new File(fname);
		// A file that does not exist counts as deleted and yields null.
		if (file.exists()) {
			// perform the unique delete attempt
			if (!file.delete()) {
				if (trace != null) {
					trace.warn(
						"Failed to remove temporary file '"
							+ file.getAbsolutePath()
							+ "': adding to cleanup queue for deletion");
				}
				sScheduleForDelete(fname, trace);
				result = "error";
			}
			else if (trace != null && trace.isDebug()) {
				trace.debug(" File '" + fname + "' successfully deleted");
			}
		}
		return result;
	}

	// daemon used to periodically perform tmp file delete operation (related to the case when delete failed previously)
	private static Timer sUndeleteFileCleanupDaemon = new Timer("UndeleteFileCleanser", true);
	/**
	 * Created lazily by initOnce and used as the lock for every access. Holds pending
	 * DeleteFileTask instances keyed by uid.
	 */
	private static Map<String, Object> sListOfDeleteFileTask = null;

	private static void sScheduleForDelete(String fname, BCTrace trace) {
		try {
			// Must come before the DeleteFileTask constructor, which locks and writes the map;
			// without it the map is null and construction throws.
			ReportCleanserTask.initOnce();
			// First attempt after 60 s, then every 90 s. With maxretry 200, the last attempt runs
			// at 60 + 199 × 90 = 17,970 s, about 5 hours.
			sUndeleteFileCleanupDaemon.schedule(new DeleteFileTask(fname, trace), 60 * 1000, 90 * 1000); // every 1.5m
		}
		catch (Throwable notExpected) {
			// in this case normal exception checking does not apply, tolerate any error
			if (trace == null) {
				trace = TracerFactory.dft();
			}
			trace.error(notExpected);
			trace.error(
				"Failed to schedule removal of tmp file '" + fname + "': " + notExpected.getMessage());
		}
	}

	// task used to periodically scan a report about pending file deletion
	private static class ReportCleanserTask extends TimerTask {
		/**
		 * Creates the map and schedules the report once, under the timer's lock. If scheduling
		 * throws, the map stays set and no report runs.
		 */
		private static void initOnce() {
			if (sListOfDeleteFileTask == null) {
				synchronized (sUndeleteFileCleanupDaemon) {
					if (sListOfDeleteFileTask == null) {
						try {
							sListOfDeleteFileTask = new HashMap<String, Object>();
							sUndeleteFileCleanupDaemon.schedule(new ReportCleanserTask(), 60 * 1000, 180 * 1000); // every 3m
						}
						catch (Exception e) { // no throwable here: if jvm issue, take care outside directly
							// do nothing: nothing to do here
						}
					}
				}
			}
		}

		@Override
		public void run() {
			// Held while iterating so a concurrent put or remove cannot cause
			// ConcurrentModificationException.
			synchronized (sListOfDeleteFileTask) {
				BCTrace trace = TracerFactory.dft();
				if (trace != null
					&& trace.isDebug()
					&& sListOfDeleteFileTask.size() > 0) {
					trace.debug("+++ Pending tmp files for deletion report +++ ");
					int count = 0;
					for (Object o : sListOfDeleteFileTask.values()) {
						trace.debug("[" + ++count + "] " + o.toString());
					}
					trace.debug("+++++++++++++++++++++++++++++++++++++++");
				}
			}
		}
	}

	// task used to periodically check/perform file delete of a given file previously failed removal
	private static class DeleteFileTask extends TimerTask {
		private static long maxretry = 200; // retries before marking the file for delete on jvm exit
		private String fname;
		private int count = 0;
		private BCTrace trace;
		private String uid;

		public DeleteFileTask(String fname, BCTrace trace) {
			this.fname = fname;
			this.trace = trace != null ? trace : TracerFactory.dft();
			this.count = 0;
			uid = UUIDHexGenerator.newUUID();
			synchronized (sListOfDeleteFileTask) {
				sListOfDeleteFileTask.put(uid, this);
			}
		}

		@Override
		public void run() {
			try {
				boolean accomplished = false;
				if (fname == null) { // something wrong but do not propagate any exception here
					return;
				}

				File file = new File(fname);
				accomplished = !file.exists() || file.delete();

				if (!accomplished) {
					if (++count < maxretry) {
						trace.debug(
							"Failed to delete tmp file " + file.getName() + "(rety=" + count + "): rescheduled");
					}
					else {
						// At maxretry the file is left for deletion at JVM exit, and the entry is
						// dropped as on success.
						accomplished = true;
						file.deleteOnExit();
						trace.debug(
							"Failed to delete tmp file "
								+ file.getName()
								+ "(rety="
								+ count
								+ "): max retry exceeded, marked delete on jvm exit");
					}
				}

				if (accomplished) {
					synchronized (sListOfDeleteFileTask) {
						sListOfDeleteFileTask.remove(uid);
					}
					cancel();
				}
			}
			catch (Throwable ignore) {
				trace.debug("Failed to reschedule remove tmp file '" + fname + "': " + ignore.getMessage());
			}
		}

		@Override
		public String toString() {
			return new StringBuilder("---- Pending file for deletion: ")
				.append(new File(fname).getName())
				.append(" [retry=")
				.append(count).append("]").toString();
		}
	}
}
