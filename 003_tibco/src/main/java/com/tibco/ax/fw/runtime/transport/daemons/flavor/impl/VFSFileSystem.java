package com.tibco.ax.fw.runtime.transport.daemons.flavor.impl;

import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.IDir;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.ResourceFactory;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.Action;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.DaemonConfig;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.FileMode;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.ISession;
import com.tibco.ax.fw.runtime.transport.daemons.impl.AttrImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.FileImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The virtual file system of one partner session on a hosted file daemon: every look-up, listing,
 * removal and rename is an event answered by the interior, and file contents go through the
 * transfer streams of BcFileSystemExt (the DDTP tunnel, or the event itself for small uploads).
 */
public class VFSFileSystem extends BcFileSystemExt {

	public VFSFileSystem(BcDaemon daemon, ISession session, DaemonConfig config) throws DaemonException {
		super(daemon, session, config);
	}

	protected Object send(Action action, Object params, FileMode[] mode) throws DaemonException {
		return getDaemon().handleEvent(new DaemonEvent(action, params, mode, (DaemonSession) getSession()));
	}

	public boolean entryExists(String path) {
		try {
			return getEntryAttr(path) != null;
		} catch (DaemonException e) {
			return false;
		}
	}

	public boolean isDir(IDirEntry e) {
		return e != null && e.isDir();
	}

	public IDirEntry getEntryAttr(String path) throws DaemonException {
		return (IDirEntry) send(OP_GETATT, path, null);
	}

	public IDir getDirectory(String path) throws DaemonException {
		Object o = send(OP_GET_DIR, path, null);
		if (!(o instanceof IDir)) {
			throw new DaemonException("Not a directory: " + path);
		}
		return (IDir) o;
	}

	public IFile getFile(String path) throws DaemonException {
		IDirEntry e = getEntryAttr(path);
		if (!(e instanceof IFile)) {
			throw new DaemonException("Not a file: " + path);
		}
		return (IFile) e;
	}

	public void removeEntry(String path) throws DaemonException {
		send(OP_REMOVE, path, null);
	}

	public void renameEntry(String oldPath, String newPath) throws DaemonException {
		send(OP_RENAME, new String[] { oldPath, newPath }, null);
	}

	protected BcEvent createEvent4Transfer(boolean upload, IFile file, Object params) throws DaemonException {
		return new DaemonEvent(upload ? OP_PUT_FILE : OP_GET_FILE, file,
				upload ? new FileMode[] { M_WRITE, M_CREATE } : new FileMode[] { M_READ },
				(DaemonSession) getSession());
	}

	/**
	 * Copies the interior's copy of the file at path to out, which is left open.
	 */
	public void download(String path, OutputStream out) throws IOException, DaemonException {
		GSInputStream in = (GSInputStream) createInputStream(getFile(path), 0);
		try {
			copy(in, out);
		} finally {
			in.dispose();
			removeTunnel(in.getTunnelID());
		}
	}

	/**
	 * Hands size bytes read from in on to the interior as the file at path; in is left open.
	 */
	public void upload(String path, InputStream in, long size) throws IOException, DaemonException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		FileImpl file = new FileImpl(name, size, null, (AttrImpl) ResourceFactory.getDefaultAttr());
		file.setAbsolutePath(path);
		OutputStream out = createOutputStream(file, 0);
		try {
			copy(in, out);
		} finally {
			if (out instanceof GSPipedOutputStream) {
				((GSPipedOutputStream) out).dispose();
			} else {
				out.close();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[BUFFER_LENGTH];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
