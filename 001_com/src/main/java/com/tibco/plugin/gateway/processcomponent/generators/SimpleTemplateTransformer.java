/*
 * Replaces placeholders in template text, applying the key/value pairs one after another in the
 * order the iterator gives them.
 */
package com.tibco.plugin.gateway.processcomponent.generators;

import java.util.Iterator;

/**
 * Simple Template transformer
 * 
 *  */
public class SimpleTemplateTransformer {

	public static String transform(Iterator itMaps, String template) {
		String[] mapping;

		while (itMaps.hasNext()) {
			mapping = (String[]) itMaps.next();
			// Each pass works on the previous pass's output, so a value that contains a later
			// key's placeholder is replaced again.
			template = replace(mapping[0], mapping[1], template);
		}

		return template;
	}

	private static String replace(String text, String withText, String source) {
		StringBuffer newText = new StringBuffer();

		int idxFound = 0;
		int ptr = 0;
		int length = text.length();

		do {
			// Matches are searched in the unchanged source and ptr jumps past each one, so
			// inserted text is not rescanned for the same key: {{A}} to x turns a{{A}}b{{A}} into
			// axbx.
			idxFound = source.indexOf(text, ptr);

			if (idxFound >= 0) {
				newText.append(source.substring(ptr, idxFound));
				newText.append(withText);
				ptr = idxFound + length;
			}
		} while (idxFound >= 0);

		newText.append(source.substring(ptr));

		return newText.toString();
	}
}
