package com.tibco.ax.fw.util.fcp.client;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

/**
 * Client for the FCP file copy protocol.
 *
 * A file that already exists locally with data (and, when an expected
 * size is given, with that size) is not downloaded again; it is reported
 * through isRecovered().
 */
public class FCPClient {
  // Marker that introduces the newer response header (length + hint flags)
  private static final long NEWFCPMARKER = -50733174785L;

  private Socket mConnectionSocket = null;
  private InputStream mSocketInputStream = null;
  private OutputStream mSocketOutputStream = null;

  // information used by connection pool control
  private boolean mInUse = false;  // connection in use or not
  private boolean mRecovered = false; // is the file already downloaded

  /**
   * connect to FCP server
   */
  public void connect(String host, int port) throws UnknownHostException, IOException {
    // open socket connection
    mConnectionSocket = new Socket(host, port);
    mConnectionSocket.setKeepAlive(true);

    // get socket inoutstream/outputstream
    mSocketInputStream = mConnectionSocket.getInputStream();
    mSocketOutputStream = mConnectionSocket.getOutputStream();
  }
  public void connect(byte[] ipAddr, int port) throws UnknownHostException, IOException {
    // open socket connection
    InetAddress bindAddress = InetAddress.getByAddress(ipAddr);
    mConnectionSocket = new Socket(bindAddress, port);
    mConnectionSocket.setKeepAlive(true);

    // get socket inoutstream/outputstream
    mSocketInputStream = mConnectionSocket.getInputStream();
    mSocketOutputStream = mConnectionSocket.getOutputStream();
  }

  /**
   * Write a file to local filesystem
   * @throws IOException
   */
  public void getFile(String remoteFilePath, String localFilePath)
      throws IOException {
    // A timeout of 0 leaves the socket's current read timeout unchanged.
    getFile(remoteFilePath, localFilePath, 0);
  }

  public void getFile(String remoteFilePath, String localFilePath, int timeout)
      throws IOException {
    String command = FCPConsts.GET_COMMAND + " " + remoteFilePath;
    // An expected size of -1 means any non-empty local file is taken as already downloaded.
    readDataToFile(command, localFilePath, timeout, -1);
  }

  /**
   * Retrieve a file and write to local filesystem
   *
   * @param remoteFilePath
   * @param localFilePath
   * @param timeout
   * @param expsize
   * @throws IOException
   */
  public void getFile(String remoteFilePath, String localFilePath, int timeout, long expsize)
  throws IOException {
    String command = FCPConsts.GET_COMMAND + " " + remoteFilePath;
    readDataToFile(command, localFilePath, timeout, expsize);
  }
 
  /**
   * delete a file in server
   *
   * @param remoteFilePath
   * @throws IOException
   */
  public void deleteFile(String remoteFilePath)
  throws IOException {
    String command = FCPConsts.DEL_COMMAND + " " + remoteFilePath;
    executeControlCommand(command);
  }

  /**
   * write a stream to remoted server
   * @param is
   * @param dmzclosure identifies the closure the data belongs to.
   * @throws IOException
   */
  public void putStream(InputStream is, String dmzclosure) throws IOException {
	    String command = FCPConsts.PUTSTEAM_COMMAND + " " + dmzclosure;
	    executeStreamControlCommand(command, is);
  }
 
  /**
   *
   * Logout FCP connection
   */
  public void logout() throws IOException {
    executeControlCommand(FCPConsts.BYE_COMMAND);
  }

  public void disconnect() {
    // close socket connection
    if (mSocketInputStream != null && mSocketOutputStream != null) {
      try {
        mSocketInputStream.close();
        mSocketOutputStream.close();
        mConnectionSocket.close();
      }
      catch (IOException e) {
      }

      mSocketInputStream = null;
      mSocketOutputStream = null;
      mConnectionSocket = null;
    }
  }

  /**
   * Synchronized because the pool flag may be read and set from different threads.
   */
  public synchronized boolean inUse() {
    return mInUse;
  }

  public synchronized void setInUse(boolean inUse) {
    mInUse = inUse;
  }

  /**
   *
   * @param command
   * @param localFilePath
   * @param timeout
   * @param expsize
   * @throws IOException
   */
  private void readDataToFile(String command,
      String localFilePath, int timeout, long expsize) throws IOException {
    FileOutputStream fileStream = null;
    RandomAccessFile outfile = null;

    try {
        // Mode "rw" creates a missing file, which then has length 0 and is downloaded. Any failure
        // to open becomes one IOException with a fixed message.
        outfile = new RandomAccessFile(localFilePath, "rw");
    } catch (Exception e) {
        throw new IOException("File system is unavailable or unstable, message cannot be processed");
    }
    // The transfer runs only when the local file is empty or, with a positive expected size, its
    // length differs. With expsize 1000 and an existing 1000-byte file nothing is fetched and
    // mRecovered is set. With expsize -1 or 0, any non-empty file counts as recovered.
    try {
    if (outfile.length() == 0L || (expsize > 0L && outfile.length() != expsize)) {
        mRecovered = false;
        outfile.setLength(0L);
        // Shares outfile's descriptor, so the received data is written from offset 0 of that file.
        fileStream = new FileOutputStream(outfile.getFD());
        executeFcpGet(command, fileStream, timeout);
    }
    else
        mRecovered = true;
    } finally {
    outfile.close();
    if (fileStream != null)
        fileStream.close();
    }
  }

