/*
 * Answers schema-import requests from an in-memory map of schema texts, building each input source
 * from a string rather than fetching anything.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.plugin.EngineUtil;
import com.tibco.xml.schema.NamespaceEntityResolver;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class B2BNamespaceResolver implements NamespaceEntityResolver {

	public B2BNamespaceResolver(HashMap schemas) {
		mMapOfSchemas = schemas;
	}

	public InputSource resolveNamespaceEntity(String namespaceURI, String systemId)
		throws SAXException, IOException
	{
		// A system ID takes precedence over the namespace URI; with neither one, null is returned.
		if (systemId != null) {
			return resolveLocally(systemId);
		}
		if (namespaceURI != null) {
			return resolveLocally(namespaceURI);
		}
		return null;
	}

	protected InputSource resolveLocally(String schemaName) throws SAXException, IOException {
		String schema = B2BUtil.findSchemaAsString(mMapOfSchemas, schemaName);
		InputSource source = null;
		// A source is built only when B2BUtil.hsl accepts the looked-up text; otherwise null is
		// returned.
		if (B2BUtil.hsl(schema)) {
			source = new InputSource(new StringReader(schema));
			// Appending a fresh normalized GUID gives every resolved source a distinct system ID,
			// even for the same schema name.
			source.setSystemId(schemaName + EngineUtil.getNormalizedName(EngineUtil.generateGUID()));
		}
		return source;
	}

	protected HashMap mMapOfSchemas;
}
