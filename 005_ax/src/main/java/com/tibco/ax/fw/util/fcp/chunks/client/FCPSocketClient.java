/*
 * Speaks a line-based FCP protocol over one keep-alive TCP socket. Each request is a text line
 * holding a command word, a remote path and, optionally, a Range start-end pair. A data reply
 * begins with an 8-byte big-endian length read by DataInputStream, followed by that many bytes,
 * which are copied into a local file or collected into a string. connect must be called first,
 * because every request uses the socket streams it opens. disconnect closes those streams and
 * resets the fields; only the delete and logout commands quietly do nothing when not connected.
 */
package com.tibco.ax.fw.util.fcp.chunks.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * FCP file server client socket implementation.
 */
public class FCPSocketClient implements IDownloader {

	private Socket mConnectionSocket = null;

	private PrintStream mPrintStream = null;

	private InputStream mSocketInputStream = null;

	private boolean mInUse = false;

	/**
	 * Set to true when a whole-file or chunk get finds the local file already complete; this class
	 * never sets it back to false.
	 */
	private boolean mRecovered = false;
	
	private long fileLength = 0L;

	
	public void connect(String host, int port) throws UnknownHostException, IOException {
		
		this.mConnectionSocket = new Socket(host, port);
		this.mConnectionSocket.setKeepAlive(true);		
		this.mPrintStream = new PrintStream(this.mConnectionSocket.getOutputStream());
		this.mSocketInputStream = this.mConnectionSocket.getInputStream();
	}
	
	/**
	 * getByAddress throws UnknownHostException when the array is not 4 or 16 bytes long.
	 */
	public void connect(byte[] ipAddr, int port) throws UnknownHostException, IOException {
		
		InetAddress bindAddress = InetAddress.getByAddress(ipAddr); 
		this.mConnectionSocket = new Socket(bindAddress, port);
		this.mConnectionSocket.setKeepAlive(true);		
		this.mPrintStream = new PrintStream(this.mConnectionSocket.getOutputStream());
		this.mSocketInputStream = this.mConnectionSocket.getInputStream();
	}
	
	public void getFile(String remoteFilePath, String localFilePath) throws IOException {
		
		this.getFile(remoteFilePath, localFilePath, 0);
	}
	
	public void getFile(String remoteFilePath, String localFilePath, int timeout) throws IOException {
		
		String command = FCPConsts.GET_COMMAND + " " + remoteFilePath;
		
		this.readDataToFile(command, localFilePath, timeout, -1);
	}
	
	public void getFile(String remoteFilePath, String localFilePath, int timeout, long expsize) throws IOException {
		
		String command = FCPConsts.GET_COMMAND + " " + remoteFilePath;
		
		this.readDataToFile(command, localFilePath, timeout, expsize);
	}
	
	public void deleteFile(String remoteFilePath) {
		
		String command = FCPConsts.DEL_COMMAND + " " + remoteFilePath;
		
		this.executeControlCommand(command);
    }
	
	public void logout() {

		this.executeControlCommand(FCPConsts.BYE_COMMAND);

	}
	
	public void disconnect() {
		
		 // Guarded on the print stream, so a second call, or a call before connect, does nothing.
		 // A close failure is ignored and the fields are still cleared.
		 if (this.mPrintStream != null) {
	            try {
	            	this.mPrintStream.close();
	            	this.mSocketInputStream.close();
	            	this.mConnectionSocket.close();
	            } catch (IOException e) {
	            }
	            this.mPrintStream = null;
	            this.mSocketInputStream = null;
	            this.mConnectionSocket = null;
	        }
	}
	
	public synchronized boolean inUse() {
		
		return mInUse;
	}
	
	public synchronized void setInUse(boolean inUse) {
		
		mInUse = inUse;
	}
	
	/**
	 * The reply bytes are decoded with the platform default charset.
	 */
	private String readDataToString(String command, int timeout) throws IOException {
		
		ByteArrayOutputStream bs = new ByteArrayOutputStream();	
		
		this.executeFcpGet(command, bs, timeout);

		bs.close();
		
		return new String(bs.toByteArray());
	}
	
	/**
	 * Skips the transfer and marks recovery when the file is non-empty and either no expected size
	 * was given (0 or -1) or its length already equals that size.
	 */
	private void readDataToFile(String command, String localFilePath, int timeout, long expsize) throws IOException {
		
		RandomAccessFile outfile = null;
		
		try{
			outfile = new RandomAccessFile(localFilePath, "rw");

        }catch (Exception ex) 
        {
        	throw new IOException("File system is unavailable or unstable, message cannot be processed");
        }
		
		FileOutputStream fileStream = null;
		
		try {
		if(outfile.length() == 0 || ((expsize > 0) && (outfile.length() != expsize)))
		{
	        // Set up local writer.
			fileStream = new FileOutputStream(outfile.getFD());

			this.executeFcpGet(command, fileStream, timeout);

		}else{
			this.mRecovered = true;
		}
		} finally {
		outfile.close();
		
		if(fileStream != null)
		{
			fileStream.close();
		}
		}

	}
		
