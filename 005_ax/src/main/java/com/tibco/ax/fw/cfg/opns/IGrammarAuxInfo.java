/*
 * Stored record attached to a protocol grammar that holds ten free string slots, numbered 1 to 10,
 * each with a getter and setter.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.IStoreItem;

public interface IGrammarAuxInfo extends IStoreItem {
    /**
     * Owning grammar, which adds these records through addAuxInfo and removes them by object or by
     * name.
     */
    public IProtocolGrammar getGrammar();

    public String getAux10();

    public void setAux10(String aux10);

    public String getAux1();

    public void setAux1(String aux1);

    public String getAux2();

    public void setAux2(String aux2);

    public String getAux3();

    public void setAux3(String aux3);

    public String getAux4();

    public void setAux4(String aux4);

    public String getAux5();

    public void setAux5(String aux5);

    public String getAux6();

    public void setAux6(String aux6);

    public String getAux7();

    public void setAux7(String aux7);

    public String getAux8();

    public void setAux8(String aux8);

    public String getAux9();

    public void setAux9(String aux9);
}
