package com.tibco.ax.fw.jmx.model;

import com.tibco.ax.fw.jmx.MgmtException;

/** 
 * This utility class parses a control name in managed space and
 * splits it into an optional path prefix and a control name suffix. 
 */
public class ControlName {
	
	private String[] path;
	private String name;
	
	/** Public constructor.
	 * 
	 * @param str control name string, path elements separated by '|'
	 * @throws MgmtException if control name is not a valid string
	 */
	public ControlName(String str) throws MgmtException {
		String fullpath = str;
		// The bar must be escaped because split takes a regex. Trailing empty pieces are dropped,
		// so "a|b|" splits like "a|b". A null string throws NullPointerException.
		String[] path = fullpath.split("\\|");
		String name = null;
		// The result is empty only when the string holds nothing but separators, such as "|||".
		if(path.length == 0){
			throw new MgmtException("Missing control name in model");
		}else if(path.length == 1){
			name = path[0];
			path = new String[0];
		}else{
			String[] fp = path;
			path = new String[fp.length - 1];
			System.arraycopy(fp, 0, path, 0, fp.length - 1);
			name = fp[fp.length -1];
		}
		this.path = path;
		this.name = name;
	}
	
	/**
	 * Accessor to the control runtime path
	 * @return control runtime path as tree of String objects
	 */
	public String[] getPath(){
		// Callers get the internal array itself, not a copy.
		return this.path;
	}
	
	/**
	 * Accessor to the control runtime name
	 * @return control runtime name
	 */
	public String getName(){
		return this.name;
	}

}
