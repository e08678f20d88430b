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
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Moves the DMZ configuration between a repository and an embedded HSQLDB database. Export builds
 * a temporary database and returns it as a zip. Install unpacks a zip into bcHome/dmzdb and points
 * every JdbcInfo at it.
 */
public class DmzUtil {

	/**
	 * Prepare given Jdbc information for export as DMZ configuration items.
	 * the result is a zip stream.
	 *
	 * @param sys
	 */
	public static ZipInputStream prepareDmzCStore(IJdbcInfo sys) {
		// A null input is rejected here rather than passed to ConfigIX.
		if (sys == null)
			throw new BCImportExportException("failed to locate SYSTEM DBMap");

		try {
			//
			//call IX to export the DMZ configuration as a stream
			//
			InputStream ix = new ConfigIX(sys, null, IXMode.EXPORTDMZ, null).exportCSX();
			return prepareDmzCStore(ix);
		} catch (Exception e) {
			// Any failure, checked or not, reaches the caller as BCImportExportException.
			throw new BCImportExportException(e);
		}
	}

	/**
	 * Replace the current DMZ configuration store with the one specified.
	 *
	 * @param bcHome
	 * @param zipinp
	 */
	public static void installDmzCStore(File bcHome, ZipInputStream zipinp) {
		// The store always lives in bcHome/dmzdb. Files there with the same name as a zip entry
		// are overwritten.
		File dir = new File(bcHome.getAbsolutePath() + "/dmzdb");
		//make sure the folder exists
		try {
			// mkdir returns false when the folder already exists, and that result is ignored. A
			// folder that cannot be created shows up later as a write failure.
			dir.mkdir();
		} catch (Exception e) {
//can ignore
		}
		String dbPath = normalizePath(dir.getAbsolutePath());
	    int pos = dbPath.indexOf('/');
	    if (pos > 0)
	    	dbPath = dbPath.substring(pos);	//skip over the drive part
		String url = "jdbc:hsqldb:file:" + dbPath + "/dmz";

		//unzip into the dmzdb folder
		try {
			String basePath = dir.getCanonicalPath() + File.separator;
			ZipEntry zip;
			while ((zip = zipinp.getNextEntry()) != null) {
				//open the file for write
				String n = zip.getName();
                byte[] data = new byte[4096];
				File f = new File(dir.getAbsolutePath() + "/" + n);
				// Canonical paths resolve ".." and links, so an entry such as "../x" stops the
				// install before it is written. Entries written before it stay on disk.
				if (!f.getCanonicalPath().startsWith(basePath))
					throw new IOException("zip entry is outside of the dmzdb folder: " + n);
				FileOutputStream fos = new FileOutputStream(f);

				try {
					int cnt;
					while ((cnt = zipinp.read(data, 0, 4000)) > 0)
						fos.write(data, 0, cnt);
				} finally {
					fos.close();
				}
				zipinp.closeEntry();
			}
			// The caller's stream is consumed and closed here.
			zipinp.close();
		} catch (IOException e) {
			throw new BCImportExportException(e);
		} finally {
			try {
				zipinp.close();
			} catch (IOException e) {}
		}

		//replace the {driver, url, uid, pwd} data in
		//ServerInfo
		installDmzCStore(dir);
	}


	/**
	 * Rewrites every JdbcInfo in ServerInfo to use the database at dbPath/dmz, with user and
	 * password "bc". The repository is opened from the props built here.
	 */
	private static void installDmzCStore(File	dbPath) {

		String tmp = System.getProperties().getProperty("java.io.tmpdir");
		Properties props = new Properties();

		String path = dbPath.getAbsolutePath();
		//the url to the DMZ database
		path = path.replace('\\', '/');
		// For example, "C:/bc/dmzdb" gives pos 2 and "/bc/dmzdb", so the url is
		// "jdbc:hsqldb:file:/bc/dmzdb/dmz". A path already starting with "/" has pos 0 and stays
		// unchanged.
		int pos = path.indexOf("/");
		if (pos >= 0) {
			path = path.substring(pos);
		}
		path = path + "/dmz";
		String url = "jdbc:hsqldb:file:" + path;
		String id = "bc";

		props.put("bc.repo.db.driver", "org.hsqldb.jdbcDriver");
		props.put("bc.repo.db.url", url);
		props.put("bc.repo.db.user", id);
		props.put("bc.repo.db.password", id);
		props.put("bc.log.dir", tmp);

		
		IRepository rp = null;
		try {
			ConfigurationRepository.init(props);
			rp = ConfigurationRepository.dft().openForEdit(null);
			ISystemStore ss = rp.getSystemStore();
			// ServerInfo must be locked for edit before its JdbcInfos change; rp.apply writes the
			// changes.
			IServerInfo si = (IServerInfo)ss.lockForEdit(ss.getServerInfo());

			//replace jdbc driver info in all JdbcInfos
			Iterator it = si.getJdbcInfos().values().iterator();
			IJdbcInfo ji;
			while (it.hasNext()) {
				ji = (IJdbcInfo)it.next();
				ji.setJdbcDriver("org.hsqldb.jdbcDriver");
				ji.setJdbcUrl(url);
				ji.setUsername(id);
				ji.setPassword(id);
			}

			rp.apply();

		} catch (Exception e) {
			throw new BCImportExportException(e);

		} finally {
			try
			{
				// The database is closed and the repository finalized whether or not the update
				// succeeded. A close failure is ignored so that finz still runs.
				InProcDatabase.closeDB(path, id, id);
			} catch (Exception e) {}
			ConfigurationRepository.finz();
		}
	}

