package com.tibco.ax.fw.xml5;

import com.tibco.ax.fw.util.B2BRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <b>LDAPEntityResolver</b> resolves "ldap://host:port/dn?attribute" system ids: the document
 * is the value of that attribute of the directory entry, read through JNDI. Entities with a
 * public id go to the chained resolver.
 */
public class LDAPEntityResolver extends ChainableEntityResolver {

	public LDAPEntityResolver(EntityResolver chainedER) {
		mChainedER = chainedER;
	}

	/**
	 * @see org.xml.sax.EntityResolver#resolveEntity(String, String)
	 */
	public InputSource resolveEntity(String publicID, String systemID)
		throws SAXException, IOException {
		// A public id sends the entity to the base resolver, even when the system id is an LDAP
		// URL.
		if (publicID != null || systemID == null || !systemID.startsWith("ldap://")) {
			return resolveUsingBaseER(publicID, systemID);
		}
		int q = systemID.indexOf('?');
		// A trailing "?" with nothing after it also counts as no attribute named.
		if (q < 0 || q == systemID.length() - 1) {
			throw new B2BRuntimeException("No attribute named in LDAP URL: " + systemID);
		}
		String entry = systemID.substring(0, q);
		String attr = systemID.substring(q + 1);
		int q2 = attr.indexOf('?');
		attr = q2 < 0 ? attr : attr.substring(0, q2);
		byte[] data;
		try {
			InitialDirContext ctx = new InitialDirContext();
			try {
				Attributes atts = ctx.getAttributes(entry, new String[] { attr });
				Attribute a = atts.get(attr);
				Object v = a == null ? null : a.get();
				if (v == null) {
					throw new B2BRuntimeException("Expecting LDAP attribute '" + attr + "' for: " + systemID);
				}
				// A binary attribute is used as it is; any other value is turned into UTF-8 bytes
				// by toBytes.
				data = v instanceof byte[] ? (byte[]) v : toBytes(v.toString());
			} finally {
				// The context is closed here even when the attribute is missing and the exception
				// above is thrown.
				ctx.close();
			}
		} catch (NamingException e) {
			throw new B2BRuntimeException("Error retrieving LDAP data for: " + systemID, e);
		}
		InputSource source = XmlParserUtil.createInputSource(new ByteArrayInputStream(data));
		if (source != null) {
			source.setPublicId(publicID);
			source.setSystemId(systemID);
		}
		return source;
	}

	private static byte[] toBytes(String s) throws UnsupportedEncodingException {
		return s.getBytes("UTF-8");
	}
}
