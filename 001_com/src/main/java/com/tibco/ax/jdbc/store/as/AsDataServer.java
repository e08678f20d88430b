/*
 * Every constructor and method throws UnsupportedOperationException, so main always ends in that
 * exception.
 */
package com.tibco.ax.jdbc.store.as;

import com.tibco.ax.fw.model.MUserDefined;

public class AsDataServer {

	public AsDataServer(String asUrl, String dataStore) throws Exception {
		throw new UnsupportedOperationException();		
	}
	
	public void loadSpaceData() {
		throw new UnsupportedOperationException();		
	}
	
	public void createSpaceDefinitions() {
		throw new UnsupportedOperationException();		
	}
	
	@SuppressWarnings("unused")
	private void createSpaceDefinition(MUserDefined ud) {
		throw new UnsupportedOperationException();		
	}
	
	public static void main(String[] args) throws Exception {
		// args[0] is passed as asUrl and args[1] as dataStore; fewer than two arguments throws
		// first.
		new AsDataServer(args[0], args[1]); 
	}
}
