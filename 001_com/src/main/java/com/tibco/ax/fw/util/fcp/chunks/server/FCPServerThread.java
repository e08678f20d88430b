package com.tibco.ax.fw.util.fcp.chunks.server;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.fcp.chunks.util.MD5Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Path;

/**
 * The FCPServerThread processes the file requests from the FCP client. Each request
 * is coming from the client via a socket. The protocol between FCP server and client
 * is defined in the FCPCommand class. 
 * 
 * Customization of this class is expected if a user's environment requires different
 * file access authentication protocol between the FCP client and FCP server.
 * 
 * When a request from FCP client is processed successfully and it is to get the
 * target file, then this class will grant the content of the target file back to 
 * the FCP client via the socket connection. The output stream object of the socket 
 * is used for writing the data back to the FCP client.
 * 
 * Only files inside FOLDER are read, measured or deleted.
 */
public class FCPServerThread extends Thread {
	
	/**
	 * Socket for the connection between server and client.
	 */
	private Socket mSocket = null;

	private static final String FCPSERVERTHREADNAME = "FCPServerThread";

	private BCTrace mTrace = null;

	/**
	 * Folder of the files served: java.io.tmpdir, where the gateway keeps the files it hands on.
	 */
	private static final File FOLDER = new File(System.getProperty("java.io.tmpdir"));
	
	/**
	 * Use the provided socket for the connection between an FCP client 
	 * and an FCP server.
	 * 
	 * @param socket socket for the connection between FCP client and FCP server
	 */
	public FCPServerThread(Socket socket) {
		setDaemon(true);  // make this a daemon thread
		mSocket = socket;

		//construct the trace instance name by appending the thread name
		String threadName = Thread.currentThread().getName();
		if (threadName == null) {
			threadName = FCPSERVERTHREADNAME;
		} else {
			threadName = FCPSERVERTHREADNAME + "-" + threadName; 
		}
		mTrace = TracerFactory.getTracer(threadName);
	}

