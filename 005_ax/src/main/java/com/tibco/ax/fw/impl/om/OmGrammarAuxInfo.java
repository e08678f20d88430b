/*
 * Holds ten free-form string slots, aux1 to aux10, belonging to a protocol grammar. Each getter
 * and setter reads or writes the value stored under its slot's key, and getGrammar returns the
 * parent item, which the parented constructor receives as an OmProtocolGrammar.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IGrammarAuxInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;

public class OmGrammarAuxInfo extends OmStoreItem implements IGrammarAuxInfo {

	public static final String MONIKER = "GrammarAuxInfo";
    public static String getGlobalMoniker() {
        return MONIKER;
    }
    
    /**
     * Value keys for the slots; their declaration order has no effect, since each accessor names
     * its key directly.
     */
    private static final String AUX10 = "aux10";
    private static final String AUX1 = "aux1";
    private static final String AUX2 = "aux2";
    private static final String AUX3 = "aux3";
    private static final String AUX4 = "aux4";
    private static final String AUX5 = "aux5";
    private static final String AUX6 = "aux6";
    private static final String AUX7 = "aux7";
    private static final String AUX8 = "aux8";
    private static final String AUX9 = "aux9";

    public OmGrammarAuxInfo() {
		super(getGlobalMoniker());
	}
	
	public OmGrammarAuxInfo(OmProtocolGrammar parent, String uniq) {
		super(parent, getGlobalMoniker(), uniq);
	}
	
    protected String getMoniker() {
        return MONIKER;
    }
    
	public IProtocolGrammar getGrammar() {
		// The cast assumes the parent is a protocol grammar, as the parented constructor requires.
		return (IProtocolGrammar)getParent();
	}

	public String getAux10() {
		// The aux10 pair comes first, but it behaves exactly like the other nine slots.
		return getValueAsString(AUX10);
	}

	public void setAux10(String aux10) {
		// Setters write straight into the item's values with no checks, so null or blank input is
		// passed on as given.
		setValue(AUX10, aux10);
	}

	public String getAux1() {
		return getValueAsString(AUX1);
	}

	public void setAux1(String aux1) {
		setValue(AUX1, aux1);
	}

	public String getAux2() {
		return getValueAsString(AUX2);
	}

	public void setAux2(String aux2) {
		setValue(AUX2, aux2);
	}

	public String getAux3() {
		return getValueAsString(AUX3);
	}

	public void setAux3(String aux3) {
		setValue(AUX3, aux3);
	}

	public String getAux4() {
		return getValueAsString(AUX4);
	}

	public void setAux4(String aux4) {
		setValue(AUX4, aux4);
	}

	public String getAux5() {
		return getValueAsString(AUX5);
	}

	public void setAux5(String aux5) {
		setValue(AUX5, aux5);
	}

	public String getAux6() {
		return getValueAsString(AUX6);
	}

	public void setAux6(String aux6) {
		setValue(AUX6, aux6);
	}

	public String getAux7() {
		return getValueAsString(AUX7);
	}

	public void setAux7(String aux7) {
		setValue(AUX7, aux7);
	}

	public String getAux8() {
		return getValueAsString(AUX8);
	}

	public void setAux8(String aux8) {
		setValue(AUX8, aux8);
	}

	public String getAux9() {
		return getValueAsString(AUX9);
	}

	public void setAux9(String aux9) {
		setValue(AUX9, aux9);
	}

}
