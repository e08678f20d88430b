package com.tibco.ax.fw.xml5;

import com.tibco.ax.fw.util.BCRuntimeException;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <b>RepositoryEntityResolver</b> technically exists and serves the repository
 * only.  It takes the schem location as the origianl system ID and isolates
 * the filename as the name to be resolved.  It then prepends itself in order
 * to look up the file name in the repository within a particular namespace.
 */
public class RepositoryEntityResolver extends ChainableEntityResolver {

	protected String mPrefix;
	protected EntityResolver mChainedER;

	/**
	 * Constructor for RepositoryEntityResolver.
	 * @param prefix if null default to searching locally first then repository
	 */
	public RepositoryEntityResolver(String prefix) {
		this(prefix, null);
	}

	/**
	 * Constructor for RepositoryEntityResolver.
	 * @param prefix
	 * @param chainedER
	 */
	public RepositoryEntityResolver(String prefix, EntityResolver chainedER) {
		mPrefix = prefix;
		if (mPrefix != null) {
			if (!prefix.startsWith("tibcobc://")) {
				mPrefix = "tibcobc://" + mPrefix;
			}

			if (mPrefix.charAt(mPrefix.length() - 1) != '/') {
				mPrefix = mPrefix + '/';
			}
		}
		mChainedER = chainedER;
		super.mChainedER = chainedER;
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
			String localSystemID = systemID;
			if (mPrefix != null) {
				String filePart =
					systemID.substring(systemID.lastIndexOf('/') + 1);
				localSystemID = mPrefix + filePart;
			}
			if (localSystemID.startsWith("tibcobc://")) {
				throw new BCRuntimeException("NOT IMPLEMENTED");
			} else {
				return resolveUsingBaseER(publicID, systemID);
			}
		}

	}

}
