package com.tibco.ax.fw.util.fcp.chunks.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Description: Provides utility methods for computing MD5 and SHA digests of files
 *              and streams as lowercase hex strings, using the MessageDigest support.
 */
public class MD5Util {
	
    /**
	 * Calculate the file's MD5 digest
	 *
	 * @param file
	 * @return the hex digest, or null if the file cannot be read
	 */
	public static String getMD5(File file) {
        FileInputStream fis = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = fis.read(buffer)) != -1) {
            	md.update(buffer, 0, length);
            }
            return bytesToString(md.digest());
        } catch (IOException ex) {
            return null;
        } catch (NoSuchAlgorithmException ex) {
            return null;
        } finally {
        	try {
        		if (fis != null) {
        			fis.close();
        		}
        	} catch (IOException ex) {
        	}
        }
	}
	
	/**
	 * Calculate the MD5 digest of a block of the stream<br>
	 * The block starts startPos bytes into the stream and is at most blockSize bytes long.<br>
	 *
	 * @param is
	 * @param startPos
	 * @param blockSize
	 * @return the hex digest, or null if the stream cannot be read
	 */
	public static String getMD5(InputStream is, long startPos, long blockSize) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			final int buffSize = 1024;
            byte[] buffer = new byte[buffSize];
            long count = 0;
            int read;
            long skipped = 0;
            while (skipped < startPos) {
            	long n = is.skip(startPos - skipped);
            	if (n <= 0) {
            		if (is.read() == -1) {
            			break;
            		}
            		n = 1;
            	}
            	skipped += n;
            }
            int size = buffSize < blockSize ? buffSize : (int)blockSize;
            while ((read = is.read(buffer, 0, size)) > 0) {
            	count += read;
            	md.update(buffer, 0, read);
            	if (count == blockSize) {
            		break;
            	}
            	size = buffSize < (blockSize - count) ? buffSize : (int)(blockSize - count);
            }
            return bytesToString(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
	}
	
	/**
	 * Calculate the MD5 digest of a block of the file<br>
	 * The block starts at startPos and is at most blockSize bytes long.<br>
	 *
	 * @param is
	 * @param startPos
	 * @param blockSize
	 * @return the hex digest, or null if the file cannot be read
	 */
	public static String getMD5(RandomAccessFile is, long startPos, long blockSize) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			final int buffSize = 1024;
            byte[] buffer = new byte[buffSize];
            long count = 0;
            int read;
            is.seek(startPos);
            int size = buffSize < blockSize ? buffSize : (int)blockSize;
            while ((read = is.read(buffer, 0, size)) > 0) {
            	count += read;
            	md.update(buffer, 0, read);
            	if (count == blockSize) {
            		break;
            	}
            	size = buffSize < (blockSize - count) ? buffSize : (int)(blockSize - count);
            }
            return bytesToString(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
	}
	
	 /**
	 * Calculate the MD5 digest of a block of the file<br>
	 * The block starts at startPos and is at most blockSize bytes long.<br>
	 *
	 * @param file
	 * @param startPos
	 * @param blockSize
	 * @return the hex digest, or null if the file cannot be read
	 */
	public static String getMD5(File file, long startPos, long blockSize) {
        FileInputStream fis = null;
		try {
            fis = new FileInputStream(file);
			MessageDigest md = MessageDigest.getInstance("MD5");
			final int buffSize = 1024;
            byte[] buffer = new byte[buffSize];
            fis.skip(startPos);
            long count = 0;
            int read;
            int size = buffSize < blockSize ? buffSize : (int)blockSize;
            while ((read = fis.read(buffer, 0, size)) > 0) {
            	count += read;
            	md.update(buffer, 0, read);
            	if (count == blockSize) {
            		break;
            	}
            	size = buffSize < (blockSize - count) ? buffSize : (int)(blockSize - count);
            }
            return bytesToString(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        } finally {
        	try {
        		if (fis != null) {
        			fis.close();
        		}
        	} catch (IOException ex) {
        	}
        }
	}
	
	/**
	 * Calculate the file's SHA digest
	 *
	 * @param file
	 * @return the hex digest, or null if the file cannot be read
	 */
	public static String getSHA(File file) {
        FileInputStream fis = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int length = -1;
            while ((length = fis.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }
            return bytesToString(md.digest());
        } catch (IOException ex) {
            return null;
        } catch (NoSuchAlgorithmException ex) {
            return null;
        } finally {
        	try {
        		if (fis != null) {
        			fis.close();
        		}
        	} catch (IOException ex) {
        	}
        }
	}
	
	  /**
     * Transform the digest bytes into a lowercase hex String, two characters per byte
     *
     * @param data
     * @return the hex string
     */
	public static String bytesToString(byte[] data) {
		final char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'a', 'b', 'c', 'd', 'e', 'f' };
		char[] temp = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			temp[i * 2] = hexDigits[(b >>> 4) & 0x0f];
			temp[i * 2 + 1] = hexDigits[b & 0x0f];
		}
		return new String(temp);
	}
   
    public static void main(String[] args) throws FileNotFoundException{
    	File f = new File("C:/ftd/chunk/xfire-distribution-1.2.62.zip.5242880.10485760.tmp");
    	System.out.println(MD5Util.getMD5(f));

    }
}
