/*
 * Stores a saved query together with its parameter map, kept as one byte value under "params" and
 * written with Java object streams. setParameters writes a version int, then the entry count, then
 * each name as UTF followed by its value as an object. getParameters reads the same layout back
 * into a new HashMap.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IQueryInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OmQueryInfo extends OmContextItem implements IQueryInfo {
	public static final int VERSION = 1;
	public static final String MONIKER = "QueryInfo";
	public static final String P_PARAMS = "params";
	

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	/**
	 * Constructor with parent
	 * 
	 * @param parent
	 * @param alias
	 */
	public OmQueryInfo(OmStoreItem parent, String alias) {
		super(parent, getGlobalMoniker(), alias);
		
	}

	/**
	 * Constructor without parent
	 * 
	 * @param alias
	 */
	public OmQueryInfo(String alias) {
		super(getGlobalMoniker(), alias);
	}

	/**
	 * Constructor with no parent and no alias
	 */
	public OmQueryInfo() {
		super(getGlobalMoniker());
	}

	/**
	 * Variant from OmStoreItem
	 */
	@Override
	protected String getMoniker() {
		return MONIKER;
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> params = new HashMap<String, Object>();
		// With no stored value, an empty map is returned rather than null.
		byte[] bytes = this.getValueAsBytes(P_PARAMS);
		if (bytes == null) {
			return params;
		}
		try{
			ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes));
			// The version is read only to step past it; the stored layout is not checked against
			// VERSION.
			is.readInt(); // version
			int size = is.readInt();
			for(int i=0; i<size; i++){
				String name = is.readUTF();
				try {
					// If a value's class cannot be loaded, that entry is left out and the loop
					// goes on to the next one.
					Object value =  is.readObject();
					params.put(name, value);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			is.close();
		} catch(IOException e){
			e.printStackTrace();
		}
		return params;
	}

	@Override
	public void setParameters(Map<String, Object> params) {
		// serialize
		byte[] bytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(baos);
			os.writeInt(VERSION);
			// The count written here tells getParameters how many name and value pairs follow.
			// Each value goes through writeObject, so it must be Serializable.
			os.writeInt(params.size());
			Iterator it = params.keySet().iterator();
			while (it.hasNext()) {
				String name = (String) it.next();
				Object value = params.get(name);
				os.writeUTF(name);
				os.writeObject(value);
			}

			os.close();
			bytes = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setValue(P_PARAMS, bytes);
	}

	@Override
	public String toString() {
		String result = getName();
		// Shows only the text after the first "$", so a name of "grp$daily" prints as "daily".
		// Names without "$" print unchanged.
		if (result.contains("$")) {
			result = result.substring(result.indexOf("$") + 1);
		}
		return result;
	}
}
