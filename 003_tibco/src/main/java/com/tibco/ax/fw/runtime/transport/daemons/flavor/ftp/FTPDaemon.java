/*
 * Runs an FTP server for partners whose users, files and directories are answered by daemon events
 * to the interior rather than by local disk. Apache FtpServer handles the protocol. PartnerManager
 * turns each name and password log-on into a DaemonSession through login, and the file system
 * factory gives that user a View holding the session and its VFSFileSystem. Each FtpFile the
 * server asks for is a VFSFile that looks up its entry once and forwards removes, renames,
 * listings and transfers to that file system. Transfers pass through a temporary local file, and
 * disposing the view logs the session out.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor.ftp;

import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.DaemonSession;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.FileDaemonBase;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.VFSFileSystem;
import com.tibco.ax.fw.webengine.app.ITunnelProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The hosted FTP daemon ("FTPD") for partners on the DMZ. The FTP protocol is served by Apache
 * FtpServer; passwords are checked by the interior, and each session sees the partner's virtual
 * file system, whose entries, listings, removals and renames are answered by the interior. Files
 * are buffered in a temporary file while they pass.
 */
public class FTPDaemon extends FileDaemonBase {

	private FtpServer mServer;
	private ListenerFactory mListener;

	public FTPDaemon(ITunnelProvider tProv) throws DaemonException {
		super(tProv);
	}

	protected String getType() {
		return "FTPD";
	}

	/**
	 * The listener binds to the configured address when there is one; otherwise no server address
	 * is set. start must run before getPort, which reads the started server.
	 */
	public void start() throws DaemonException {
		FtpServerFactory factory = new FtpServerFactory();
		mListener = new ListenerFactory();
		mListener.setPort(cfg.getPort());
		if (cfg.getAddr() != null) {
			mListener.setServerAddress(cfg.getAddr().getHostAddress());
		}
		factory.addListener("default", mListener.createListener());
		factory.setUserManager(new PartnerManager());
		factory.setFileSystem(new FileSystemFactory() {
			public FileSystemView createFileSystemView(User user) throws FtpException {
				try {
					return new View((PartnerUser) user);
				} catch (DaemonException e) {
					throw new FtpException(e.getMessage(), e);
				}
			}
		});
		mServer = factory.createServer();
		try {
			mServer.start();
			trace.info("FTP daemon listening on port " + getPort());
		} catch (FtpException e) {
			throw new DaemonException(e);
		}
	}

	public void stop() throws DaemonException {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/**
	 * The port the daemon listens on (the configured one, or the one chosen for port 0).
	 */
	public int getPort() {
		// Casts to DefaultFtpServer, the type FtpServerFactory.createServer returns, to reach the
		// listener by the name given in start.
		return ((DefaultFtpServer) mServer).getListener("default").getPort();
	}

	/**
	 * Resolves name against the directory cwd into an absolute path without "." or "..".
	 */
	static String resolve(String cwd, String name) {
		// Empty and "." segments are dropped, and ".." removes the last kept segment but never
		// climbs above the root. With cwd /a/b, name ../c/./d gives /a/c/d, and /../x gives /x.
		List<String> parts = new ArrayList<String>();
		String full = name.startsWith("/") ? name : cwd + "/" + name;
		for (String s : full.split("/")) {
			if (s.length() == 0 || s.equals(".")) {
				continue;
			}
			if (s.equals("..")) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else {
				parts.add(s);
			}
		}
		StringBuilder b = new StringBuilder();
		for (String s : parts) {
			b.append('/').append(s);
		}
		// An empty result, such as from "..", is the root.
		return b.length() == 0 ? "/" : b.toString();
	}

	class PartnerUser extends BaseUser {
		DaemonSession mSession;
	}

	class PartnerManager implements UserManager {

		public User authenticate(Authentication auth) throws AuthenticationFailedException {
			// Only name and password log-ons are accepted; any other kind, such as anonymous, is
			// refused before the interior is asked.
			if (!(auth instanceof UsernamePasswordAuthentication)) {
				throw new AuthenticationFailedException("Log on with user name and password");
			}
			UsernamePasswordAuthentication up = (UsernamePasswordAuthentication) auth;
			// The final false marks the session as not secure.
			DaemonSession s = login(up.getUsername(), up.getPassword(), up.getUserMetadata().getInetAddress(), false);
			if (s == null) {
				throw new AuthenticationFailedException("Log on refused");
			}
			// Every partner gets "/" as home, write permission, and 0 for both the concurrent
			// login limits and the transfer rates.
			PartnerUser user = new PartnerUser();
			user.mSession = s;
			user.setName(up.getUsername());
			user.setHomeDirectory("/");
			user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new ConcurrentLoginPermission(0, 0),
					new TransferRatePermission(0, 0)));
			return user;
		}

