package com.tibco.ax.fw.xml5;

import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.share.util.ByteBuffer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <b>OtherURLEntityResolver</b> technically exists to handle external URLs
 * to resolve as entities.  It takes an absolute URL to be resolved and 
 * outputs a succesfully resolved buffer.
 */
public class OtherURLEntityResolver extends ChainableEntityResolver {
	/**
	 * Constructor for OtherURLEntityResolver.
	 */
	public OtherURLEntityResolver() {
		this(null);
	}

	/**
	 * Constructor for OtherURLEntityResolver.
	 * @param chainedER
	 */
	public OtherURLEntityResolver(EntityResolver chainedER) {
		mChainedER = chainedER;
	}

	/**
	 * @see org.xml.sax.EntityResolver#resolveEntity(String, String)
	 */
	public InputSource resolveEntity(String publicID, String systemID)
		throws SAXException, IOException {
		// If there's a public ID, let whoever defined what to do deal with this!
		// Otherwise, use the standard loader
		if (publicID != null) {
			return resolveUsingBaseER(publicID, systemID);
		} else {
			byte[] data;
			try {

				URL url = new URL(systemID);
				BufferedInputStream in =
					new BufferedInputStream(url.openStream());
				try {
					data = ByteBuffer.getBytesFromStream(in);
				} finally {
					in.close();
				}
				if (data == null) {
					throw new B2BRuntimeException(
						"Expecting URL content not being null for: " + systemID);
				}
			} catch (MalformedURLException e) {
				throw new B2BRuntimeException("Invalid URL supplied as: " + systemID, e);
			} catch (IOException e) {
				throw new B2BRuntimeException("Error retrieving URL Data for: " + systemID, e);
			}

			InputStream inputStream = new ByteArrayInputStream(data);
			InputSource source =
				XmlParserUtil.createInputSource(inputStream);

			if (source != null) {

				//Must set public and system IDs on input source because
				//it is not set by createInputSource
				source.setPublicId(publicID);
				source.setSystemId(systemID);
			}

			return source;
		}

	}

}
