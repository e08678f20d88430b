package com.tibco.ax.fw.xml5;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Entity resolver that always delegates to the chained resolver using a fixed system ID instead of the requested one.
 */ 

public class BypassEntityResolver extends ChainableEntityResolver
{
	private String mRealSystemID;
	
	/**
	 * Constructor to specify the system ID used for every resolution.
	 * 
	 * @param realSystemID the real system ID
	 * @param chainedER	the chained Entity resolver (mandatory)
	 */
	public BypassEntityResolver(String realSystemID, EntityResolver chainedER)
	{
		if (chainedER == null)
			throw new RuntimeException("Must have a chained entity resolver provided");

		mChainedER = chainedER;
		mRealSystemID = realSystemID;
		
	}

	public InputSource resolveEntity(String publicID, String systemID) 
		throws SAXException, IOException
	{
		InputSource is = resolveUsingBaseER(publicID, mRealSystemID);
		return is;
	}

}