  public boolean isRecovered() {
      return mRecovered;
  }

  /**
   *
   * @param command
   * @throws IOException
   */
  private void executeControlCommand(String command) throws IOException {
    // Nothing is sent when not connected. The wire form is an ASCII line such as "FCP_GET
    // /dir/file\n".
    if (mSocketInputStream != null && mSocketOutputStream != null) {
        mSocketOutputStream.write(command.getBytes("ASCII"));
        mSocketOutputStream.write("\n".getBytes("ASCII"));
        mSocketOutputStream.flush();
    }
  }

  /**
   * The raw bytes follow the command line on the same socket with no length prefix, until the end
   * of is. The caller's stream is not closed here.
   */
  private void executeStreamControlCommand(String command, InputStream is) throws IOException {
     executeControlCommand(command);
     int r = 0;
     byte[] buff = new byte[FCPConsts.BLOCK_SIZE];
     while ((r=is.read(buff)) != -1) {
        mSocketOutputStream.write(buff, 0, r);
     }
     mSocketOutputStream.flush();
  }


  /**
   *
   * @param command
   * @param out
   * @param timeout
   * @throws IOException
   */
  private void executeFcpGet(String command, OutputStream out, int timeout) throws IOException {
    // first, send FCP_GET command
    executeControlCommand(command);
    // second, read response and data
    processFCPGetResponse(out, timeout);
  }

  /**
   *
   * @param out
   * @param timeout
   * @throws IOException
   */
  private void processFCPGetResponse(OutputStream out, int timeout)
  throws IOException {
    long bytes = 0;
    
    // A timeout of 0 or less keeps the current read timeout. After a transfer it is set back to 0,
    // meaning no timeout.
    if (timeout > 0)
    	mConnectionSocket.setSoTimeout(timeout);
    
    try {
    DataInputStream dataInputStream = new DataInputStream(mSocketInputStream);
    // first, read the data length
    long marker = dataInputStream.readLong();
    if (marker == FCPClient.NEWFCPMARKER) {
        long length = dataInputStream.readLong();
        int hint = dataInputStream.readInt();
        // The hint bits are defined in FCPConsts: 1 means tunneled and 2 means compressed.
        boolean compr = ((hint & FCPConsts.MASK_COMPRESSED) > 0);
        boolean tunneled = ((hint & FCPConsts.MASK_TUNNELED) > 0);
        // Without tunneling the length must be positive. In tunnel mode -1 means unknown length
        // (read to end of stream) and 0 is accepted.
        if (!tunneled && length < 0) {
            throw new IOException("FCP server returned invalid data length: "
                    + length);
        }
        if (tunneled && length < -1) {
            throw new IOException(
                    "FCP server returned invalid data length in tunnel mode: "
                    + length);
        }
        if (!tunneled && length == 0) {
            // server couldn't find the data
            throw new IOException("FCP server couldn't find data");
        } else {
            // second, read the data
            InputStream in = (!compr ? mSocketInputStream : new GZIPInputStream(mSocketInputStream));
            bytes = transferData(in, out, length);
            // A length of -1 has no expected size, so there is no count check.
            if (length != -1 && bytes != length) {
                throw new IOException("FCP server returned " + bytes
                    + " bytes, expecting " + length);
            }
        }
    } else {
        // old kind of read for backward compatibility
        long length = marker;
        if (length < 0) {
            throw new IOException("FCP server returned invalid data length: "
                    + length);
        }
        if (length == 0) {
            // server couldn't find the data
            throw new IOException("FCP server couldn't find data");
        }
        InputStream in = mSocketInputStream;
        bytes = transferData(in, out, length);
        if (bytes != length) {
            throw new IOException("FCP server returned " + bytes
                + " bytes, expecting " + length);
        }
    }
    } finally {
    mConnectionSocket.setSoTimeout(0);
    }
  }

  /**
   * Copies in BLOCK_SIZE chunks until length bytes have been copied or the stream ends. Read or
   * write errors are swallowed and the partial count is returned, which callers report as a length
   * mismatch.
   */
  private long transferData(InputStream in, OutputStream out, long length) {
      long total = 0;
      try {
          byte[] b = new byte[FCPConsts.BLOCK_SIZE];
          int num;
          // a length of -1 means read until end of stream
          do {
              num = in.read(b);
              if (num != -1) {
                  out.write(b, 0, num);
                  total += num;
              }
          } while (((length == -1) || (total < length)) && (num != -1));
      } catch (Exception e) {}
      return total;
  }
}
