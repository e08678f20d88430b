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
 * Server thread to handle an individual client FCP connection. It serves and deletes only files
 * inside FOLDER.
 */
@Deprecated
public class FCPServerThread extends Thread
{
    private static final String FCPSERVERTHREADNAME = "FCPServerThread";
    private static final long NEWFCPMARKER = -50733174785L;

    /** Folder of the files served and deleted: java.io.tmpdir, where the gateway keeps the files it hands on */
    private static final File FOLDER = new File(System.getProperty("java.io.tmpdir"));

    /** Socket connected to this server thread */
    private Socket mSocket = null;
    
    /** Diagnostic tracer to write messages to */
    private BCTrace mTrace;

    /** FCP Server associated with this server thread */
    private FCPServer mServer;

    /**
     * Server thread constructor. Assigns the client socket to the object.
     *
     * @param socket    Client socket connected to server port
     * @param svr       FCP server owning the tunnels served by this thread
     */
    public FCPServerThread(Socket socket, FCPServer svr)
    {
        setDaemon(true);
        mSocket = socket;
        mServer = svr;
        
        String threadName = getName(); 
        if(threadName != null) {
        	threadName = FCPSERVERTHREADNAME + "-" + threadName;
        }
        else {
        	threadName = FCPSERVERTHREADNAME;
        }
        	
        mTrace = TracerFactory.getTracer(threadName);
    }