	/**
	 * Creates a database in a new uuid-named folder under java.io.tmpdir, creates the schema,
	 * imports dmzData, then zips the folder. The temporary folder is removed once it is zipped.
	 */
	private static ZipInputStream prepareDmzCStore(InputStream dmzData) throws Exception {
		String tmp = System.getProperties().getProperty("java.io.tmpdir");
		//make a temporary folder based on the tmp
		String t = tmp.replace('\\', '/');
		if (!t.endsWith("/"))
			t += "/";
		String g = UUIDHexGenerator.newUUID();
		t += g;
		File  f = new File(t);
		f.mkdir();
		//get a path to it
		String db = t + "/" + "dmz";
		//the path to the temporary database
		int pos = db.indexOf("/");
		if (pos >= 0) {
			db = db.substring(pos);
		}
		String user = "bc";
		String pwd = "bc";
		Properties props = new Properties();
		String url = InProcDatabase.createDB(db, user, pwd);

		props.put("bc.repo.db.driver", "org.hsqldb.jdbcDriver");
		props.put("bc.repo.db.url", url);
		props.put("bc.repo.db.user", user);
		props.put("bc.repo.db.password", pwd);
		props.put("bc.log.dir", tmp);

		//setup the dmz-db schema
		try {
			// DbDdlUtil is looked up by name through this class's loader. initDB must be static
			// and take four Strings: driver, url, user and password.
			Class z = MiscUtil.loadClass("com.tibco.ax.fw.impl.db.ddl.DbDdlUtil", (new DmzUtil()).getClass().getClassLoader());
			Method m = z.getDeclaredMethod("initDB", new Class[]{String.class, String.class, String.class, String.class});
			//static m, no obj needed here
			m.invoke(null, new Object[]{"org.hsqldb.jdbcDriver", url, user, pwd});
		} catch (Exception e) {
			throw new BCImportExportException(e);
		}

		try {
			new ConfigIX(props, IXMode.IMPORTDMZ, null).importCSX(dmzData);

		} catch (Exception e) {
			throw new BCImportExportException(e);
		} finally {
			// The database is closed before db2Zip reads its files, on success and on failure.
			InProcDatabase.closeDB(db, user, pwd);
		}

		//package the db files into a zip file stream
		try {
			return db2Zip(db);
		} finally {
			deleteDir(f);
		}
	}

	private static void deleteDir(File d) {
		File[] fs = d.listFiles();
		if (fs != null)
			for (int i = 0; i < fs.length; i++)
				if (fs[i].isDirectory())
					deleteDir(fs[i]);
				else
					fs[i].delete();
		d.delete();
	}

	/**
	 * Zips every file directly inside the parent of dbPath; for example, "/tmp/x/dmz" zips the
	 * files in "/tmp/x". Entries carry bare file names, which installDmzCStore writes into its own
	 * folder. The returned stream reads a zip in another new temp folder, and the caller must
	 * close it; closing it removes the zip and its folder.
	 */
	private static ZipInputStream db2Zip(String dbPath) {
		String db = "dmz";
		dbPath = normalizePath(dbPath);
	    int pos = dbPath.lastIndexOf('/');
	    if (pos > 0) {
	    	db = dbPath.substring(pos + 1);
	    	dbPath = dbPath.substring(0, pos);
	    }
		String tmp = System.getProperties().getProperty("java.io.tmpdir");

	    //create a temporary file in tmp
		//make a temporary folder based on the tmp
		String t = tmp.replace('\\', '/');
		if (!t.endsWith("/"))
			t += "/";
		String g = UUIDHexGenerator.newUUID();
		t += g;
		final File  f = new File(t);
		f.mkdir();
		//get a path to it
		t += "/dmzdb.zip";
		final File zip = new File(t);

		try {
			OutputStream bos = new BufferedOutputStream(new FileOutputStream(zip));
			ZipOutputStream out = new ZipOutputStream(bos);

			try {
				File dir = new File(dbPath);
				File fps[] = dir.listFiles();
				InputStream inp;
				for (int i=0; i<fps.length; i++) {
					inp = new FileInputStream(fps[i]);
					BufferedInputStream origin = new BufferedInputStream(inp, 4096);
					try {
						// Begin writing a new ZIP file entry
						ZipEntry entry = new ZipEntry(fps[i].getName());
						out.putNextEntry(entry);

						byte[] data = new byte[4096];
						int cnt;
						while ((cnt = origin.read(data, 0, 4000)) != -1) {
							out.write(data, 0, cnt);
						}
					} finally {
						origin.close();
					}
				}
			} finally {
				out.close();
			}
			//return the zip for use!
			return new ZipInputStream(new FileInputStream(zip)) {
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
		return p.replace('\\', '/');
	}


	/**
	 * Runs test4 only.
	 */
	public static void main(String[] args) {
		try {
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
			DmzUtil.prepareDmzCStore(j);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			BCUtils.safeClose(rp);
			ConfigurationRepository.finz();
		}
	}

	private static void test2() {
		File f = new File("C:\\Tmp\\4028828a05001702010500170e38016a");
		DmzUtil.installDmzCStore(f);
	}

	private static void test3() {
		db2Zip("C:\\Tmp\\4028828a05001702010500170e38016a\\dmz");
	}

	private static void test4() throws Exception {
		File f = new File("c:/tibco/eai/bc");
		DmzUtil.installDmzCStore(f, new ZipInputStream(new FileInputStream("C:\\Tmp\\4028828a0503b4ae010503b4c388016c\\dmzdb.zip")));
	}

	//no instances
	private DmzUtil() {}
}
