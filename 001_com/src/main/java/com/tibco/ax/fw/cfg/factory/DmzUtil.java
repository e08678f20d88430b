/*
 * Moves the dmz configuration of a system between installations as a zipped HSQL database. Export
 * builds a fresh in-process database in a unique temp folder, imports the system's exported config
 * stream into it, and zips the database files into a second temp folder. The caller gets a
 * ZipInputStream over that zip. Install unpacks the stream's entries into the installation's dmzdb
 * folder, then opens the repository on that database and points every JDBC entry of the server
 * info at it. Install closes the stream; closing it deletes the temp zip and its folder.
 */
package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.util.InProcDatabase;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.UUIDHexGenerator;
import com.tibco.ax.fw.util.cfgix.ConfigIX;
import com.tibco.ax.fw.util.cfgix.IXMode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Dmz-related utilities.
 */
public class DmzUtil {
	// ----------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------

	/**
	 * Creates a zipped HSQL database file representing the dmz config data of
	 * the specified system.
	 * 
	 * @param sys
	 *            The system to export the dmz config of.
	 * @return A hsqldb file packaged in a zip stream.
	 * @throws BCImportExportException
	 */
	public static ZipInputStream prepareDmzCStore(IJdbcInfo sys) {
		// A null system fails at once, before any database or temp folder is created.
		if (sys == null)
			throw new BCImportExportException(
			    "failed to locate SYSTEM DBMap");

		try {
			ConfigIX cix = new ConfigIX(sys, null, IXMode.EXPORTDMZ, null);
			// exportCSX yields the dmz config as a stream; the private overload imports it into a
			// new database and zips that database.
			return prepareDmzCStore(cix.exportCSX());
		} catch (Exception e) {
			throw new BCImportExportException(e);
		}
	}

	/**
	 * Installs the specified dmz config dbfile into the given installation
	 * dir's dmz store.
	 * 
	 * @param bcHome
	 *            An installation directory.
	 * @param zipinp
	 *            A handle to a dmz config hsqldb file frozen in a zip.
	 * @throws BCImportExportException
	 */
	public static void installDmzCStore(File bcHome, ZipInputStream zipinp) {
		// The result of mkdir is not checked, so an existing dmzdb folder is reused and its files
		// are overwritten entry by entry.
		File dir = new File(bcHome.getAbsolutePath() + "/dmzdb");

		try {
			dir.mkdir();
		} catch (Exception ignore) /* all except improper target dir granted */
		{
		}

		ZipEntry zip;
		String dbPath = normalizePath(dir.getAbsolutePath());
		int pos = dbPath.indexOf('/');

		if (pos > 0)
			dbPath = dbPath.substring(pos);

		String url = "jdbc:hsqldb:file:" + dbPath + "/dmz";

		try {
			while ((zip = zipinp.getNextEntry()) != null) {
				String n = zip.getName();
				byte[] data = new byte[4096];
				File f = new File(dir.getAbsolutePath() + "/" + n);
				String base = dir.getCanonicalPath() + File.separator;

				// Each entry must resolve under the dmzdb folder; a name such as "../x" resolves
				// outside it, so the loop stops with an IOException that is wrapped below.
				if (!f.getCanonicalPath().startsWith(base))
					throw new IOException("invalid zip entry: " + n);

				FileOutputStream fos = new FileOutputStream(f);

				try {
					int cnt;
					// Reads the current entry in chunks of up to 4000 bytes until it is exhausted,
					// writing each chunk to the file of the same name.
					while ((cnt = zipinp.read(data, 0, 4000)) > 0)
						fos.write(data, 0, cnt);
				} finally {
					fos.close();
				}
				zipinp.closeEntry();
			}

			zipinp.close();
		} catch (IOException e) {
			throw new BCImportExportException(e);
		} finally {
			try {
				zipinp.close();
			} catch (IOException ignore) {
			}
		}

		// Runs only after every entry is written, since it opens the database files just unpacked.
		installDmzCStore(dir);
	}

	// ----------------------------------------------------------------------
	// Private Methods
	// ----------------------------------------------------------------------

