/*
 * Helpers for naming, writing, moving and deleting data files. Generated names take an IB_ or OB_
 * prefix and a per-direction counter held in synchronized static state. The copy2File overloads
 * dispatch on the input's runtime type to the readObj overloads, which report failure as a null
 * return rather than an exception. Files that cannot be deleted at once go to a shared daemon
 * Timer that retries in the background and periodically logs what is still pending.
 */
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

public class FileUtil {
	// Store file numbers for the name generation
	private static int IBStoreFileNum=0;
	private static int OBStoreFileNum=0;

	private FileUtil() {}

	/**
	 * Returns the next inbound number under the class lock. Past Integer.MAX_VALUE the
	 * post-increment wraps negative and the next call restarts at 0: after returning 2147483647
	 * the field is -2147483648, so the next call returns 0.
	 */
	protected static synchronized int getNextIBFileNum() {
		if(IBStoreFileNum < 0)
			IBStoreFileNum = 0;

		return (IBStoreFileNum++);
	}

	protected static synchronized int getNextOBFileNum() {
		if(OBStoreFileNum < 0)
			OBStoreFileNum = 0;

		return (OBStoreFileNum++);
	}


	public static String sGenerateFileName( String tpName, String msgId, String direction, String directory ) {
		String filename = null;

		filename = sGenerateFileNameNoExt(tpName, msgId, direction, directory);
		filename += ".dat";

		return filename;
	}

	/**
	 * Direction "in" picks IB_ and the inbound counter; any other value picks OB_ and the outbound
	 * counter, and a null direction throws. A counter number is used even when directory is null,
	 * and then null is returned. Example: "/data", "tp1", "m1", "in" with counter 7 gives
	 * "/data/IB_tp1_m1_7".
	 */
	public static String sGenerateFileNameNoExt(String tpName, String msgId, String direction, String directory) {
		String filename = null;
		String dirStr = null;
		int filenum = 0;

		if(direction.equals("in")) {
			dirStr = "IB_";
			filenum = getNextIBFileNum();
		} else {
			dirStr = "OB_";
			filenum = getNextOBFileNum();
		}

		if (directory != null) {

			File fdir = new File(directory);
			if (!fdir.isDirectory() || !fdir.exists() )
					fdir.mkdirs();

			filename = directory + (directory.endsWith("/")?"":"/") + dirStr + tpName + "_" + msgId + "_" + filenum;
		}

		return filename;
	}

	/**
	 * Returns the file name of a new BufferedFileOutputStream holding obj, or null on any failure,
	 * including a null obj. An existing BufferedFileOutputStream is read back through a
	 * BufferedFileInputStream, and types other than byte[], String and InputStream are written as
	 * their toString text.
	 */
	public static String copy2File( Object obj ) {
		BufferedFileOutputStream bfos = null;
		String fname = null;

		// Resetting before and after the copy lets the data be read from the stream's mark and
		// reread by the caller; streams without reset support fail silently here.
		try {
			if (obj instanceof InputStream)
				((InputStream)obj).reset();
		} catch (Exception ignore) {}

		try {
			if ( obj instanceof byte[] ) {
				bfos = readObj((byte[])obj);
				fname = bfos.getFileName();
			}
			else if ( obj instanceof String ) {
				bfos = readObj((String)obj);
				fname = bfos.getFileName();
			}
			else if ( obj instanceof InputStream ) {
				bfos = readObj((InputStream)obj);
				fname = bfos.getFileName();
			}
			else if ( obj instanceof BufferedFileOutputStream ) {
				BufferedFileOutputStream oldbfos = (BufferedFileOutputStream) obj;
				BufferedFileInputStream bfis = new BufferedFileInputStream(oldbfos);
				bfos = readObj(bfis);
				bfis.close();
				fname = bfos.getFileName();
			}
			else {
				String sobj = obj.toString();
				bfos = readObj(sobj);
				fname = bfos.getFileName();
			}
		} catch (Exception ignore) {}

		try {
			if (obj instanceof InputStream)
				((InputStream)obj).reset();
		} catch (Exception ignore) {}

		return(fname);
	}

