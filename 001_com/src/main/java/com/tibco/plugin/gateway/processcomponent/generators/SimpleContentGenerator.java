/*
 * Base class for the generators. It reads a template from the class path as text and hands it,
 * with a sequence of placeholder/value pairs, to SimpleTemplateTransformer, returning the filled
 * text.
 */
package com.tibco.plugin.gateway.processcomponent.generators;

import com.tibco.io.provider.ClassPathProvider;
import com.tibco.io.provider.StreamProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;

/**
 * Simple Template generator. Reads a template resource and performs a search/replace
 * transformation using the supplied Iterator
 * 
 *  */
public abstract class SimpleContentGenerator {

	public String generate(String templateName, Iterator mappings) {
		String newContent = null;

		try {
			String template = getTemplate(templateName,
					SimpleContentGenerator.class);
			newContent = SimpleTemplateTransformer.transform(mappings,
					template);
		} catch (IOException eio) {
			// A read failure is rethrown as an unchecked exception, so callers such as
			// generateProcessComps declare no IOException.
			throw new RuntimeException(
					"An IOException was thrown while trying to read the template ''"
							+ templateName + "''");
		}

		return newContent;
	}

	private String getTemplate(String templateName, Class relativeTo)
			throws IOException {
		StreamProvider provider = new ClassPathProvider(relativeTo);

		InputStream stream = provider.getStreamAtPath(templateName);
		// The stream is decoded with the platform default charset and copied in 4096-character
		// chunks until read returns -1. The finally block closes the reader even when reading
		// fails.
		Reader reader = new InputStreamReader(stream);

		StringBuffer sb = new StringBuffer(4096);
		char[] c = new char[4096];

		int read = 0;

		try {
			while ((read = reader.read(c)) != -1)
				sb.append(c, 0, read);
		} finally {
			reader.close();
		}

		return sb.toString();
	}
}
