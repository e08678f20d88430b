/*
 * Type list definition tied to an OmProtocolGrammar. Both constructors store the grammar through
 * set, and getGrammar returns it as an IProtocolGrammar, which compiles only because the grammar
 * type implements that interface.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmXsiPGTypeListDef extends OmXsiTypeListDef {

	protected OmProtocolGrammar mGrmr;

	public OmXsiPGTypeListDef(OmProtocolGrammar g, XmlHandlerBase b, Map a) {
		super(b, a);
		set(g);
	}//OmXsiPGTypeListDef

	public OmXsiPGTypeListDef(OmProtocolGrammar g) {
		set(g);
	}//OmXsiPGTypeListDef	

	public void set(OmProtocolGrammar m) {
		mGrmr = m;
	}//set		

	public IProtocolGrammar getGrammar() {
		return mGrmr;
	}//getGrammar	

}//class