	public static String copy2File( Object obj, String filename ) {
		return copy2File(obj, filename, false);
	}

	/**
	 * Returns filename only when the chosen readObj overload returns a non-null stream, and
	 * otherwise null, including for a null filename. When append is true the data is added to an
	 * existing file instead of replacing it.
	 */
	public static String copy2File( Object obj, String filename, boolean append ) {
		FileOutputStream fos = null;
		String fname = null;

		if ( filename == null )
			return(fname);

		try {
			if (obj instanceof InputStream)
				((InputStream)obj).reset();
		} catch (Exception ignore) {}

		try {
			if ( obj instanceof byte[] ) {
				fos = readObj((byte[])obj, filename, append );
				if ( fos != null ) {
					fname = filename;
				}
			}
			else if ( obj instanceof String ) {
				fos = readObj((String)obj, filename, append);
				if ( fos != null )
					fname = filename;
			}
			else if ( obj instanceof InputStream ) {
				fos = readObj((InputStream)obj, filename, append);
				if ( fos != null )
					fname = filename;
			}
			else if ( obj instanceof BufferedFileOutputStream ) {
				BufferedFileOutputStream oldbfos = (BufferedFileOutputStream) obj;
				BufferedFileInputStream bfis = new BufferedFileInputStream(oldbfos);
				fos = readObj(bfis, filename, append);
				if ( fos != null )
					fname = filename;
				bfis.close();
			}
			else {
				String sobj = obj.toString();
				fos = readObj(sobj, filename, append);
				if ( fos != null )
					fname = filename;
			}
		} catch (Exception ignore) {}

		try {
			if (obj instanceof InputStream)
				((InputStream)obj).reset();
		} catch (Exception ignore) {}

		return(fname);
	}

	/**
	 * Write errors are swallowed, so the returned stream is already closed and may hold partial
	 * data; it is null only if creating it failed.
	 */
	public static BufferedFileOutputStream readObj( byte[] barray ) {
		BufferedFileOutputStream bfos = null;
		try {
			bfos = new BufferedFileOutputStream();
			bfos.setStreamSize(1);
			bfos.write(barray);
			bfos.flush();
			bfos.close();
		} catch (Exception e) {}
		return(bfos);
	}

