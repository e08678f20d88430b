/*
 * Builds an HTTP Basic authentication header in three forms: ASCII bytes written to a stream, a
 * map entry, or a full header string. Each method joins user and password with a colon, encodes
 * that text as UTF-8 and then Base64, and prefixes it with "Basic ". A null or empty user produces
 * nothing: the stream and the map are left untouched, and the string form returns null. A null
 * password counts as empty.
 */
package com.tibco.ax.fw.util;

import com.tibco.ax.fw.runtime.outbound.transport.http.HttpUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class MimeHeaderUtil {
	public static final byte[] AUTH_HEADER_BYTES;
	public static final String AUTH_HEADER_NAME = "Authorization";
	
	public static final byte[] AUTH_MODE_BASIC;
	public static final String AUTH_MODE_BASIC_NAME = "Basic";
	
	public static final byte[] NLCR_BYTES;
	static {
		// The byte forms are encoded once here, so the stream writer does not rebuild them on each
		// call.
		AUTH_HEADER_BYTES = HttpUtilities.getAsciiBytes("Authorization: ");
		AUTH_MODE_BASIC = HttpUtilities.getAsciiBytes("Basic ");
		NLCR_BYTES = HttpUtilities.getAsciiBytes("\r\n");
	}

	 public static void writeBasicAuthenticationHeader(OutputStream os, String user, String pwd) throws IOException{
		 if(user!= null && !"".equals(user)){
			 os.write(AUTH_HEADER_BYTES);
			 os.write(AUTH_MODE_BASIC);
			 // For example, user "a" with a null password gives "a:", which encodes to "YTo=".
			 String authStr = user+":"+((pwd==null)?"":pwd);
			 os.write(HttpUtilities.getAsciiBytes(Base64.encode(authStr.getBytes("UTF-8"))));
			 os.write(NLCR_BYTES);
		 }
	 }
	 
	 public static void writeBasicAuthenticationHeaderToMap(Map header, String user, String pwd) throws IOException{
		 if(header != null && user!= null && !"".equals(user)){
			 String authStr = user+":"+((pwd==null)?"":pwd);
			 String val =  AUTH_MODE_BASIC_NAME+" "+ Base64.encode(authStr.getBytes("UTF-8"));
			 header.put(AUTH_HEADER_NAME,val);
		 }
	 }

	 public static String writeBasicAuthenticationHeaderToString(String user, String pwd) throws IOException{
		 if(user!= null && !"".equals(user)){
			 String authStr = user+":"+((pwd==null)?"":pwd);
			 String val =  AUTH_MODE_BASIC_NAME+" "+ Base64.encode(authStr.getBytes("UTF-8"));
			 // It ends with CRLF like the stream form, so it can be joined directly into a header
			 // block.
			 String hdrStr =  AUTH_HEADER_NAME + ": " + val + "\r\n";
			 
			 return hdrStr;
		 } else
			 return null;
	 }

}
