/*
 * Serves one socket connection by reading newline-terminated ASCII commands in a loop and
 * answering each until the peer sends FCP_BYE, the stream ends or an I/O error occurs. FCP_GET
 * replies with a header (an 8-byte marker, an 8-byte length and a 4-byte mask), then sends either
 * a tunnel's request stream looked up in FCPServer or the bytes of a file under FOLDER. FCP_DEL
 * removes such a tunnel or file. FCP_PUTSTEAM gives the socket input to a tunnel as its response
 * stream and ends the loop. The socket is closed in a finally block when run ends.
 */
package com.tibco.ax.fw.util.fcp.server;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Path;

/**
 * FCPServerThread implements a server thread, which is able to execute commands received via socket connections.
 * It serves and deletes only files inside FOLDER.
 */
@Deprecated
public class FCPServerThread extends Thread {
	private Socket mSocket = null;
	private FCPServer mServer;
	/**
	 * Sent as the first long of every FCP_GET reply, ahead of the length and the mask.
	 */
	private static final long NEWFCPMARKER = -50733174785L; 
	private static final String FCPSERVERTHREADNAME = "FCPServerThread";
	private BCTrace mTrace;
	/** The folder of the files the server serves and deletes: java.io.tmpdir, where the gateway keeps the files it hands on. */
	private static final File FOLDER = new File(System.getProperty("java.io.tmpdir"));
	
	public FCPServerThread(Socket socket, FCPServer svr) {
		super();
		// Daemon, so an open connection does not keep the JVM from exiting.
		setDaemon(true);
		mSocket = socket;
		mServer = svr;
		String threadName = getName();
		// The tracer is named after this thread, e.g. FCPServerThread-Thread-3 for a thread the
		// JVM named Thread-3.
		if (threadName == null) threadName = FCPSERVERTHREADNAME; else threadName = FCPSERVERTHREADNAME + "-" + threadName;
		mTrace = TracerFactory.getTracer(threadName);
	}
	
