/*
 * Records the credential name and encryption algorithm of an encryption setting from its string
 * elements, for later reading through cred() and algo().
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.pprofiles.BCEncryptionAlgo;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

/**
 * Class Name:    MIEncryptionInfo
 */
public class MIEncryptionInfo extends MISaxBase{



    public MIEncryptionInfo (XmlHandlerBase backToHandler) {
        super (backToHandler);
    }


    protected void startXmle (String ln, Map atts) {
        String id = (String)atts.get("name");
        String value = (String)atts.get("value");


        // String elements with other names, and all other elements, are ignored.
        if ("string".equals(ln)){
            if ("credentialName".equals(id)){
                m_cred = value;
            }
            else if ("encryptAlgo".equals(id)){
                m_algo = value;
            }
        }
    }

    protected void endXmle (String ln, String data) {
        reset_assoc(ln);
    }



    public String algo () {
        return m_algo;
    }

    public String cred () {
        return m_cred;
    }

    /**
     * DES3 is the algorithm reported when no encryptAlgo string appears; cred() stays null when no
     * credentialName string appears.
     */
    private String m_algo = BCEncryptionAlgo.DES3.toString();
    private String m_cred;
}
