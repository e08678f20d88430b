/*
 * Runs an SFTP server on Apache MINA SSHD in which each logged-in session works in its own
 * temporary staging directory, filled on demand from the partner's VFSFileSystem. The password
 * authenticator logs the user in and stores the daemon session, the staging path and the file
 * system on the SSH session under three attribute keys; the session listener reads them back to
 * log out and delete the directory when the session closes. VFSAccessor sits between the SFTP
 * subsystem and that directory: lookups and listings create placeholder entries from the
 * interior's metadata, read opens download the content, write closes upload it, and removals and
 * renames reach the interior before the local disk. Directory creation is refused.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor.ssh.impl;

import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.IDir;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.DaemonSession;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.FileDaemonBase;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.VFSFileSystem;
import com.tibco.ax.fw.webengine.app.ITunnelProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.DirectoryHandle;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;

/**
 * The hosted SFTP daemon ("SFTPD") for partners on the DMZ. The SSH and SFTP protocol is served
 * by Apache MINA SSHD; passwords are checked by the interior, and each session sees the partner's
 * virtual file system through a private staging directory: entries are fetched from the interior
 * as the client looks them up or lists them, a file is fetched when opened for reading, handed on
 * when closed after writing, and removals and renames are made on the interior first.
 */
public class SshdImpl extends FileDaemonBase {

	/**
	 * Per-session state lives under these keys on the SSH session; a key that was never set reads
	 * back as null, which the close listener checks before using it.
	 */
	private static final AttributeKey<VFSFileSystem> FS = new AttributeKey<VFSFileSystem>();
	private static final AttributeKey<Path> STAGE = new AttributeKey<Path>();
	private static final AttributeKey<DaemonSession> SESSION = new AttributeKey<DaemonSession>();

	/**
	 * Set only by start, so getPort needs start to have run first; stop checks it for null.
	 */
	private SshServer mServer;

	public SshdImpl(ITunnelProvider tProv) throws DaemonException {
		super(tProv);
	}

	protected String getType() {
		return "SFTPD";
	}

	public void start() throws DaemonException {
		mServer = SshServer.setUpDefaultServer();
		// Without a configured address the host is left at the server's default.
		if (cfg.getAddr() != null) {
			mServer.setHost(cfg.getAddr().getHostAddress());
		}
		mServer.setPort(cfg.getPort());
		mServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		mServer.setPasswordAuthenticator(new PasswordAuthenticator() {
			public boolean authenticate(String user, String password, ServerSession session) {
				InetSocketAddress from = (InetSocketAddress) session.getClientAddress();
				// A null daemon session from login means the user is refused.
				DaemonSession s = login(user, password, from.getAddress(), true);
				if (s == null) {
					return false;
				}
				// If creating the staging directory or the file system fails, the login is
				// refused, but any attribute already set stays on the session, so the close
				// listener still logs out the daemon session and removes a created directory.
				try {
					session.setAttribute(SESSION, s);
					// A fresh directory per session keeps one session's staged files apart from
					// another's.
					session.setAttribute(STAGE, Files.createTempDirectory("sftpd"));
					session.setAttribute(FS, (VFSFileSystem) createFileSystem(s));
					return true;
				} catch (Exception e) {
					trace.error(e);
					return false;
				}
			}
		});
		mServer.addSessionListener(new SessionListener() {
			public void sessionClosed(Session session) {
				// Each piece is cleaned up on its own: a failed logout is only traced and does not
				// stop the staging directory from being deleted.
				DaemonSession s = session.getAttribute(SESSION);
				Path stage = session.getAttribute(STAGE);
				try {
					if (s != null) {
						logout(s);
					}
				} catch (DaemonException e) {
					trace.warn("Log out failed: " + e.getMessage());
				}
				if (stage != null) {
					FileUtils.deleteQuietly(stage.toFile());
				}
			}
		});
		// Paths handed to the accessor belong to a file system rooted at the session's staging
		// directory, so their absolute form starts at that root and can be sent to the interior as
		// the virtual path.
		mServer.setFileSystemFactory(new VirtualFileSystemFactory() {
			public Path getUserHomeDir(SessionContext session) {
				return ((Session) session).getAttribute(STAGE);
			}
		});
		// The SFTP subsystem is the only one installed, and all of its file operations go through
		// VFSAccessor.
		mServer.setSubsystemFactories(Collections.singletonList(
				new SftpSubsystemFactory.Builder().withFileSystemAccessor(new VFSAccessor()).build()));
		try {
			mServer.start();
			trace.info("SFTP daemon listening on port " + mServer.getPort());
		} catch (IOException e) {
			throw new DaemonException(e);
		}
	}

