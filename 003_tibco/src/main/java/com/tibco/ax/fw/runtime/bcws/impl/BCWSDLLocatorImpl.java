package com.tibco.ax.fw.runtime.bcws.impl;

import java.io.InputStream;

import javax.wsdl.xml.WSDLLocator;

import org.xml.sax.InputSource;

/**
 * Default WSDLLocator implementation which support default WSDL/XSD package
 * structure in .XAR file. It implements {@link WSDLLocator BCWSD Locator
 * Interface}. It uses classloader to load resource from base package uri
 * build in XAR file.
 * 
 */
public class BCWSDLLocatorImpl implements WSDLLocator {

	// base context uri for/to load resource
	String contextURI = null;

	// base wsdl uri
	String wsdlLocation = null;

	// import base
	String importBase = null;

	// parent class loader
	ClassLoader loader = null;

	// Schema location as specified in wsdl definition.
	String parentSchemaLocation = null;

	// <operations>

	/**
	 * Constructor.
	 * 
	 * @param ctxt
	 *            The context in which this wsdl was specified.
	 * @param wsdlURI
	 *            fully qualified wsdl URI name.
	 * @param cl
	 *            the root ClassLoader used to load resources from.
	 */
	public BCWSDLLocatorImpl(String ctxt, String wsdlURI, ClassLoader cl) {
		contextURI = ctxt;
		wsdlLocation = wsdlURI;
		loader = cl;
	}

	/**
	 * Constructor.
	 * 
	 * @param parentXsdLocation
	 *            the local schema location used as a last resort for imports.
	 * @param ctxt
	 *            The context in which this wsdl was specified.
	 * @param wsdlURI
	 *            fully qualified wsdl URI name.
	 * @param cl
	 *            the root ClassLoader used to load resources from.
	 */
	public BCWSDLLocatorImpl(String parentXsdLocation, String ctxt, String wsdlURI,
			ClassLoader cl) {
		this(ctxt, wsdlURI, cl);
		parentSchemaLocation = parentXsdLocation;
	}

	/* 
	 * To get base uri.
	 */
	public String getBaseURI() {
		return contextURI;
	}
	
	/* 
	 * To get latest import uri.
	 */
	public String getLatestImportURI() {
		return importBase;
	}

	/**
	 * Resolving relative xsd path This is needed for resolving path of
	 * attribute "../xsd/txzcommonpostbatchtypes.xsd" in xsd:import element
	 * w.r.t wsdl location.
	 * 
	 * @param ba
	 *            base location of Imported context
	 * @param rel
	 *            attribute of import/include element
	 * @return resolved uri for loading resource via classloader.
	 */
	private String resolvePath(String ba, String rel) {
		// Example: base wsdl/svc/main.wsdl and rel ../xsd/a.xsd give wsdl/xsd/a.xsd. The file name
		// and one directory per ../ are removed from the base.
		StringBuffer sb = new StringBuffer(rel);

		// how many levels to remove
		int dd = 0;

		// if relative
		int relative = 0;

		// for test xzb/../../abc.xsd
		while ((sb.length() > 0 && sb.length() > 3)
				&& (sb.charAt(0) == '.' && sb.charAt(1) == '.')
				&& ((sb.charAt(2) == '/') || (sb.charAt(2) == '\\'))) {
			dd++;
			sb.delete(0, 3);
			relative++;
		}

		// remove dd dirs from base location
		StringBuffer sb2 = new StringBuffer(ba);
		int j = sb2.length() - 1;
		int found = 0;
		// Runs dd+1 times: once for the base's file name and once per stripped prefix. It stops
		// early when no separator is left and keeps what remains.
		for (; dd >= 0; --dd) {
			int ind = sb2.lastIndexOf("/");
			if (ind == -1) {
				ind = sb2.lastIndexOf("\\");
			}

			if (ind == -1) {
				break;
			}
			sb2 = new StringBuffer(sb2.substring(0, ind));
		}

		if (relative > 0) {
			return sb2.toString() + "/" + sb.toString();
		}

		return sb2.toString() + sb.toString();
	}

	public void close() {
	}

	private InputStream getResource(String name) {
		ClassLoader cl = (loader != null) ? loader : ClassLoader.getSystemClassLoader();
		return cl.getResourceAsStream(name);
	}

	public InputSource getBaseInputSource() {
		if (contextURI != null) {
			// Resolved through the supplied class loader, or the system class loader when none is
			// given. A missing resource gives an InputSource around a null stream, not null.
			return new InputSource(getResource(contextURI));
		}
		return null;
	}

	public InputSource getImportInputSource(String parent, String imported) {
		if (imported != null && imported.startsWith("..")) {
			// toresolve path
			imported = resolvePath(parent, imported);
		}
		// Records the latest import. The fallback lookups below overwrite it when used.
		importBase = imported;
		InputStream is = getResource(imported);
		InputSource source = null;
		if (is == null) {
			
			//Support for remote url
			if(imported!=null && imported.startsWith("http:")){
				// An http: location is not fetched here; it is handed over as the system id.
				return new InputSource(imported);
			}
				
			String resource = imported;
			int ind = imported.lastIndexOf("/");
			if (ind == -1) {
				ind = imported.lastIndexOf("\\");
			}
			if (ind != -1) {
				resource = imported.substring(ind + 1);
			}
			// look in parent
			ind = parent.lastIndexOf("/");
			if (ind == -1) {
				ind = parent.lastIndexOf("\\");
			}
			if (ind != -1) {
				String parentURI = parent.subSequence(0, ind) + "/" + imported;
				importBase = parentURI;
				is = getResource(parentURI);
			}

			// look in local Schema folder as specified in wsdl.
			if (is == null) {
				// Last resort, based on the schema location given to the four-argument
				// constructor.
				importBase = parentSchemaLocation + "/"
						+ imported;
				is = getResource(importBase);
			}
		}
		// Can wrap a null stream when every lookup fails; no exception is raised here.
		source = new InputSource(is);
		return source;
	}

	// </operations>
}
