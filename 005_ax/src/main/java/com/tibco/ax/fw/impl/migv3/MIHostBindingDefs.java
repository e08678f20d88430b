/*
 * Reads binding definitions nested under one named assoc. For the name RosettaNet, it adds the
 * listed partner classification and supply chain codes to their catalogs. Each inner assoc starts
 * a fresh field map, and that assoc's closing tag processes the map. The tag that closes the
 * enclosing assoc ends the fragment with reset_assoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCodeCatalog;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCodeCatalog;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Class Name:    MIHostBindingDefs
 */
public class MIHostBindingDefs extends MISaxBase{

    // field key under which the name of the current assoc is kept
    private static final String HACK = "$%@$#%^$!#";

    public MIHostBindingDefs (String name, XmlHandlerBase backToHandler) {
        super(backToHandler);
        m_id = name;
        // m_cnt starts at 1 for the enclosing assoc; e.g. one inner assoc raises it to 2, its end
        // drops it to 1 and runs popOneAssoc, and the outer end brings it to 0.
        m_cnt = 1;
    }

    protected void startXmle (String ln, Map atts) {

        String id = (String)atts.get("name");
        String value = (String)atts.get("value");

        if ("assoc".equals(ln)){
            m_cnt++;
            m_flds.clear();
            m_flds.put(HACK,id);
        }
        else if ("string".equals(ln)){
            m_flds.put(id, value);
        }

    }

    protected void endXmle (String ln, String data) {

        if ("assoc".equals(ln)){
            if (--m_cnt == 0){
                reset_assoc(ln);
            }
            else{
                popOneAssoc();
            }

        }
    }

    private void popOneAssoc(){

        if (!"RosettaNet".equals(m_id)){
            return;
        }
        String partnerName = (String)m_flds.remove(HACK);
        // Only PartnerClassificationCode and SupplyChainCode definitions are used, and only when
        // enumeratedValues is non-empty.
        if ("PartnerClassificationCode".equals(partnerName) || "SupplyChainCode".equals(partnerName)){

            String v = (String)m_flds.get("enumeratedValues");
            if (StringUtils.isEmpty(v)){
                return;
            }

            IPartnerCCodeCatalog partnerCatalog = repo().getPProfileStore().getPartnerCCodeCatalog();
            ISupplyCCodeCatalog supplyCatalog = repo().getPProfileStore().getSupplyCCodeCatalog();
            // split treats a run of | as one separator, and the HashMap drops repeats, so "A|B||A"
            // yields the two codes A and B in no fixed order.
            String[] tokens = StringUtils.split(v, "|");

            Map values = new HashMap();
            for (int i=0; i<tokens.length; i++){
                values.put(tokens[i], null);
            }
            tokens = (String[])values.keySet().toArray(new String[0]);

            for (int i=0; i<tokens.length; i++){
                String token = tokens[i];
                // Codes already in the catalog are not added again.
                if ("SupplyChainCode".equals(partnerName)){
                    if (supplyCatalog.getSupplyChainCodeByName(token) == null){
                        supplyCatalog.addSupplyChainCode(token);
                    }
                }else{
                    if (partnerCatalog.getPartnerClassificationCodeByName(token) == null){
                        partnerCatalog.addPartnerClassificationCode(token);
                    }
                }
            }
        }
    }

    private Map m_flds = new HashMap();
    private String m_id;
    private int m_cnt;
}