	/**
	 * In the chunk variant, the completeness check compares the file length with the chunk's end
	 * offset. For example, a start of 5,000,000 with a size of 5,000,000 counts as done when the
	 * file is exactly 10,000,000 bytes long.
	 */
	private void readDataToFile(String command, String localFilePath, int timeout, long expsize, long startPosition) throws IOException {
		
		RandomAccessFile outfile = null;
		
		try{
			outfile = new RandomAccessFile(localFilePath, "rw");

        }catch (Exception ex) 
        {
        	throw new IOException("File system is unavailable or unstable, message cannot be processed");
        }
		
		OutputStream fileStream = null;
		
		try {
		if(outfile.length() == 0 || ((expsize > 0) && (outfile.length() != expsize + startPosition)))
		{
			// Writing starts at the range's own offset within the file.
			outfile.seek(startPosition);
			
	        // Set up local writer.
			fileStream = new RandomOutputStream(outfile);

			this.executeFcpGet(command, fileStream, timeout);

		}else{
			this.mRecovered = true;
		}
		} finally {
		outfile.close();
		
		if(fileStream != null)
		{
			fileStream.close();
		}
		}

	}


	public boolean isRecovered() {

		return this.mRecovered;
	}
	
	private void executeControlCommand(String command) {
		
		// Without a connection the command is dropped silently, and no reply is read for these
		// commands.
		if(this.mPrintStream != null)
		{
			this.mPrintStream.println(command);
			this.mPrintStream.flush();
		}
    }
    
    private void executeFcpGet(String command, OutputStream out, int timeout) throws IOException {
    	
    	this.mPrintStream.println(command);        	

        this.processFCPGetResponse(out, timeout);
    }    
            
    /**
     * Applies the timeout only while this reply is read, and resets it to 0 (no timeout) in
     * finally, even when the read fails.
     */
    private void processFCPGetResponse(OutputStream out, int timeout) throws IOException {

    	long length = 0;
		long bytes = 0;
		
		if(timeout > 0)
		{
			this.mConnectionSocket.setSoTimeout(timeout);
		}
		
		DataInputStream dataInputStream = new DataInputStream(this.mSocketInputStream);
		
		try {
		// The first 8 bytes carry the reply length; 0 means the server has no such data.
		length = dataInputStream.readLong();
				
        if (length < 0) 
        {
        	throw new IOException("FCP server returned invalid data length: " + length);
        }
        
        if(length == 0)
        {
        	throw new IOException("FCP server couldn't find data");
        }
        
		// DataInputStream adds no buffering, so the body is read from the raw socket stream
		// directly after the length.
		bytes = transferData(this.mSocketInputStream, out, length);
		
		} finally {
		this.mConnectionSocket.setSoTimeout(0);
		}
		
		// Errors inside transferData are printed there and show up here as a count smaller than
		// the announced length.
		if(bytes != length)
        {
        	throw new IOException("FCP server returned " + bytes + " bytes, expecting " + length);
        }        		
    }
    
    /**
     * Copies exactly length bytes in reads of up to 4,096; for 10,000 bytes the reads ask for
     * 4,096, 4,096 and then 1,808. Any exception is printed and the count so far is returned.
     */
    private long transferData(InputStream in, OutputStream out, long length)
    {
        byte[] b = new byte[FCPConsts.BLOCK_SIZE];;
        long total = 0;
        int count = FCPConsts.BLOCK_SIZE;
        long leftAmount = length;
        
        try{
            do
            {
                // Shrinks the last read so that no bytes beyond this reply are taken from the
                // socket.
                if (count > leftAmount)
                	count = (int)leftAmount;
                
                int num = in.read(b, 0, count);
                
                out.write(b,0,num);
                
                leftAmount -= num;
                total += num;
            }while(total < length);
            
        }catch(Exception e)
        {
        	e.printStackTrace();
        	
        }

        return(total);
    }

	@Override
	public void getFileChunk(String remoteFilePath, String localFilePath, int timeout, long startPosition, long endPosition) throws IOException {
		
		// Builds a request line such as "FCP_GET /data/a.bin Range 0-5000000", with the end passed
		// exactly as given.
		String command = FCPConsts.GET_COMMAND + " " + remoteFilePath + " " + FCPConsts.FCP_RANGE +" " + startPosition + "-" + endPosition;
		
		// The expected size is the range width, so the completeness check compares the file length
		// against start plus width, which is the range end.
		this.readDataToFile(command, localFilePath, timeout, endPosition - startPosition, startPosition);		
	}
	
	@Override
	public String getChunkDigest(String remoteFilePath, int timeout, long startPosition, long endPosition) throws IOException {

		String command = FCPConsts.CHK_COMMAND + " " + remoteFilePath + " " + FCPConsts.FCP_RANGE +" " + startPosition + "-" + endPosition;
				
		// Returns the server's reply bytes as text, for the caller to compare.
		return this.readDataToString(command, timeout);
	}

	@Override
	public long getFileLength(String remoteFilePath) throws IOException {
		
		String command = FCPConsts.LEN_COMMAND + " " + remoteFilePath;
		
        // No read timeout is set while this length reply is read.
        this.mPrintStream.println(command);      
        
        DataInputStream dataInputStream = new DataInputStream(this.mSocketInputStream);
		
        this.fileLength = dataInputStream.readLong();
        
        if (this.fileLength < 0) 
        {
        	throw new IOException("FCP server returned invalid data length: " + this.fileLength);
        }
        
        if(this.fileLength == 0)
        {
        	throw new IOException("FCP server couldn't find data");
        }

		return this.fileLength;
	}
	
	@Override
	public boolean isAcceptRange() {
		
		return true;
	}

}