    /**
     * Entry point for the server thread
     */
    public void run()
    {
        boolean done = false;
        String command = null;
        
        try {
            // Get the client socket's input stream so we can read
            // commands from the client
            InputStream sis = mSocket.getInputStream();
            // Done will be set to true when the 'bye' command is called.
            // In addition, if a streaming command is called or if the
            // socket is terminated, done will be set to true.
            while (!done) {
                command = null;
                if (mTrace != null) {
                    mTrace.debug("Awaiting command from socket input stream.");
                }
                // Get the next command received from the client
                command = fetchCmd(sis); 
                if (mTrace != null) {
                    mTrace.debug("Received command: " + command);
                }
                // Process the client request (either stream the data back to
                // them or delete a file locally in our local filesystem.
                if (command != null) {
                    if (command.startsWith("FCP_GET")) {
                        if (mTrace != null) {
                            mTrace.debug("Processing command: " + command);
                        }
                        String filePath = command.substring("FCP_GET".length()).trim();
                        long length = 0;
                        if ( filePath.startsWith("dmztunnel://")) {
                            String sid = filePath.substring("dmztunnel://".length());
                            TunnelDescriptor td = mServer.getTunnel(sid);
                            length = td.getSize();
                            
                            OutputStream outStream = mSocket.getOutputStream();
                            DataOutputStream dataOutputStream = new DataOutputStream(outStream);
                            dataOutputStream.writeLong(NEWFCPMARKER);
                            int mask = 0;
                            mask |= 1;
                            
                            if (td.isCompressed()) {
                                mask |= 2;
                            }
                            
                            dataOutputStream.writeLong(length);
                            dataOutputStream.writeInt(mask);
                            dataOutputStream.flush();
                            
                            if (length != 0) {
                                // if file is not an empty file, send the bytes out as well
                                byte[] buff = new byte[4096];
                                InputStream tunnelInput = td.getRequestInputStream();
                                long pos = 0;
                                long bytesToRead = (length != -1) ? Math.min(buff.length, length) : buff.length;
                                int r;
                                try {
                                    while (bytesToRead > 0 && (r = tunnelInput.read(buff, 0, (int)bytesToRead)) != -1) {
                                        outStream.write(buff, 0, r);
                                        pos += r;
                                        bytesToRead = (length != -1) ? Math.min(buff.length, length - pos) : buff.length;
                                    }
                                    outStream.flush();
                                }
                                catch (IOException e) {
                                    if (mTrace != null) {
                                        mTrace.error(e);
                                    }
                                    else {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        else {
                           RandomAccessFile inFile = null;
                           try {
                              // a file outside FOLDER is answered as a missing one
                              if (!inFolder(filePath)) {
                                 throw new FileNotFoundException(filePath);
                              }
                              inFile = new RandomAccessFile(filePath,"r");
                              length = inFile.length();
                           }
                           catch (Throwable  t) {
                              length = 0;
                           }
                           finally {
                              if (inFile != null && length == 0L) {
                                 inFile.close();
                              }
                           }
                           
                           try {
                           OutputStream outStream = mSocket.getOutputStream();
                           DataOutputStream dataOutputStream = new DataOutputStream(outStream);
                           dataOutputStream.writeLong(NEWFCPMARKER);
                           final int extensions = 0;
                           dataOutputStream.writeLong(length);
                           dataOutputStream.writeInt(extensions);
                           dataOutputStream.flush();

                           if (length != 0) {
                              // if file is not an empty file, send the bytes out as well
                              byte[] buffer = new byte[4096];
                              int amount;
                              try {
                                 while ((amount = inFile.read(buffer)) != -1) {
                                    outStream.write(buffer, 0, amount);
                                 }
                                 outStream.flush();
                                 inFile.close();
                              }
                              catch (IOException e) {
                                 if (mTrace != null) {
                                    mTrace.error(e);
                                 }
                                 else {
                                    e.printStackTrace();
                                 }
                                 done = true;
                              }
                           }
                           } finally {
                              if (inFile != null) {
                                 inFile.close();
                              }
                           }
                        }
                        if (mTrace != null) {
                            mTrace.debug("Completed command: " + command);
                        }
                    } 
                    else if (command.startsWith("FCP_PUTSTEAM")) {
                        String id = command.substring("FCP_PUTSTEAM".length()).trim();
                        if (id == null) {
                            throw new IOException("Outputstream not found: " + id);
                        }
                        TunnelDescriptor td = mServer.getTunnel(id);
                        td.setResponseInputStream(sis);
                        // once the inbound transfer is done, we are done with this socket connection
                        done = true;
                        if (mTrace != null) {
                            mTrace.debug("Outbound streaming completed: " + id);
                        }
                    } 
                    else if (command.startsWith("FCP_DEL")) {
                        if (mTrace != null) {
                            mTrace.debug("Processing command: " + command);
                        }
                        String filePath = command.substring("FCP_DEL".length()).trim();
                        if (filePath.startsWith("dmztunnel://")) {
                            String sid = filePath.substring("dmztunnel://".length());
                            mServer.removeTunnel(sid);
                            if (mTrace != null && mTrace.isDebug()) {
                                mTrace.debug("Completed command: " + command);
                            }
                        }
                        else {
                            File f = new File(filePath);
                            boolean deleted = inFolder(filePath) && f.delete();
                            if (!deleted) {
                                if (mTrace != null) {
                                    mTrace.error("Failed to delete file: " + f.getName());
                                }
                                else {
                                    System.err.println("Failed to delete file: " + f.getName());
                                }
                            }
                            else {
                                if (mTrace != null) {
                                    mTrace.debug("Completed command: " + command);
                                }
                            }
                        }
                    } 
                    else if (command.startsWith("FCP_BYE")) {
                    	if (mTrace != null) {
                    		mTrace.debug("Received FCP_BYE command.");
                    	}
                        done = true;
                    }
                } else {
                    done = true;
                }
            }
        } 
        catch (IOException e) {
            // This is okay since the client will close the connection to
            // disconnect. This ends the while loop above
        	StringBuffer msg = new StringBuffer("Socket terminated while ");
        	if (command != null) {
        		msg.append("processing ").append(command);
        	} else {
        		msg.append("awaiting command");
        	}
        	msg.append(": ").append(e.getMessage());
        	if (mTrace != null) {
        		if (command == null) {
        			mTrace.debug(msg.toString());
        		} else {
        			mTrace.error(msg.toString());
        		}
        	} else {
        		System.err.println(msg.toString());
        	}
        } 
        finally {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
                mSocket = null;
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Whether the path names a file inside FOLDER, once links and ".." are resolved.
     */
    private static boolean inFolder(String path) throws IOException
    {
        Path folder = FOLDER.getCanonicalFile().toPath();
        Path p = new File(path).getCanonicalFile().toPath();
        return p.startsWith(folder) && !p.equals(folder);
    }

    /**
     * Fetch a command from the socket, up to a linefeed ('\n') character.
     * The stream is read one byte at a time with no buffering so that none
     * of the data following the command is consumed.
     *
     * @param in
     * @return the command, or null if the stream ended before a linefeed
     * @throws IOException
     */
    private String fetchCmd(InputStream in) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;
        
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                return null;
            }
            bos.write(b);
        }
        
        return new String(bos.toByteArray(), 0, bos.size(), "ASCII");
    }
}