	/**
	 * The returned stream is already closed and only marks success: non-null means the bytes were
	 * written and flushed, and null means opening or writing failed.
	 */
	public static FileOutputStream readObj( byte[] barray, String filename, boolean append ) {
		FileOutputStream fos = null;

		if (filename == null)
			return fos;

		try {
			fos = new FileOutputStream(filename, append);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(barray);
			baos.writeTo(fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			if (fos != null)
				try { fos.close(); } catch (Exception ignore) {}
			fos = null;
		}
		return(fos);
	}


	/**
	 * Uses the platform default charset; getBytes sits outside the try, so a null string throws
	 * instead of returning null.
	 */
	public static BufferedFileOutputStream readObj( String sobj ) {
		BufferedFileOutputStream bfos = null;
		byte[] barray = sobj.getBytes();
		try {
			bfos = new BufferedFileOutputStream();
			bfos.setStreamSize(1);
			bfos.write(barray);
			bfos.flush();
			bfos.close();
		} catch (Exception e) {}
		return(bfos);
	}

	public static FileOutputStream readObj( String sobj, String filename, boolean append ) {
		FileOutputStream fos = null;

		if (filename == null)
			return fos;

		byte[] barray = sobj.getBytes();
		try {
			fos = new FileOutputStream(filename, append);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(barray);
			baos.writeTo(fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			if (fos != null)
				try { fos.close(); } catch (Exception ignore) {}
			fos = null;
		}
		return(fos);
	}

	/**
	 * Copies in 4096-byte chunks until read returns no data; the input is left open for the
	 * caller.
	 */
	public static BufferedFileOutputStream readObj( InputStream isobj ) {
		BufferedFileOutputStream bfos = null;
		try
		{
			bfos = new BufferedFileOutputStream();
			bfos.setStreamSize(1);
			byte[] barray = new byte[4096];
			int n;

			while ((n = isobj.read(barray)) > 0)
			{
				bfos.write(barray, 0, n);
			}
			bfos.flush();
			bfos.close();
		}
		catch (Exception e){}
		return(bfos);
	}

	public static FileOutputStream readObj( InputStream isobj, String filename, boolean append ) {
		FileOutputStream fos = null;

		if (filename == null)
			return fos;

		try
		{
			fos = new FileOutputStream(filename, append);
			byte[] barray = new byte[4096];
			int n;

			while ((n = isobj.read(barray)) > 0)
			{
				fos.write(barray, 0, n);
			}
			fos.flush();
			fos.close();
		}
		catch (Exception e){
			if (fos != null)
				try { fos.close(); } catch (Exception ignore) {}
			fos = null;
		}
		return(fos);
	}

	public static void mkdirs( String path )
	{
		try
		{
			File fp = new File(path);
			fp.mkdirs();
		}
		catch (Exception e){}
	}

	/**
	 * Returns null when the path, after StringUtil.strstr, has no '/', and otherwise everything
	 * before the last '/': "in/tp1/a.dat" gives "in/tp1".
	 */
	public static String sGetFileDir(String fullFileName ) {
		fullFileName = StringUtil.strstr(fullFileName, "\\", "/");
		if ( fullFileName.indexOf("/") < 0 )
			return (null);
		else
			return StringUtils.substringBeforeLast(fullFileName, "/");
	}

	/**
	 * Both ("out", "a.dat") and ("out/", "a.dat") give "out/a.dat".
	 */
	public static String sAppendNameToPath(String path, String name) {
		path = StringUtil.strstr( path, "\\", "/" );

		if (path.endsWith("/"))
			return (path+name);
		else
			return (path + "/" + name);
	}

	public static boolean sMoveFile(File file, String newFileName ) throws Exception {
		return sMoveFile(file, newFileName, true);
	}

	/**
	 * Tries a rename first and falls back to a byte copy. Returns false for a null or missing
	 * source; copy errors propagate. With deleteOrig true, a false result also means the original
	 * could not be removed and was queued for background deletion. After a rename the old path is
	 * normally gone, so that check passes.
	 */
	public static boolean sMoveFile(File file, String newFileName, boolean deleteOrig ) throws Exception {
		if (file!=null && file.exists() && file.renameTo(new File(newFileName)))
			return !deleteOrig || sDeleteFile(file.getPath(), null)==null;
		else {
			FileInputStream fis=null;
			FileOutputStream fos=null;

			if(file==null)
				return false;

			if(!file.exists())
				return false;

			try {
				fis = new FileInputStream(file);
				fos = new FileOutputStream(newFileName);
				byte[] barray = new byte[4096];
				int n;

				while ((n = fis.read(barray)) > 0)
				{
					fos.write(barray, 0, n);
				}
				fis.close();
				fos.close();
				// Nulling the closed streams stops the finally block from closing them again; it
				// closes them only when copying threw.
				fis=null;
				fos=null;
			} finally {
				if (fis!=null)
					fis.close();
				if (fos!=null)
					fos.close();
			}
			return !deleteOrig || sDeleteFile(file.getPath(), null)==null;
		}
	}

	/**
	 * Remove unused temporary file and returns the indication of the status using return value
	 * 		A null value indicate that the file either does not exit or was succesfully removed.
	 *      An 'error' string indicate that engine failed to remove the file.
	 */
	 public static String sDeleteFile(String fname, BCTrace trace) {
		String result = null;

		File file = new File(fname);

		if (file.exists()) {
			if (!file.delete()) {
				if (trace!=null)
				   trace.warn("Failed to remove temporary file '" + file.getAbsolutePath() + "': adding to cleanup queue for deletion"); 

				// Schedule remove the file asynchronously 
                sScheduleForDelete(fname, trace);
				result="error";
			} else if (trace!=null && trace.isDebug()) {
				trace.debug(" File '" + fname + "' successfully deleted");
			}
		}
	    return result;
	}
	
	 // Daemon for removing the files that could not be removed by the calling component.
	private static Timer sUndeleteFileCleanupDaemon = new Timer("UndeleteFileCleanser", true);
	/**
	 * Holds pending DeleteFileTask objects keyed by uid for the periodic report. initOnce creates
	 * it lazily, and it is guarded by locking the map itself.
	 */
	private static Map<String, Object> sListOfDeleteFileTask = null;

	static private class ReportCleanserTask extends TimerTask {
		/**
		 * The first caller, under the timer's lock, creates the map and schedules the report one
		 * minute later and every three minutes after. This must happen before any DeleteFileTask
		 * is constructed, because that constructor locks the map.
		 */
		private static void initOnce() {
			if (sListOfDeleteFileTask==null)
				synchronized (sUndeleteFileCleanupDaemon) {
					if (sListOfDeleteFileTask==null)
						try {
							sListOfDeleteFileTask = new HashMap<String, Object>();
							sUndeleteFileCleanupDaemon.schedule(new ReportCleanserTask(), 60 * 1000, 3 * 60 * 1000);
						} catch (Exception ignore) {}		
				}
		}
		
		/**
		 * Only logs, one line per pending task, when debug tracing is on and tasks remain.
		 */
		@Override
		public void run() {
			synchronized (sListOfDeleteFileTask) {
				BCTrace trace = TracerFactory.dft();
				if (trace!=null && trace.isDebug())
					if (sListOfDeleteFileTask.size() > 0) {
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

	static private class DeleteFileTask extends TimerTask {
		private static long maxretry = 200;
		private String fname = null;
		private int count = 0;
		private BCTrace trace = null;
		private String uid = null;

		/**
		 * Registers itself in the pending map under a fresh uid before it is scheduled; a null
		 * trace becomes the default tracer.
		 */
		public DeleteFileTask(String fname, BCTrace trace) {
			this.fname = fname;
			this.trace = trace != null ? trace : TracerFactory.dft();
			this.count = 0;
			this.uid = UUIDHexGenerator.newUUID();

			synchronized (sListOfDeleteFileTask) {
				sListOfDeleteFileTask.put(uid, this);
			}
		}

		/**
		 * A missing file counts as deleted. Failed attempts 1 to 199 wait for the next run; the
		 * 200th marks the file deleteOnExit and ends the task. With sScheduleForDelete's 60-second
		 * delay and 90-second period, that attempt comes at 60 + 199 × 90 = 17970 seconds, about
		 * five hours. Ending removes the uid from the map and cancels only this task.
		 */
		@Override
		public void run() {
			try {
				if (fname == null)
					return;

				File file = new File(fname);
				boolean accomplished = !file.exists() || file.delete();

				if (!accomplished) {
					if (++count < maxretry) {
						trace.debug("Failed to delete tmp file " + file.getName() + "(rety=" + count + "): rescheduled");		
					} else {
						accomplished = true;
						file.deleteOnExit();
						trace.debug("Failed to delete tmp file " + file.getName() + "(rety=" + count + "): max retry exceeded, marked delete on jvm exit");		
					}
				}

				if (accomplished) {
					synchronized (sListOfDeleteFileTask) {
						sListOfDeleteFileTask.remove(uid);
					}
					cancel();
				}
			} catch (Throwable mayBeCaused) {
				// Ignore (it should never happen) swallow to prevent killing the timer
				trace.debug("Failed to reschedule remove tmp file '" + fname + "': " + mayBeCaused.getMessage());
			}
		}

		@Override
		public String toString() {
			return new StringBuilder("---- Pending file for deletion: ").append(new File(fname).getName()).append(" [retry=").append(count).append("]").toString();
		}
	}

	/**
	 * Schedules a retry one minute from now and every 90 seconds after. Any failure, such as a
	 * cancelled timer, is only logged.
	 */
	private static void sScheduleForDelete(String fname, BCTrace trace) {
		try {
			ReportCleanserTask.initOnce();

			sUndeleteFileCleanupDaemon.schedule(new DeleteFileTask(fname, trace), /* delay  */ 60*1000, /* every */ 90 * 1000);
		} 
		catch (Throwable notExpected) {
			if (trace==null)
				trace = TracerFactory.dft();

			trace.error(notExpected);
			trace.error("Failed to schedule removal of tmp file '"+fname+"': " + notExpected.getMessage());
		}
	}
}