	@Override
	public void run() {
		boolean done = false;
		String command = null;
		InputStream sis = null;
		try {
			sis = mSocket.getInputStream();
			while (!done) {
				command = null;
				if (mTrace != null) mTrace.debug("Awaiting command from socket input stream.");
				// Blocks until a full line arrives; null means the stream ended, and that ends the
				// loop below.
				command = fetchCmd(sis);
				if (mTrace != null) mTrace.debug("Received command: " + command);
				if (command != null) {
					// Commands are matched by prefix; a line that matches none of them is read and
					// ignored, and the loop waits for the next one.
					if (command.startsWith("FCP_GET")) {
						if (mTrace != null) mTrace.debug("Processing command: " + command);
						String filePath = command.substring("FCP_GET".length()).trim();
						long length = 0;
						if (filePath.startsWith("dmztunnel://")) {
							String sid = filePath.substring("dmztunnel://".length());
							TunnelDescriptor td = mServer.getTunnel(sid);
							// The tunnel's size becomes the announced length; -1 makes the copy
							// below run until the request stream ends, and 0 sends the header
							// only.
							length = td.getSize();
							OutputStream outStream = mSocket.getOutputStream();
							DataOutputStream dataOutputStream = new DataOutputStream(outStream);
							//send the marker
							dataOutputStream.writeLong(NEWFCPMARKER);
							// set masking: 1 = tunnel, 2 = compressed
							int td_mask = 0;
							td_mask |= 1;
							if(td.isCompressed()) {
								td_mask |= 2;
							}
							//send the length and masking
							dataOutputStream.writeLong(length);
							dataOutputStream.writeInt(td_mask);
						    dataOutputStream.flush();
							if (length != 0) {
								byte[] buff = new byte[4096];
								InputStream is = td.getRequestInputStream();
								long pos = 0L;
								// Each read is capped at the bytes still owed: for length 10000
								// the caps are 4096, 4096, 1808 and then 0, which stops the loop.
								// Reads may return less than the cap, so pos counts what was
								// actually sent.
								long bytesToRead = length != -1 ? Math.min(buff.length, length) : buff.length;
								int r;
								try { 
									while(bytesToRead > 0 && (r=is.read(buff, 0, (int)bytesToRead)) != -1) {
										outStream.write(buff, 0, r);
										pos += r;
  										bytesToRead = length != -1 ? Math.min(buff.length, length-pos) : buff.length;			
									} 
									outStream.flush();
								} catch(IOException e) {
									// A failed tunnel copy is only logged, and the connection
									// stays open for the next command.
									if (mTrace != null) mTrace.error(e); else e.printStackTrace();
								}
							}
						} else {
							RandomAccessFile inFile = null;
							try {
								// a file outside FOLDER is answered as a missing one
								if (!inFolder(filePath)) throw new FileNotFoundException(filePath);
								inFile = new RandomAccessFile(filePath, "r");
								length = inFile.length();
							} catch( Throwable t ) {
								// Any failure to open the file, including a path outside FOLDER,
								// reaches the client as length 0 with no body.
								length = 0;
							} finally {
								// An open, non-empty file stays open for the copy below, whose
								// finally block closes it.
								if ( inFile != null && length == 0 ) {
									//nothing to send, close the file
									inFile.close();
								}
							}
							OutputStream outStream = mSocket.getOutputStream(); 
							DataOutputStream dataOutputStream = new DataOutputStream(outStream);
							//send the marker
							dataOutputStream.writeLong(NEWFCPMARKER);
							//send the length
							dataOutputStream.writeLong(length);
							// set masking 
							int mask = 0;
							// Mask 0 marks a plain file: neither a tunnel nor compressed.
							dataOutputStream.writeInt(mask);
						    dataOutputStream.flush();
							if (length != 0) {
								byte[] bb = new byte[1024 * 4];
								try { int amount;
									while ((amount = inFile.read(bb)) != -1) {
										outStream.write (bb, 0, amount);
									}
									outStream.flush();
								} catch(IOException e) {
									if (mTrace != null) mTrace.error(e); else e.printStackTrace();
									// Unlike the tunnel branch, a failed file copy ends the
									// command loop.
									done = true;
								} finally {
									inFile.close();
								}
							}
						}
						if (mTrace != null) mTrace.debug("Completed command: " + command);
					} else if (command.startsWith("FCP_PUTSTEAM")) {
						String id = command.substring("FCP_PUTSTEAM".length()).trim();
						if (id != null) {} else { throw new IOException("Outputstream not found: " + id); }
						TunnelDescriptor td = mServer.getTunnel(id);
						// The socket input stream now belongs to the tunnel, and the loop ends, so
						// this thread reads no further commands from it.
						td.setResponseInputStream(sis);
						done = true;
						if (mTrace != null) mTrace.debug("Outbound streaming completed: " + id);
					} else if (command.startsWith("FCP_DEL")) {
						if (mTrace != null) mTrace.debug("Processing command: " + command);
						String filePath = command.substring("FCP_DEL".length()).trim();
						if (filePath.startsWith("dmztunnel://")) {
							String sid = filePath.substring("dmztunnel://".length());
							mServer.removeTunnel(sid);
							if (mTrace != null && mTrace.isDebug()) 
								mTrace.debug("Completed command: " + command);
						} else {
							File f = new File(filePath);
							// Deletion is refused outside FOLDER, and a failure is only logged
							// with no reply to the client. If resolving the path throws, the
							// IOException ends the connection through the outer catch.
							boolean del = inFolder(filePath) && f.delete();
							if (! del) {
								if (mTrace != null) 
									mTrace.error("Failed to delete file: " + f.getName()); 
								else {
									System.err.println("Failed to delete file: " + f.getName());
								}
							} else {
								if (mTrace != null) 
									mTrace.debug("Completed command: " + command);
							}							
						}						
					} else if (command.startsWith("FCP_BYE")) {
						if (mTrace != null) 
							mTrace.debug("Received FCP_BYE command.");
						done = true;
					}
				} else {
					done = true;
				}
			}
		} catch(IOException e) {
			StringBuffer msg = new StringBuffer("Socket terminated while ");
			if (command != null) msg.append("processing ").append(command); else msg.append("awaiting command");
			msg.append(": ").append(e.getMessage());
			if (mTrace != null) {
				// End of stream while idle is a normal disconnect and is logged at debug level; a
				// failure during a command is logged as an error.
				if (command == null) mTrace.debug(msg.toString()); else mTrace.error(msg.toString());
			} else {
				System.err.println(msg.toString());
			}
		} finally {
			try {
				// Closing the socket also closes the streams taken from it.
				if (mSocket != null) mSocket.close();
				mSocket = null;
			} catch(IOException ignore) {}
		}
	}
	
	/** Whether path names a file inside FOLDER, once links and ".." are resolved. */
	private static boolean inFolder(String path) throws IOException {
		// Example: with FOLDER /tmp, the path /tmp/../etc/x resolves to /etc/x and is rejected.
		// The folder itself is also rejected, so it can be neither read as a file nor deleted.
		Path folder = FOLDER.getCanonicalFile().toPath(), p = new File(path).getCanonicalFile().toPath();
		return p.startsWith(folder) && !p.equals(folder);
	}
	
	private String fetchCmd(InputStream is) throws IOException {
		int r;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads one byte at a time so nothing after the newline is taken from the stream, which
		// matters once the stream is handed to a tunnel. The newline is dropped, a trailing
		// carriage return is kept for the callers' trim to remove, and the bytes of an unfinished
		// last line are discarded.
		while ((r=is.read()) != (int)'\n') {
			// end of stream: no further command
			if (r == -1) return null;
			bos.write(r);
		}
		return new String(bos.toByteArray(), 0, bos.size(), "ASCII");
	}
}
