// Stand-in for the maker's I/O library XML reader (com.tibco.io.xml.XMLStreamReader): a Reader that decodes an XML byte stream in the encoding its BOM or declaration names.
package com.tibco.io.xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLStreamReader extends Reader {

	private static final Pattern ENC = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

	private final String mEncoding;
	private final Reader mReader;

	public XMLStreamReader(InputStream in) {
		BufferedInputStream bin = new BufferedInputStream(in);
		String enc = "UTF-8";
		try {
			bin.mark(1024);
			byte[] head = new byte[1024];
			int n = 0, r;
			while (n < head.length && (r = bin.read(head, n, head.length - n)) > 0)
				n += r;
			bin.reset();
			int skip = 0;
			if (n >= 3 && (head[0] & 0xff) == 0xEF && (head[1] & 0xff) == 0xBB && (head[2] & 0xff) == 0xBF) {
				skip = 3;
			}
			else if (n >= 2 && (head[0] & 0xff) == 0xFE && (head[1] & 0xff) == 0xFF) {
				enc = "UTF-16BE";
				skip = 2;
			}
			else if (n >= 2 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xFE) {
				enc = "UTF-16LE";
				skip = 2;
			}
			else if (n >= 2 && head[0] == 0 && head[1] == '<') {
				enc = "UTF-16BE";
			}
			else if (n >= 2 && head[0] == '<' && head[1] == 0) {
				enc = "UTF-16LE";
			}
			else {
				Matcher m = ENC.matcher(new String(head, 0, n, "ISO-8859-1"));
				if (m.find())
					enc = getJavaEncodingName(m.group(1));
			}
			if (skip > 0)
				bin.skip(skip);
		}
		catch (IOException e) {
			// the reads below report it
		}
		mEncoding = enc;
		mReader = new InputStreamReader(bin, Charset.forName(enc));
	}

	/** The Java name of the encoding the stream is read in. */
	public String getEncoding() {
		return mEncoding;
	}

	public static String getJavaEncodingName(String xmlName) {
		try {
			return Charset.forName(xmlName).name();
		}
		catch (Exception e) {
			return xmlName;
		}
	}

	public static String getXMLEncodingName(String javaName) {
		try {
			return Charset.forName(javaName).name();
		}
		catch (Exception e) {
			return javaName;
		}
	}

	public int read(char[] buf, int off, int len) throws IOException {
		return mReader.read(buf, off, len);
	}

	public void close() throws IOException {
		mReader.close();
	}
}