		/**
		 * No users are stored locally: lookups find nothing, and saves and deletes do nothing, so
		 * authenticate is the only way in.
		 */
		public User getUserByName(String name) {
			return null;
		}

		public String[] getAllUserNames() {
			return new String[0];
		}

		public void delete(String name) {
		}

		public void save(User user) {
		}

		public boolean doesExist(String name) {
			return false;
		}

		public String getAdminName() {
			return null;
		}

		public boolean isAdmin(String name) {
			return false;
		}
	}

	/**
	 * One per logged-on user. mCwd is always a resolved absolute path and starts at the root.
	 */
	class View implements FileSystemView {
		private DaemonSession mSession;
		private VFSFileSystem mFS;
		private String mCwd = "/";

		View(PartnerUser user) throws DaemonException {
			mSession = user.mSession;
			// FileDaemonBase.createFileSystem returns a VFSFileSystem, so the cast holds unless a
			// subclass returns something else.
			mFS = (VFSFileSystem) createFileSystem(mSession);
		}

		public FtpFile getHomeDirectory() {
			return getFile("/");
		}

		public FtpFile getWorkingDirectory() {
			return getFile(mCwd);
		}

		public boolean changeWorkingDirectory(String dir) {
			// Changing into a missing path or a file fails and leaves mCwd unchanged.
			FtpFile f = getFile(dir);
			if (!f.isDirectory()) {
				return false;
			}
			mCwd = f.getAbsolutePath();
			return true;
		}

		public FtpFile getFile(String name) {
			// A path the interior does not know gives a VFSFile with no entry. It reports that it
			// does not exist but can still be written, as an upload target needs.
			String path = resolve(mCwd, name);
			IDirEntry e = null;
			try {
				e = mFS.getEntryAttr(path);
			} catch (DaemonException notThere) {
				// a file about to be written
			}
			return new VFSFile(this, path, e);
		}

		public boolean isRandomAccessible() {
			return false;
		}

		/**
		 * logout sends an event only when the session got an id at log-on.
		 */
		public void dispose() {
			try {
				logout(mSession);
			} catch (DaemonException e) {
				trace.warn("Log out failed: " + e.getMessage());
			}
		}
	}

	/**
	 * Holds the entry looked up when it was created. The flags and attributes below come from that
	 * entry, with defaults when the entry or its attributes are missing.
	 */
	class VFSFile implements FtpFile {
		private View mView;
		private String mPath;
		private IDirEntry mEntry;

		VFSFile(View view, String path, IDirEntry entry) {
			mView = view;
			mPath = path;
			mEntry = entry;
		}

		public String getAbsolutePath() {
			return mPath;
		}

		public String getName() {
			// The text after the last slash, so /a/b.txt gives b.txt.
			return mPath.equals("/") ? "/" : mPath.substring(mPath.lastIndexOf('/') + 1);
		}

		public boolean isHidden() {
			return false;
		}

		public boolean isDirectory() {
			return mEntry != null && mEntry.isDir();
		}

		public boolean isFile() {
			return mEntry != null && !mEntry.isDir();
		}

		public boolean doesExist() {
			return mEntry != null;
		}

		public boolean isReadable() {
			return doesExist();
		}

		public boolean isWritable() {
			return true;
		}

		public boolean isRemovable() {
			return doesExist();
		}

		public String getOwnerName() {
			return mEntry == null || mEntry.getAttr() == null ? "user" : mEntry.getAttr().getOwner();
		}

		public String getGroupName() {
			return mEntry == null || mEntry.getAttr() == null ? "group" : mEntry.getAttr().getGroup();
		}

		public int getLinkCount() {
			return 1;
		}

		public long getLastModified() {
			return mEntry == null || mEntry.getAttr() == null || mEntry.getAttr().getModified() == null ? 0L
					: mEntry.getAttr().getModified().getTime();
		}

		public boolean setLastModified(long time) {
			return false;
		}

		/**
		 * Only IFile entries have a size; directories and missing paths give 0.
		 */
		public long getSize() {
			return mEntry instanceof IFile ? ((IFile) mEntry).getSize() : 0L;
		}

		public Object getPhysicalFile() {
			return mEntry;
		}

		public boolean mkdir() {
			return false;
		}

		/**
		 * Failures are logged and returned as false.
		 */
		public boolean delete() {
			try {
				mView.mFS.removeEntry(mPath);
				return true;
			} catch (DaemonException e) {
				trace.warn("Remove " + mPath + " failed: " + e.getMessage());
				return false;
			}
		}

		public boolean move(FtpFile dest) {
			try {
				mView.mFS.renameEntry(mPath, dest.getAbsolutePath());
				return true;
			} catch (DaemonException e) {
				trace.warn("Rename " + mPath + " failed: " + e.getMessage());
				return false;
			}
		}

		public List<FtpFile> listFiles() {
			List<FtpFile> list = new ArrayList<FtpFile>();
			try {
				// Child paths are resolved against this directory. A null entry array lists as
				// empty, while a failed lookup returns null instead of a list.
				IDirEntry[] entries = mView.mFS.getDirectory(mPath).getFiles();
				for (int i = 0; entries != null && i < entries.length; i++) {
					list.add(new VFSFile(mView, resolve(mPath, entries[i].getName()), entries[i]));
				}
			} catch (DaemonException e) {
				trace.warn("List " + mPath + " failed: " + e.getMessage());
				return null;
			}
			return list;
		}

		public OutputStream createOutputStream(long offset) throws IOException {
			// With an offset above 0, the current file is first downloaded into the temporary file
			// and cut to offset bytes, and the stream then appends after that. With offset 0 the
			// temporary file starts empty. Nothing reaches the interior until close. For example,
			// resuming at 100 in a 250-byte file keeps 100 bytes, and the uploaded length is 100
			// plus what was written.
			final File tmp = File.createTempFile("ftpd", null);
			if (offset > 0) {
				OutputStream out = new FileOutputStream(tmp);
				try {
					mView.mFS.download(mPath, out);
				} catch (DaemonException e) {
					out.close();
					tmp.delete();
					throw new IOException(e.getMessage(), e);
				} finally {
					out.close();
				}
				RandomAccessFile raf = new RandomAccessFile(tmp, "rw");
				try {
					raf.setLength(offset);
				} finally {
					raf.close();
				}
			}
			return new FileOutputStream(tmp, offset > 0) {
				private boolean mClosed;

				public void close() throws IOException {
					super.close();
					// mClosed makes a second close upload nothing. The temporary file is deleted
					// after the upload whether or not the upload worked.
					if (mClosed) {
						return;
					}
					mClosed = true;
					InputStream in = new FileInputStream(tmp);
					try {
						mView.mFS.upload(mPath, in, tmp.length());
					} catch (DaemonException e) {
						throw new IOException(e.getMessage(), e);
					} finally {
						in.close();
						tmp.delete();
					}
				}
			};
		}

		public InputStream createInputStream(long offset) throws IOException {
			// The whole file is downloaded before any byte is returned, and the stream deletes its
			// temporary file on close.
			final File tmp = File.createTempFile("ftpd", null);
			OutputStream out = new FileOutputStream(tmp);
			try {
				mView.mFS.download(mPath, out);
			} catch (DaemonException e) {
				tmp.delete();
				throw new IOException(e.getMessage(), e);
			} finally {
				out.close();
			}
			InputStream in = new FileInputStream(tmp) {
				public void close() throws IOException {
					super.close();
					tmp.delete();
				}
			};
			// Skipping offset bytes starts the read at the resume point.
			in.skip(offset);
			return in;
		}
	}
}