	/**
	 * Process the FCP request coming from FCP client. The basic process here is:
	 * 1. Get the client request by reading the input stream of the socket.
	 * 2. Use FCPCommand class to parse the request. 
	 * 3. Depend on which file access command you get: get, delete, length... 
	 *      Process this request.
	 * 4. Get back to read the input stream for next request.
	 */
	public void run() {
		String dataLine = null;
		boolean done = false;
		InputStream sis = null;
		InputStreamReader isr = null;
		BufferedReader bisr = null;
		String command = null;
		try {
			sis = mSocket.getInputStream();
			isr = new InputStreamReader(sis);
			bisr = new BufferedReader(isr);
				
			//After a command is processed the next command is waited.
			while (!done) {
				
				command = null;
				if (mTrace != null) {
					mTrace.debug("Awaiting command from socket input stream.");
				}
					
				//Wait for the command from FCP client via the socket connection
				dataLine = bisr.readLine();
				
				if (mTrace != null) {
					mTrace.debug("Received command: " + dataLine);
				}
				if (dataLine != null) {
					command = dataLine;
					
					//command is parsed here
					FCPCommand fcpCommand = new FCPCommand();
					fcpCommand.parseCommand(dataLine);
					
					if (fcpCommand.getCommand() == null) {
						done = true;
					} else if (fcpCommand.getCommand().equals("FCP_GET")) {			
						if (mTrace != null) {
							mTrace.debug("Processing command: " + dataLine);
						}
						
						// Check the file is empty or not.
						// If you want to check file size/existence etc.
						// then here is the place to add your customized routine.
						RandomAccessFile inFile = null;
						long length = 0;
						try {
							// a file outside FOLDER is answered as a missing one
							if (!inFolder(fcpCommand.getFilePath())) {
								throw new FileNotFoundException(fcpCommand.getFilePath());
							}
							inFile = new RandomAccessFile(fcpCommand.getFilePath(),"r");
							length = inFile.length();
						} catch (Throwable e) {
							length = 0;
						} finally {
							if (inFile != null && length == 0) {
								inFile.close();
							}
						}
						
						OutputStream outStream = mSocket.getOutputStream();
								
						DataOutputStream dataOutputStream = new DataOutputStream(outStream);
						
						// If endPosition is not specified, get the rest of file from the 
						// start byte position, or maybe the complete file if startPosition is 0.
						if (fcpCommand.getEndPosition() <= 0 || fcpCommand.getEndPosition() >= length){
							fcpCommand.setEndPosition(length);
						}
						
						// If file is empty, don't need to grant back any file content.
						if (length != 0) {
							
							// Get the specified portion of file content out.
							byte[] bb = new byte[4096];  
							long leftAmount = fcpCommand.getEndPosition()-fcpCommand.getStartPosition();
							
							// Tell FCPClient the total size of the file portion can be transported.
							dataOutputStream.writeLong(leftAmount);
							dataOutputStream.flush();

							try{
								// Set file handle to the position at where the transfer starts
								inFile.seek(fcpCommand.getStartPosition());
								
								// Up to 4096 bytes are read and passed at a time.
								int count = 4096; 
								int amount;
								while (true) {
									if (leftAmount>0 && leftAmount<count) {
										count = (int)leftAmount;
									}
									if ( (amount = inFile.read(bb, 0, count)) != -1 ) {
										dataOutputStream.write(bb, 0, amount);
										if ((leftAmount -= amount) ==0)
											break;
									} else {
										break;
									}
								}
								dataOutputStream.flush();
							} catch (Exception e) {
								if (mTrace != null) {
									mTrace.error(e);
								} else {
									e.printStackTrace();
								}
								done = true;
							} finally {
								try {
									inFile.close();
								} catch (IOException e) {
								}
							}
						}

						if (mTrace != null) {
							mTrace.debug("Completed command: " + dataLine);
						}
					
					} else if (fcpCommand.getCommand().equals("FCP_DEL")) {
						if (mTrace != null) {
							mTrace.debug("Processing command: " + dataLine);
						}
						File f = new File(fcpCommand.getFilePath());
						
						// Only a file inside FOLDER is deleted.
						boolean del = inFolder(fcpCommand.getFilePath()) && f.delete();
						if (!del){
							if (mTrace != null) {
								mTrace.error("Failed to delete file: " + f.getName());
							} else {
								System.err.println("Failed to delete file: " + f.getName());
							}
						} else {
							if (mTrace != null) {
								mTrace.debug("Completed command: " + dataLine);
							}
						}
					} else if (fcpCommand.getCommand().equals("FCP_LENGTH")) {
						
						// Get the target file's size.
						
						if (mTrace != null) {
							mTrace.debug("Processing command: " + dataLine);
						}
						File f = new File(fcpCommand.getFilePath());
						long length = inFolder(fcpCommand.getFilePath()) ? f.length() : 0;
					
						OutputStream outStream = mSocket.getOutputStream();
							
						DataOutputStream dataOutputStream = new DataOutputStream(outStream);
						dataOutputStream.writeLong(length);
					} else if (fcpCommand.getCommand().equals("FCP_CHK")) {
						RandomAccessFile inFile = null;
						long length = 0;
						try {
							if (!inFolder(fcpCommand.getFilePath())) {
								throw new FileNotFoundException(fcpCommand.getFilePath());
							}
							inFile = new RandomAccessFile(fcpCommand.getFilePath(),"r");	
							length = inFile.length();
						} catch (Throwable e) {
							length = 0;
						} finally {
							if (inFile != null && length == 0) {
								inFile.close();
							}
						}
						
						OutputStream outStream = mSocket.getOutputStream();
								
						DataOutputStream dataOutputStream = new DataOutputStream(outStream);
						
						// If endPosition is not specified, check the rest of file from the 
						// start byte position, or maybe the complete file if startPosition is 0.
						if ((fcpCommand.getEndPosition() <= 0)||(fcpCommand.getEndPosition() >= length)){
							fcpCommand.setEndPosition(length);
						}
						
						if (length != 0){

							String digest;
							try {
								digest = MD5Util.getMD5(inFile,fcpCommand.getStartPosition(),(fcpCommand.getEndPosition()-fcpCommand.getStartPosition()));
							} finally {
								inFile.close();
							}
							System.out.println("Server digest:"+digest+" "+fcpCommand.getStartPosition());
						
							dataOutputStream.writeLong(digest.getBytes().length);
							dataOutputStream.write(digest.getBytes());
							dataOutputStream.flush();
						}
						
						if (mTrace != null) {
							mTrace.debug("Completed command: " + dataLine);
						}
					} else if (fcpCommand.getCommand().equals("FCP_BYE")) {
						if (mTrace != null) {
							mTrace.debug("Received FCP_BYE command.");
						}
						done = true;
					}
				} else {
					//Treat this case as FCP_BYE
					done = true;
				}
				
			}
		} catch (IOException e) {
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
		} finally {
			try {
				if (mSocket != null) {
					mSocket.close();
				}
				mSocket = null;
				
				if (isr != null) {
					isr.close();
				}
				
				if (bisr != null) {
					bisr.close();
				}
			} catch (IOException e) {
			}
			
		}
		
	}
	
	/**
	 * Whether the path names a file inside FOLDER, once links and ".." are resolved.
	 */
	private static boolean inFolder(String path) throws IOException {
		Path folder = FOLDER.getCanonicalFile().toPath();
		Path p = new File(path).getCanonicalFile().toPath();
		return p.startsWith(folder) && !p.equals(folder);
	}

	/**
	 * Convert a 16 bytes byte array into a MD5 32 bytes string
	 * This can be used if the MD5 digest is done on streaming chunks. 
	 * 
	 * @param data a 16 bytes of byte array
	 * @return a 32 bytes of String
	 */
	public static String bytesToString(byte[] data){
		char[] hexDigits={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		char[] temp=new char[data.length*2];
		for(int i=0;i<data.length;i++){
		  byte b=data[i];
		  temp[i*2]=hexDigits[b>>>4&0x0f];
		  temp[i*2+1]=hexDigits[b&0x0f];
		}
		return new String(temp);
	}

}
