/*
 * Loads a bundled XSD file once per instance and exposes it together with the fixed name of its
 * root fault element. Any failure to read or parse the file surfaces as a RuntimeException from
 * the constructor.
 */
package com.tibco.bw.sharedresource.bc.design.schemas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDSchema;

/**
 * this class is use to resolve the element fault schema.
 * use the getter methods to get resolved fault schema and root element.
 */
public class BCFaultSchema {
	private final static String FAULT_SCHEMA_PATH ="/schemas/BCPluginException.xsd";
	private final static String FAULT_TYPE_ROOT_NAME="BCPluginException";
	
	private final XSDSchema schema;
	
	BCFaultSchema(){
		ResourceSet rs = new ResourceSetImpl();
		
		// The URI only carries the .xsd extension used to pick a resource factory; the content
		// itself is read from the class-path stream below.
		Resource res = rs.createResource(URI.createURI("*.xsd"));
		InputStream inputStream = null;
		try {
			inputStream = this.getClass().getResourceAsStream(FAULT_SCHEMA_PATH);
			res.load(inputStream, Collections.EMPTY_MAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		// The loaded schema is taken as the first content object of the resource.
		schema=(XSDSchema)res.getContents().get(0);
	}
	
	public XSDSchema getSchema(){
		return schema;
	}
	
	public String getRootElementName(){
		return FAULT_TYPE_ROOT_NAME;
	}
	
}