	public void stop() throws DaemonException {
		try {
			if (mServer != null) {
				// true asks SSHD to close open sessions at once, which runs the close listener for
				// each of them.
				mServer.stop(true);
			}
		} catch (IOException e) {
			throw new DaemonException(e);
		}
	}

	/**
	 * The port the daemon listens on (the configured one, or the one chosen for port 0).
	 */
	public int getPort() {
		return mServer.getPort();
	}

	/**
	 * Turns a path into the interior's form: "." and ".." are removed and backslashes become
	 * slashes, so "/in/../out\b.txt" becomes "/out/b.txt".
	 */
	private static String vpath(Path p) {
		return p.toAbsolutePath().normalize().toString().replace('\\', '/');
	}

	private static VFSFileSystem fs(SftpSubsystemProxy sftp) {
		return sftp.getServerSession().getAttribute(FS);
	}

	/**
	 * Makes the local stand-in of an entry: a directory, or a file of the entry's size and time.
	 */
	private static void stage(Path p, IDirEntry e) throws IOException {
		if (e.isDir()) {
			Files.createDirectories(p);
			return;
		}
		long size = ((IFile) e).getSize();
		// The placeholder gets the right length without any content: for a size of 1000 the
		// channel moves to 999 and writes one zero byte, leaving a 1000-byte file; a size of 0
		// leaves the truncated file empty. Truncating makes an older, longer copy shrink.
		SeekableByteChannel c = Files.newByteChannel(p, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
				StandardOpenOption.TRUNCATE_EXISTING);
		try {
			if (size > 0) {
				c.position(size - 1);
				c.write(ByteBuffer.allocate(1));
			}
		} finally {
			c.close();
		}
		// The interior's modification time is copied so that listings show it instead of the
		// staging time.
		if (e.getAttr() != null && e.getAttr().getModified() != null) {
			Files.setLastModifiedTime(p, FileTime.fromMillis(e.getAttr().getModified().getTime()));
		}
	}

	/**
	 * The accessor methods may throw only IOException, so interior errors are wrapped with their
	 * message and cause kept.
	 */
	private static IOException io(DaemonException e) {
		return new IOException(e.getMessage(), e);
	}

	class VFSAccessor implements SftpFileSystemAccessor {

		public Path resolveLocalFilePath(SftpSubsystemProxy sftp, Path rootDir, String remotePath) throws IOException {
			// The result of materialize is ignored, so a path the interior does not have still
			// resolves and can be created by the client.
			Path p = SftpFileSystemAccessor.super.resolveLocalFilePath(sftp, rootDir, remotePath);
			materialize(fs(sftp), p.toAbsolutePath().normalize());
			return p;
		}

		/**
		 * Stages the entry at p and its missing parents; false when the interior has no such
		 * entry (the client may be about to create it).
		 */
		private boolean materialize(VFSFileSystem fs, Path p) throws IOException {
			// An entry already on disk is not fetched again; the staging root always exists, which
			// ends the recursion.
			if (Files.exists(p)) {
				return true;
			}
			// Parents are staged first: for "/a/b/c.txt" with only the root present, the recursion
			// reaches "/", then stages "/a", "/a/b" and finally "c.txt", and it stops with false
			// at the first missing parent.
			if (p.getParent() == null || !materialize(fs, p.getParent())) {
				return false;
			}
			try {
				// A null answer and a DaemonException both count as "no such entry".
				IDirEntry e = fs.getEntryAttr(vpath(p));
				if (e == null) {
					return false;
				}
				stage(p, e);
				return true;
			} catch (DaemonException notThere) {
				return false;
			}
		}

