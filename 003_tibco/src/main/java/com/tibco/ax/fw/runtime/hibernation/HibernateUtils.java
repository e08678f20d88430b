package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.db.BCFileBinInputStream;
import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers that spill hibernation message content into one .bin file per hibernation ID,
 * then read or delete that file by the same ID.
 */
class HibernateUtils {
	private static File hiberFileDir;

	private static boolean mbInit = false;

	/**
	 * Initialization of hibernate info.
	 */
	public static void init() {
		if (mbInit)
			return;

		// Outside bin-file mode no directory is prepared and hiberFileDir stays null, so the file
		// helpers below are only usable in bin-file mode.
		if (!HibernateCacheFactory.isHibernateBinFileMode()) {
			mbInit = true;
			return;
		}

		String dir = System.getProperties().getProperty("java.io.tmpdir");

		// Save it to Runtime shared directory if specified
		dir = RuntimeBootstrap.sGetInstance().getSharedDir();
		// A blank shared directory falls back to the JVM temp directory.
		if (StringUtils.isBlank(dir))
			dir = System.getProperties().getProperty("java.io.tmpdir");

		// move them to sub-directory
		dir = dir + "/hiber_files";

		hiberFileDir = new File(dir);
		if (!hiberFileDir.exists()) {
			hiberFileDir.mkdirs();
		}

		mbInit = true;
	}

	/**
	 * Write the byte in a hibernation entry into a file. If the content of byte
	 * are too big to store them into cache. This function provider way to write
	 * byte array into a file under temporary directory.
	 * 
	 * @param transEntry
	 *            hibernation entry.
	 * @throws Exception
	 *             if fails to store the content into file.
	 */
	static void writeBinIntoFile(HibernateTransEntry transEntry)
			throws Exception {
		writeBinIntoFile(transEntry.getHibernateID(), transEntry);
	}

	/**
	 * Write the byte in a hibernation entry into a file. If the content of byte
	 * are too big to store them into cache. This function provider way to write
	 * byte array into a file under temporary directory.
	 * 
	 * @param hibernateID
	 *            hibernation key.
	 * @param transEntry
	 *            hibernation entry.
	 * @throws Exception
	 *             if fails to store the content into file.
	 */
	static void writeBinIntoFile(String hibernateID,
			HibernateTransEntry transEntry) throws Exception {
		InputStream is = null;
		// An entry without a message writes no file at all.
		if (transEntry.hasMessage()) {
			Object rawMessage = transEntry.getMessage();
			// Order matters: byte[] and String are also Serializable, so they must be tested
			// before the Serializable branch or they would be written in serialized form instead
			// of as raw bytes.
			if (rawMessage instanceof byte[]) {
				is = new ByteArrayInputStream((byte[]) rawMessage);
			} else if (rawMessage instanceof InputStream) {
				is = (InputStream) rawMessage;
			} else if (rawMessage instanceof File) {
				is = new FileInputStream((File) rawMessage);
			} else if (rawMessage instanceof String) {
				// Strings are stored as UTF-8 bytes, so readers must decode them with UTF-8.
				byte[] msgBytes = ((String) rawMessage).getBytes("UTF-8");
				is = new ByteArrayInputStream(msgBytes);
			} else if (rawMessage instanceof Serializable) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(rawMessage);
				oos.close();
				bos.close();
				is = new ByteArrayInputStream(bos.toByteArray());
			} else {
				// fall back to the string form of the object
				byte[] msgBytes = rawMessage.toString().getBytes("UTF-8");
				is = new ByteArrayInputStream(msgBytes);
			}
		}

		if (is != null) {
			BufferedInputStream bis = new BufferedInputStream(is);

			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			try {
				// Opening the file is tried 5 times. tries counts 1 to 5, and the failure after
				// the fifth attempt makes ++tries 6, which rethrows. Each failed attempt first
				// sleeps 20 to 80 ms.
				int tries = 1;
				while (true) {
					try {
						// The name depends only on the ID, so writing the same ID again overwrites
						// the earlier content.
						fos = new FileOutputStream(hiberFileDir
								.getAbsolutePath()
								+ "/"
								+ deduceHiberFilePath(hibernateID));
					} catch (FileNotFoundException fe) {
						HibernateUtils.safeSleep4FileAccess();
						if (++tries > 5) {
							throw fe;
						}
						TracerFactory
								.dft()
								.warn(
										"Hibernation: temp hibernation content file writing retry ["
												+ tries + "] for key: "
												+ hibernateID);
						continue;
					}
					if (tries > 1)
						TracerFactory
								.dft()
								.warn(
										"Hibernation: temp hibernation content file writing retry ["
												+ tries
												+ "] succeeded for key: "
												+ hibernateID);
					break;
				}

				bos = new BufferedOutputStream(fos);
				byte[] ba = new byte[1000];
				int len;
				while ((len = bis.read(ba)) >= 0) {
					bos.write(ba, 0, len);
				}
				bos.flush();
			} catch (Exception e) {
				// Any failure here, including the rethrown open failure, reaches the caller as a
				// B2BException naming the hibernation key.
				throw new B2BException(
						"Hiberantion: Failed to write hibernation content to temp file after retries. Hibernation key: "
								+ hibernateID);
			} finally {
				// The caller's stream is closed here too, so an InputStream message is consumed
				// and closed by this call.
				if (fos != null) {
					fos.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (is != null) {
					is.close();
				}
				if (bis != null) {
					bis.close();
				}
			}
		}
	}

