/*
 * Registers SOAPModule handlers in a map and dispatches each SOAP tag or header element to its
 * module. A module is keyed by its namespace, or by "namespace/tag" when a tag is given. serialize
 * walks soap.getTags() and looks up modules by namespace alone, failing at the first namespace
 * that has no module. deserialize walks the header elements, tries the namespace URI and then
 * "namespace/localName", and passes over headers that match neither. Module failures
 * (BCSOAPException) are rethrown as B2BException.
 */
package com.tibco.ax.fw.soap;

import com.tibco.ax.fw.util.B2BException;

import java.util.HashMap;
import java.util.Iterator;

import javax.xml.soap.SOAPHeaderElement;

/**
 * SOAP Processor maintains map of SOAPModules and delegates SOAP serialization/deserialization to correct modules
 * 
 */
public class SOAPProcessor {
	
	/**
	 * Maps a key String to a SOAPModule. The key is a bare namespace, or namespace + "/" + tag.
	 */
	HashMap mModules;
	
	public SOAPProcessor()
	{
		mModules = new HashMap();
	}
	
	
	public void addModule(String namespace,String tag,SOAPModule module)
	{
		// For example, addModule("urn:a", "Sec", m) stores m under "urn:a/Sec", while a null or
		// empty tag stores it under "urn:a". Registering the same key again replaces the earlier
		// module.
		if(tag != null && tag.length()>0)
		{
			StringBuffer buffer = new StringBuffer(namespace).append("/").append(tag);
			namespace = buffer.toString();
			mModules.put(namespace,module);
		}
		else
		{
			mModules.put(namespace,module);
		}
	}
	
	public SOAP serialize(SOAP soap,SOAPMessageContext mc) throws B2BException
	{
		Iterator tags = soap.getTags();
		// A null iterator is treated as having no tags, and the message is returned unchanged.
		while(tags != null && tags.hasNext())
		{
			SOAPTag tag = (SOAPTag)tags.next();
			String namespace = tag.getNamespace();
			// The lookup uses only the tag's namespace, so a module registered under a
			// "namespace/tag" key is not found by this method.
			SOAPModule module = (SOAPModule) mModules.get(namespace);
			if(module==null)
			{
				throw new B2BException("SOAP module not configured for namespace " + namespace);
			}
			else
			{
				try
				{
					module.serialize(soap, tag, mc);
				}
				catch(BCSOAPException ex)
				{
					throw new B2BException(ex);
				}
			}
		}
		return soap;
	}
	
	public void deserialize(SOAP soap,SOAPMessageContext mc)throws B2BException
	{
		SOAPModule module = null;
		try
		{
			Iterator headerItr = soap.getHeaderElements();
			while(headerItr.hasNext())
			{
				SOAPHeaderElement header = (SOAPHeaderElement)headerItr.next();
				String namespace = header.getNamespaceURI();
				// The first lookup uses the bare namespace URI, so a namespace-wide module takes
				// precedence over a "namespace/tag" registration.
				module = (SOAPModule)mModules.get(namespace);
				// Fallback example: a header {urn:a}Sec with no "urn:a" entry is looked up as
				// "urn:a/Sec".
				if(module == null)
				{
					// Check if namespace/tag combo is available
					StringBuffer buffer = new StringBuffer(namespace).append("/").append(header.getLocalName());
					namespace = buffer.toString();
					module = (SOAPModule)mModules.get(namespace);
				}
				// A header with no module under either key is skipped without error.
				if(module != null)
				{
					module.deserialize(header.getLocalName(),header,mc);
				}
			}		
		}	
		catch(BCSOAPException ex)
		{
			// module holds the last module looked up, so the message names the module whose
			// deserialize failed. If the failure came from getHeaderElements before any lookup,
			// module is still null and the generic message is used.
			if(module!=null)
			{
				throw new B2BException("Error deserializing SOAP message. Deserialization of header element " +  module.getNamespace() + " failed.", ex);
			}
			else
			{
				throw new B2BException("Error deserializing SOAP message",ex);
			}
		}
	}
}