		public DirectoryStream<Path> openDirectory(SftpSubsystemProxy sftp, DirectoryHandle dirHandle, Path dir,
				String handle, LinkOption... options) throws IOException {
			try {
				// Every child is staged before the default listing reads the local directory, so
				// the client sees the interior's entries; a staged file is recreated as a
				// placeholder on each listing.
				IDir d = fs(sftp).getDirectory(vpath(dir));
				IDirEntry[] entries = d.getFiles();
				for (int i = 0; entries != null && i < entries.length; i++) {
					stage(dir.resolve(entries[i].getName()), entries[i]);
				}
			} catch (DaemonException e) {
				throw io(e);
			}
			return SftpFileSystemAccessor.super.openDirectory(sftp, dirHandle, dir, handle, options);
		}

		public SeekableByteChannel openFile(SftpSubsystemProxy sftp, FileHandle fileHandle, Path file, String handle,
				Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
			// An open without WRITE or APPEND counts as a read: the whole interior file is
			// downloaded over the placeholder before the local channel opens, so reads see the
			// real bytes.
			if (!options.contains(StandardOpenOption.WRITE) && !options.contains(StandardOpenOption.APPEND)) {
				OutputStream out = Files.newOutputStream(file);
				try {
					fs(sftp).download(vpath(file), out);
				} catch (DaemonException e) {
					throw io(e);
				} finally {
					// Closed here because download leaves the stream open, even when the download
					// fails.
					out.close();
				}
			}
			return SftpFileSystemAccessor.super.openFile(sftp, fileHandle, file, handle, options, attrs);
		}

		public void closeFile(SftpSubsystemProxy sftp, FileHandle fileHandle, Path file, String handle,
				Channel channel, Set<? extends OpenOption> options) throws IOException {
			// The channel is closed first so that all written bytes are on disk before their size
			// is taken and the file is read for upload.
			SftpFileSystemAccessor.super.closeFile(sftp, fileHandle, file, handle, channel, options);
			if (options.contains(StandardOpenOption.WRITE) || options.contains(StandardOpenOption.APPEND)) {
				InputStream in = Files.newInputStream(file);
				try {
					fs(sftp).upload(vpath(file), in, Files.size(file));
				} catch (DaemonException e) {
					throw io(e);
				} finally {
					in.close();
				}
			}
		}

		public void createDirectory(SftpSubsystemProxy sftp, Path path) throws IOException {
			// the virtual file system has no directories of the partner's making
			throw new java.nio.file.AccessDeniedException(vpath(path));
		}

		public void removeFile(SftpSubsystemProxy sftp, Path path, boolean isDirectory) throws IOException {
			try {
				// The interior is asked first; if it refuses, the local copy stays and the client
				// gets the error.
				fs(sftp).removeEntry(vpath(path));
			} catch (DaemonException e) {
				throw io(e);
			}
			SftpFileSystemAccessor.super.removeFile(sftp, path, isDirectory);
		}

		public void renameFile(SftpSubsystemProxy sftp, Path oldPath, Path newPath, Collection<java.nio.file.CopyOption> opts)
				throws IOException {
			try {
				// Only after the interior renames the entry is the staged copy renamed, keeping
				// the staged names in step with the interior.
				fs(sftp).renameEntry(vpath(oldPath), vpath(newPath));
			} catch (DaemonException e) {
				throw io(e);
			}
			SftpFileSystemAccessor.super.renameFile(sftp, oldPath, newPath, opts);
		}
	}
}