	/**
	 * Remove the file stored for hibernation content.
	 * 
	 * @param hibernateID
	 *            hibernation id
	 */
	static void removeBinFile(String hibernateID) {
		File binfile = new File(hiberFileDir,
				deduceHiberFilePath(hibernateID));
		if (binfile.exists()) {
			int tries = 1;
			// Deletion is retried the same way: 5 attempts with 20 to 80 ms waits. After that the
			// path goes to the background purger, and the method returns without throwing.
			while (!binfile.delete()) {
				HibernateUtils.safeSleep4FileAccess();
				if (++tries > 5) {
					TracerFactory
							.dft()
							.warn(
									"Hibernation: Failed to remove temp hibernation content file after retries. Hibernation key: "
											+ hibernateID);
					// If the canonical path cannot be resolved, the file is not queued.
					try {
						// hand the file over to the background purger
						BCFileSystemPurger.getInstance().addEntry(
								binfile.getCanonicalPath());
					} catch (IOException e) {
					}
					return;
				}
				TracerFactory.dft().warn(
						"Hibernation: temp hibernation content file removal retry ["
								+ tries + "] for key: " + hibernateID);
			}
			if (tries > 1)
				TracerFactory
						.dft()
						.warn(
								"Hibernation: temp hibernation content file removal retry ["
										+ tries + "] succeeded for key: "
										+ hibernateID);
		}
	}

	/**
	 * Read hibernation content from file.
	 * 
	 * @param transEntry
	 *            hibernation entry.
	 * @param hibernateID
	 *            hibernation id.
	 * @throws Exception
	 *             if any error occurs.
	 */
	static void getHiberBinMessage(TransactionEntry transEntry, String hibernateID)
			throws Exception {
		File binfile = new File(hiberFileDir,
				deduceHiberFilePath(hibernateID));
		// A missing file is an error here, whereas removeBinFile ignores it.
		if (!binfile.exists()) {
			throw new B2BException(
					"No hibernation bin file exists for hibernation id: "
							+ hibernateID);
		}

		// The stream is left open and handed to the entry, so whoever consumes its bin message
		// must close it.
		BufferedInputStream bis = new BufferedInputStream(
				new FileInputStream(binfile));
		BCFileBinInputStream bindata = new BCFileBinInputStream(bis);
		transEntry.setBCBinMessage(bindata);
	}

	/**
	 * Write, read and remove all build the name through this method, so they agree on the file for
	 * an ID.
	 */
	static String deduceHiberFilePath(String hibernateID){
		return MiscUtil.getNormalizedString(hibernateID,true)+".bin";
	}
	
	private static void safeSleep4FileAccess() {
		try {
			Thread.sleep(getNextRandomWaitInterval(20));
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * With unit 20, nextInt(5) yields 0 to 4 and 0 is raised to 1. Waits are therefore 20, 40, 60
	 * or 80 ms, and 20 ms is twice as likely as the others.
	 */
	private static int getNextRandomWaitInterval(int unit) {
		// bound is the cap+1 of nextInt(), which means the maximum wait
		// interval would be (cap*unit).
		Random random = new Random(System.currentTimeMillis());
		int i = 0, bound = 6 - 1;
		if ((i = random.nextInt(bound)) <= 0)
			i = 1;
		return i * unit;
	}

	/**
	 * Singleton that keeps retrying the deletion of files that removeBinFile gave up on.
	 */
	static class BCFileSystemPurger {

		private static BCFileSystemPurger mInstance = null;
		private static final int DEFAULT_SLEEPTIME = 60;// 60 seconds

		/**
		 * The first call creates the instance and schedules CacheCleaner to run at once, then
		 * every sleepTime seconds. A non-numeric property falls back to 60.
		 */
		public static BCFileSystemPurger getInstance() {
			if (mInstance == null) {
				mInstance = new BCFileSystemPurger();

				int sleepTime = DEFAULT_SLEEPTIME;
				try {
					sleepTime = PropertyUtil.sGetBCPropertyAsInteger(
							"bc.files.purger.sleeptime", DEFAULT_SLEEPTIME);
				} catch (NumberFormatException nfe) {
					sleepTime = DEFAULT_SLEEPTIME;
				}
				try {
					// The property is in seconds and the Timer takes milliseconds, so 60 becomes
					// 60000.
					mInstance.mTimer.schedule(new CacheCleaner(), 0,
							sleepTime * 1000);
				} catch (Exception e) {
				}
			}
			return mInstance;
		}

		/**
		 * Daemon timer, so it does not keep the JVM running.
		 */
		Timer mTimer = new Timer(true);

		ArrayList mFileList;

		public BCFileSystemPurger() {
			mFileList = new ArrayList();
		}

		public synchronized void removeFiles() {
			try {
				// Walking backwards lets remove(i) drop an entry without shifting the ones not yet
				// visited. Paths that fail to delete stay for the next run, and paths already gone
				// are dropped.
				for (int i = mFileList.size() - 1; i >= 0; i--) {
					String fileName = (String) mFileList.get(i);
					File f = new File(fileName);
					if (f.exists()) {
						if (f.delete()) {
							mFileList.remove(i);
						}
					} else {
						mFileList.remove(i);
					}
				}
			} catch (Exception e) {
			}
		}

		public synchronized void addEntry(String fileName) {
			mFileList.add(fileName);
		}

		private static class CacheCleaner extends TimerTask {
			public CacheCleaner() {
			}

			public void run() {
				try {
					Thread t = Thread.currentThread();
					int prior = t.getPriority();
					// Priority is raised only around removeFiles. That method catches its own
					// exceptions, so the old priority is restored.
					t.setPriority(Thread.MAX_PRIORITY);
					getInstance().removeFiles();
					t.setPriority(prior);
				} catch (Exception e) {
				}
			}
		}
	}

}