	private static void installDmzCStore(File dbPath) {
		String tmp = System.getProperties().getProperty("java.io.tmpdir");
		Properties props = new Properties();
		String path = dbPath.getAbsolutePath();
		path = path.replace('\\', '/');

		// Dropping everything before the first slash strips a drive prefix, so
		// "C:/tibco/eai/bc/dmzdb" becomes "/tibco/eai/bc/dmzdb"; a path starting with "/" is
		// unchanged.
		int pos = path.indexOf("/");
		if (pos >= 0)
			path = path.substring(pos);

		path += "/dmz";
		String url = "jdbc:hsqldb:file:" + path;
		String id = "bc";
		props.put("bc.repo.db.driver",
		    "org.hsqldb.jdbcDriver");
		props.put("bc.repo.db.url", url);
		props.put("bc.repo.db.user", id);
		props.put("bc.repo.db.password", id);
		props.put("bc.log.dir", tmp);
		IRepository rp = null;

		try {
			// The repository is initialized from these properties, so the edits below land in the
			// installed dmz database.
			ConfigurationRepository.init(props);
			rp = ConfigurationRepository.dft().openForEdit(null);
			ISystemStore ss = rp.getSystemStore();
			// Server info must be locked for edit before its JDBC entries are changed; apply then
			// commits them.
			IServerInfo si = (IServerInfo) ss.lockForEdit(ss.getServerInfo());
			Iterator it = si.getJdbcInfos().values().iterator();

			while (it.hasNext()) {
				IJdbcInfo ji = (IJdbcInfo) it.next();
				ji.setJdbcDriver("org.hsqldb.jdbcDriver");
				ji.setJdbcUrl(url);
				ji.setUsername(id);
				ji.setPassword(id);
			}

			rp.apply();
		} catch (Exception e) {
			throw new BCImportExportException(e);
		} finally {
			try {
				// Closes the in-process database in every case so its files are released; close
				// errors are ignored so finz still runs.
				InProcDatabase.closeDB(path, id, id);
			} catch (Exception ignore) {
			}

			ConfigurationRepository.finz();
		}
	}

	private static ZipInputStream prepareDmzCStore(InputStream dmzData)
	    throws Exception {
		String tmp = System.getProperties().getProperty("java.io.tmpdir");
		String t = tmp.replace('\\', '/');
		if (!t.endsWith("/"))
			t += "/";
		// A new UUID per call gives each export its own folder under the temp dir, so concurrent
		// exports do not share database files.
		String g = UUIDHexGenerator.newUUID();
		t += g;
		File f = new File(t);
		f.mkdir();

		String db = t + "/dmz";
		int pos = db.indexOf("/");

		if (pos >= 0)
			db = db.substring(pos);

		String user = "bc";
		String pwd = "bc";
		Properties props = new Properties();
		String url = InProcDatabase.createDB(db, user, pwd);
		props.put("bc.repo.db.driver",
		    "org.hsqldb.jdbcDriver");
		props.put("bc.repo.db.url", url);
		props.put("bc.repo.db.user", user);
		props.put("bc.repo.db.password", pwd);
		props.put("bc.log.dir", tmp);

		try {
			// DbDdlUtil is loaded through DmzUtil's class loader and initDB is called by
			// reflection to create the schema before the import.
			Class z = MiscUtil.loadClass(
			    "com.tibco.ax.fw.impl.db.ddl.DbDdlUtil", new DmzUtil()
			        .getClass().getClassLoader());

			z.getDeclaredMethod("initDB",
			    new Class[] { String.class, String.class, String.class,
			        String.class }).invoke(
			    null,
			    new Object[] { "org.hsqldb.jdbcDriver", url, user,
			        pwd });
		} catch (Exception e) {
			throw new BCImportExportException(e);
		}

		try {
			ConfigIX ci = new ConfigIX(props, IXMode.IMPORTDMZ,
			    null);
			ci.importCSX(dmzData);
		} catch (Exception e) {
			throw new BCImportExportException(e);
		} finally {
			// The database is closed before zipping so its files are complete on disk.
			InProcDatabase.closeDB(db, user, pwd);
		}

		try {
			return db2Zip(db);
		} finally {
			// Deleting the build folder is safe here because db2Zip writes its zip into a separate
			// UUID folder that the returned stream still reads.
			deleteDir(f);
		}
	}

