package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.pprofiles.BCEncryptionAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCSecurityAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public class OmEncryptionInfo extends OmSecurityInfo implements IEncryptionInfo {
   public static final String CID = "EI";

    public OmEncryptionInfo() {
        super(CID);
    }

    public OmEncryptionInfo(OmStoreItem p, String alias) {
        super(p, alias, CID);
        onCreate();
    }

    public BCSecurityAlgo getAlgorithm() {
        return BCEncryptionAlgo.fromString(getValueAsString("algo"));
    }

    /**
     * Only encryption algorithms are stored. Any other BCSecurityAlgo, such as a signing
     * algorithm, is ignored and leaves the previous value.
     */
    public void setAlgorithm(BCSecurityAlgo algorithm) {
        if (algorithm instanceof BCEncryptionAlgo)
            setValue("algo", algorithm.toString());
    }

    /**
     * Only the parent constructor calls this, so those items default to AES_128. The no-argument
     * constructor sets no algorithm.
     */
    public void onCreate() {
        setAlgorithm(BCEncryptionAlgo.AES_128);
    }

    /**
     * write to document. This element can be added to an owner
     * element, its even attached to a root element of a new
     * document at site of call, or attached to an already written
     * document... (directly or via intermediate containers)
     */

    public Element exp(Element element, XDesc descr) throws B2BException {

        Element rootElem = getExportRoot(element, "EncryptionInfo");
        rootElem.setAttribute("_id", this.getName());
        rootElem.setAttribute("algorithm", getAlgorithm().toString());
        // Without a credential the attribute is left out, and a DOM reader then gets an empty
        // string for it.
        ICredential cred = getCredential();
        if ( cred != null )
            rootElem.setAttribute("credential", cred.getName());
        if (element != null)
            element.appendChild(rootElem);
        return rootElem;
    }
}
