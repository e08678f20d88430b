/*
 * Writes content through GZIP into a temporary file and returns a stream that deletes the file on
 * close. It also offers Java serialization helpers: decompress reads one serialized object from
 * GZIP bytes, such as compressed serialize output.
 */
package com.tibco.ax.ebms3.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses content into a GZIP file and (de)serializes objects.
 */
public class GZIPCompressor {

	public static FileInputStream compress(Object content) throws IOException, ClassNotFoundException { 
		int sChunk = 8192;
		String zipname = File.createTempFile("a", ".gz").getPath();
		FileOutputStream out = new FileOutputStream(zipname);
		GZIPOutputStream zipout = null;
        InputStream is = null; 
        try {
		zipout = new GZIPOutputStream(out); 

        byte[] buffer = new byte[sChunk]; 
        // Accepts a File, a String (encoded with the platform default charset), a byte array or an
        // InputStream. A stream passed in is closed once copied.
        if ( content instanceof File) {
        	is = new FileInputStream((File)content);
        }else if (content instanceof String) {
        	is = new ByteArrayInputStream(content.toString().getBytes());
        }else if (content instanceof byte[]) {
        	is = new ByteArrayInputStream((byte[])content);
        }else if (content instanceof InputStream) {
        	is = (InputStream)content;
        }
        
        int length;
        // Copies the input in chunks of at most 8192 bytes until read returns -1.
        while ((length = is.read(buffer, 0, sChunk)) != -1) { 
            zipout.write(buffer, 0, length); 
        }
        } finally {
        	// Nested finally blocks close the input, then the GZIP stream, which writes the
        	// trailer, then the file. Each close runs even if an earlier one throws.
        	try {
        		if (is != null) is.close();
        	} finally {
        		try {
        			if (zipout != null) zipout.close();
        		} finally {
        			out.close();
        		}
        	}
        }
        
       // the temporary file is removed once the caller closes the stream
       FileInputStream b = new FileInputStream(zipname) {
           // The temporary file is deleted only through this close, so a stream that is never
           // closed leaves the file on disk.
           public void close() throws IOException {
               super.close();
               new File(zipname).delete();
           }
       };
	    return b;
	}
	
	/**
	 * Expects GZIP data that wraps exactly one serialized object; the first object is read and
	 * returned.
	 */
	public static Object decompress(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        GZIPInputStream gis = new GZIPInputStream(bis);
        ObjectInputStream ois = new ObjectInputStream(gis);
        return ois.readObject();
    }

	/**
	 * Uses standard Java serialization, so obj and everything it references must be Serializable.
	 */
	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream o = new ObjectOutputStream(b);
		o.writeObject(obj); 
		return b.toByteArray();
	}

	public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream b = new ByteArrayInputStream(bytes);
		ObjectInputStream o = new ObjectInputStream(b);
		return o.readObject();
	}
	
}