	private static void deleteDir(File d) {
		// Removes the tree bottom-up: subfolders recursively, then files, then the folder itself;
		// delete results are ignored.
		File[] fs = d.listFiles();
		if (fs != null)
			for (int i = 0; i < fs.length; ++i)
				if (fs[i].isDirectory())
					deleteDir(fs[i]);
				else
					fs[i].delete();
		d.delete();
	}

	private static ZipInputStream db2Zip(String dbPath) {
		String db = "dmz";
		dbPath = normalizePath(dbPath);
		// Splits the path at the last slash: "/tmp/abc/dmz" gives folder "/tmp/abc", and every
		// file in that folder is zipped.
		int pos = dbPath.lastIndexOf('/');

		if (pos > 0) {
			db = dbPath.substring(pos + 1);
			dbPath = dbPath.substring(0, pos);
		}

		String tmp = System.getProperties().getProperty("java.io.tmpdir");
		String t = tmp.replace('\\', '/');
		if (!t.endsWith("/"))
			t += "/";
		String g = UUIDHexGenerator.newUUID();
		t += g;
		final File f = new File(t);
		f.mkdir();
		t += "/dmzdb.zip";
		final File zip = new File(t);

		try {
			OutputStream bos = new BufferedOutputStream(new FileOutputStream(
			    zip));
			ZipOutputStream out = new ZipOutputStream(bos);

			try {
				File dir = new File(dbPath);
				File[] fps = dir.listFiles();

				for (int i = 0; i < fps.length; ++i) {
					FileInputStream inp = new FileInputStream(fps[i]);
					BufferedInputStream origin = new BufferedInputStream(inp, 4096);
					try {
						// Entries are named by file name alone, so the archive is flat and install
						// writes each one directly into dmzdb.
						ZipEntry entry = new ZipEntry(fps[i].getName());
						byte[] data = new byte[4096];
						out.putNextEntry(entry);
						int cnt;

						while ((cnt = origin.read(data, 0, 4000)) != -1)
							out.write(data, 0, cnt);
					} finally {
						origin.close();
					}
				}
			} finally {
				out.close();
			}
			// The returned stream reads the temporary zip file. installDmzCStore closes it after
			// the last entry; closing it removes the temporary zip file and its folder.
			return new ZipInputStream(new FileInputStream(zip)) {
				// Deletes the zip after the stream closes, then its folder, which is empty by
				// then.
				public void close() throws IOException {
					super.close();
					zip.delete();
					f.delete();
				}
			};
		} catch (Exception e) {
			throw new BCImportExportException(e);
		}
	}

	private static String normalizePath(String p) {
		// Backslashes become slashes so the slash searches above work on Windows paths.
		return p.replace('\\', '/');
	}

	// ----------------------------------------------------------------------
	// Tests/Main
	// ----------------------------------------------------------------------

	public static void main(String[] args) {
		try {
			// Entry point for manual checks; it runs the install path against fixed local paths.
			test4();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void test1() {
		IRepository rp = null;

		try {
			ConfigurationRepository.init();
			RepoSystemJdbc j = new RepoSystemJdbc("a", "b", "tibco", "tibco");
			prepareDmzCStore(j);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			BCUtils.safeClose(rp);
			ConfigurationRepository.finz();
		}
	}

	private static void test2() {
		installDmzCStore(new File("C:\\Tmp\\4028828a05001702010500170e38016a"));
	}

	private static void test3() {
		db2Zip("C:\\Tmp\\4028828a05001702010500170e38016a\\dmz");
	}

	private static void test4() throws Exception {
		installDmzCStore(new File("c:/tibco/eai/bc"),
		    new ZipInputStream(new FileInputStream(
		            "C:\\Tmp\\4028828a0503b4ae010503b4c388016c\\dmzdb.zip")));
	}

	/**
	 * Static utility; the only instance, created in the private prepareDmzCStore, is used just to
	 * reach the class loader.
	 */
	private DmzUtil() {
		super();
	}
}
