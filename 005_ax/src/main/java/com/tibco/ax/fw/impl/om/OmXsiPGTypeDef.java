package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

//todo: setter for desc ID uses on adding. 
//todo: uselist list def or flag
public class OmXsiPGTypeDef extends OmXsiTypeDef {

	//parsing
	public OmXsiPGTypeDef(OmProtocolGrammar g, XmlHandlerBase b, Map a) {
		super(b, a);
		set(g);
	}//OmXsiPGTypeDef

	//creation
	public OmXsiPGTypeDef(OmProtocolGrammar g) {
		set(g);
	}//OmXsiPGTypeDef

	/**
	 * The grammar is stored as the item, so touch() and getGrammar() both go through it.
	 */
	public void set(OmProtocolGrammar g) {
		setItem(g);
	}//set

	//better conform to interface here
	public IProtocolGrammar getGrammar() {
		// Relies on set() having stored an OmProtocolGrammar as the item.
		return (IProtocolGrammar) getItem();
	}//getGrammar

	// Sets the property and marks the item modified.
	protected void set(String n, Object c) {
		// Every property change marks the grammar modified.
		setProp(n, c);
		touch();
	}//set  
}//class
