/*
 * Holds a raw packaged header block and an opaque body, and turns the header bytes into a
 * name-to-Header map and a name-to-value map the first time either is requested. The first line
 * must be a request-style line, and its second whitespace-separated token becomes the URI returned
 * by getUri. getUri therefore stays null until one of the map getters has run, and later calls
 * reuse the cached maps once a parse has finished.
 */
package com.tibco.ax.fw.runtime.outbound.transport.http;

import com.tibco.ax.fw.util.B2BException;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class HeaderBody
{
	private byte[] 					mHeader;
	private Object 					mBody;
  private String          mUri;
	/**
	 * Keys are lowercased header names, except that Content-Length keeps that spelling. The Header
	 * objects keep the name's original case, and headerStringMap uses that original case as its
	 * key.
	 */
	private	Map<String, Header> headerMap        = new HashMap();
	private	Map<String, String> headerStringMap  = new HashMap();
	/**
	 * Set only when a parse reaches the end of input, and never reset, so every later call returns
	 * the cached map.
	 */
	private boolean                 processed;

	public HeaderBody(byte[] header, Object body) throws Exception
	{
		mHeader = header;
		mBody = body;
		processed = false;
	}
	
	public byte[] getHeader()
	{
		return mHeader;
	}

	public Map<String,String> getHeaderAsStringMap() throws B2BException {
		getHeaderAsMap();
		return Collections.unmodifiableMap(headerStringMap);
	}
	
	public Map<String,Header> getHeaderAsMap() throws B2BException {
		
		try {
		  if (processed) return Collections.unmodifiableMap(headerMap);

			Map<String, Header> map = new HashMap<String,Header>();

			BufferedReader br  = new BufferedReader(new StringReader(new String(this.mHeader, "ASCII")));
			String         url = null;

      String         name = null;

      StringBuffer sb = new StringBuffer();
      while (true) {
      	String line = br.readLine();
      	if (url == null) {
      		// first line is uri for the transport to use
        	if (line == null) {
            // Empty header input yields empty maps and leaves processed false.
            headerMap.clear ();
            headerStringMap.clear();
            return Collections.unmodifiableMap(headerMap);
          }
          url = line;
          // For example, "POST /in HTTP/1.1" gives the URI "/in". A line with only one token
          // throws B2BException.
          String[] parts = url.split("\\s+", 3);
          if (parts == null || parts.length < 2) {
            throw new B2BException ("Packaged header URI not valid: "+url);
          }
          mUri = parts[1];
          continue;
        }
        
        // Lines that start with a space or tab, or have no colon, are appended raw to the current
        // value, so " b" after "X: a" gives "a b". Such lines are dropped when they come before
        // the first header.
        if (isHeaderLine(line) == false && name != null) {
        	sb.append(line);
        	continue;
        }  

        if (isHeaderLine(line)) {

          String     get[] = (null != line ? line.split("\\:", 2) : null);
          String headerName = (null != get ? get[0].trim() : null);

          if (name != null) {
            String key = name.toLowerCase();
            Header val;
            // Repeated names are joined with a comma: "A: x" followed by "a: y" gives key "a" with
            // value "x,y", and the Header takes the later spelling of the name.
            if ((val = map.get(key)) != null) {
                String[] data = {key, val.getValue() + "," + sb.toString()};
                if (! filter (data)) map.put(data[0], getHeader(name,data[1])); 
            } else {
              String[] data = {key, sb.toString()};
              if (! filter (data)) map.put(data[0], getHeader(name,data[1]));             	
            }
			      sb = new StringBuffer();
          }

          // readLine returns null at the end of input, and isHeaderLine counts null as a header
          // line, so the last pending header is stored before the loop exits.
          if (line == null) {
          	// An empty result keeps the existing maps rather than replacing them.
          	if (map.size() > 0) { 
          		this.headerMap = map;
          		this.headerStringMap.clear();
          		for (Header h : headerMap.values()) this.headerStringMap.put(h.getName(), h.getValue());
          	}
          	processed = true;
          	break;
          }
          name = headerName;
          sb.append(get[1].trim());
        }
      	
      }
    } catch (B2BException b2be) {
    	throw b2be;
		} catch (Exception e) {
			e.getMessage();
		}
		return Collections.unmodifiableMap(headerMap);
	}
	
	private boolean isHeaderLine (String line) {
		    return (line == null || (! line.startsWith (" ") 
                && !line.startsWith ("\t")
                && (line.indexOf (":") >= 0)) );
	}
	
	private Header getHeader(String name, String val)
	{
		return new BasicHeader(name,val);
	}
	
	public Object getBody()
	{
		return mBody;
	}
	
  /**
   * Returns true for headers that are not taken over from the packaged header;
   * otherwise normalizes the Content-Length name and trims the value.
   */

  private boolean filter(String[] data) {
    
			if (data[0] == null || data[1] == null) return true;
			if ("Content-Length".toLowerCase().equals(data[0])) {
				data[0] = "Content-Length";	
			}
			if ("Authorization".toLowerCase().equals(data[0])) return true;
			if ("Connection".toLowerCase().equals(data[0])) return true;
			if ("Host".toLowerCase().equals(data[0])) return true;
			if ("User-Agent".toLowerCase().equals(data[0])) return true;
			data[1] = data[1].trim();
			return false;
  }

  public String getUri() {
    return mUri;
  }
	
}
