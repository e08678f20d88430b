/*
 * Design-time form for the send response activity, where the user picks a received request or a
 * custom request. Choosing a received request copies that request's shared configuration and
 * operation name into the form and disables both fields; choosing the custom entry enables them
 * and refills the operation choices. onCreateViews fills the request choices through
 * fetchB2BConfig_Requests and then calls syncMiscFields(null). afterInspect adds a listener for
 * requestName changes and afterClose removes it, while onFieldChanged sends changes of three
 * fields to syncMiscFields. mEvents, filled by isRequestReply, links each event source name to its
 * shared configuration name.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.ae.designerapi.AEResource;
import com.tibco.ae.designerapi.AEResourceOperations;
import com.tibco.ae.designerapi.ContentException;
import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.PaletteHelper;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.designerapi.forms.ConfigFormField;
import com.tibco.ae.designerapi.forms.FieldChangeEvent;
import com.tibco.ae.designerapi.ui.NamedView;
import com.tibco.ae.processapi.BWActivityResource;
import com.tibco.ae.processapi.BWUtilities;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * @caption Send/Receive Response
 * @description Sends out a response. The target of the reply is specified by an event source. You must associate the reply with an incoming request by selecting the configuration for the received request that you want to reply to.
 */
public class B2BSendResponseActivityUI extends B2BActivityBaseUI {

    public String getResourceType() { return RESOURCE_TYPEID; }
    
  
    public B2BSendResponseActivityUI() {
        super();
        mListStyle = 2;
    }

    public static final String RESOURCE_TYPEID = "ae.activities.SendResponse";

    public void initModel() throws Exception {
        super.initModel();
        // New activities start in custom-request mode, so the shared configuration and operation
        // fields begin enabled.
        setValue("requestName", "-- <Custom Request> --");
    }

    public void buildConfigurationForm(ConfigForm form, DesignerDocument doc) {
        super.buildConfigurationForm(form, doc);

        // The choices start as one empty entry; onCreateViews replaces them with the request
        // names.
        ConfigFormField fld = new ChoiceFormField("requestName",
        label("requestName"), new String[]{""}, new String[]{""});
        B2BUtil.addField(form, fld, 
                         false, // horizontal line
                         false); // group header
    }

    /**
     * Listens for requestName changes; the shared configuration and
     * operation fields are enabled only for a custom request.
     */
    public void afterInspect(DesignerDocument doc) {
        super.afterInspect(doc);

        addOrRemoveListener("Configuration", "requestName", true);
        
        // A null choice leaves both fields unchanged, and any error while toggling them is
        // ignored.
        try {
            ConfigFormField fld1 = PaletteHelper.getFormField("Configuration", "sharedB2BConfig", this);
            ConfigFormField fld2 = PaletteHelper.getFormField("Configuration", "operationName", this);

            String choice = (String) getValue("requestName");
            if ("-- <Custom Request> --".equals(choice)) {
                if (fld1 != null && !fld1.isEnabled()) {
                    fld1.setEnabled(true);
                }
                if (fld2 != null && !fld2.isEnabled()) {
                    fld2.setEnabled(true);
                }
            } else if (choice != null){ 

                if (fld1 != null && fld1.isEnabled()) {
                    fld1.setEnabled(false);
                }
                if (fld2 != null && fld2.isEnabled()) {
                    fld2.setEnabled(false);
                }
            }
        }
        catch (Exception e) {
            //do nothing
        }
    }

    /** remove listener imposed in afterInspect */
    public void afterClose(DesignerDocument doc) {
        addOrRemoveListener("Configuration", "requestName", false);
        super.afterClose(doc);
    }
    
    
    /**
     * Changes to any property other than these three are ignored.
     */
    public void onFieldChanged(FieldChangeEvent evt) throws B2BException {
        String prop = evt.getPropertyName();
        if ((prop.equals("requestName")) ||
            (prop.equals("operationName")) ||
            (prop.equals("sharedB2BConfig"))) {
                syncMiscFields(evt);
        }
    }

    protected void syncMiscFields(FieldChangeEvent evt) throws B2BException {
        ConfigFormField[] flds = new ConfigFormField[3];

        flds[0] = PaletteHelper.getFormField("Configuration", "sharedB2BConfig", this);
        flds[1] = PaletteHelper.getFormField("Configuration", "operationName", this);
        flds[2] = PaletteHelper.getFormField("Configuration", "requestName", this);

        // With a null event (view creation) values come from the saved model; with an event they
        // come from the live form.
        String requestName = evt == null ? (String)getValue("requestName") : (String) getUIValue("Configuration", "requestName");
        String sharedCfg = evt == null ? (String)getValue("sharedB2BConfig") : (String) getUIValue("Configuration", "sharedB2BConfig");
        String bcName = null;

        //
        //if selected a event source, push sharedCfg derived from app. using (requestName)event source ~ simply the configure name
        //into Configuration panel.
        //condition: called from CreateViews, or change in dropdown
        //
        if (sharedCfg == null || "".equals(sharedCfg)) {

            // This finds a value only for event sources that isRequestReply checked and whose
            // configuration named both a shared configuration and an operation; the custom entry
            // finds nothing.
            sharedCfg = (String) mEvents.get(requestName);

            AEResource rsrc = getParent().findResource(requestName);
            if (rsrc != null) {
                bcName = (String)rsrc.getValue("operationName");

                B2BUtil.setFieldValue(this, "Configuration", "operationName", bcName);
            }

        } else {

            bcName = evt == null ? (String)getValue("operationName") : (String) getUIValue("Configuration", "operationName");
        }
       
        DesignerDocument doc = getDesignerDocument();
        XiNode cfg = B2BUtil.getSharedConfig(doc, sharedCfg);
        String protocol = null;
        if (cfg != null) {
            protocol = XiChild.getString(cfg, B2BUtil.toEN("bc_protocol"));
        }
            
        enableMiscFields(evt, cfg);

        if (B2BUtil.hsl(protocol)) {
            try {
                // the protocol value is set only when the configuration changed (evt != null),
                // not when loading a file or adding the activity (evt == null)
                if ( evt != null)
                    setValue("protocol",protocol);
            }
            catch (ContentException ce) {
                throw new B2BException("BW-BCPLUGIN-100302", "protocol"); 
            }
        }

        // The changed field's new value from the event replaces the value read earlier for that
        // field.
        if (evt != null) {
            if ("operationName".equals(evt.getPropertyName())) {
                bcName = (String) evt.getNewValue();
            } else if ("requestName".equals(evt.getPropertyName())) {
                requestName = (String) evt.getNewValue();
            }
        }

        // An empty name or the custom entry in any letter case counts as custom; for example, "--
        // <custom request> --" is custom.
        boolean isCustom = B2BUtil.nol(requestName) ||
                           requestName.equalsIgnoreCase("-- <Custom Request> --");

        if (flds[0] != null) {
            flds[0].setEnabled(isCustom);
        }

        if (flds[1] != null) {
            flds[1].setEnabled(isCustom);
        }

        //for custom: requestName choice change => operationName choice fill
        if (isCustom) {
            // Operation choices are rebuilt only for a live change to a field other than
            // operationName, so picking an operation does not rebuild its own list.
            if (B2BUtil.hsl(sharedCfg) &&
                (evt != null && !evt.getPropertyName().equals("operationName"))) {
                populateChoiceBox(fetchB2BConfig_Operations(evt != null ? 1 : 2), "operationName", bcName);
            }
            return;
        }

        //non-custom case
        XiNode req = null;
        // Non-custom case: the chosen request's own activity configuration supplies the shared
        // configuration and the operation, replacing the values read above.
        AEResource aer = getParent().findResource(requestName);
        // Stops here when the request name does not resolve to an activity resource.
        if (!(aer instanceof BWActivityResource)) {
            return;
        }
        if ((req = ((BWActivityResource)aer).getConfiguration()) != null) {
            sharedCfg = XiChild.getString(req, B2BUtil.toEN("sharedB2BConfig"));
            bcName = XiChild.getString(req, B2BUtil.toEN("operationName"));
        }

        if (flds[0] != null && B2BUtil.hsl(sharedCfg)) {
            B2BUtil.setFieldValue(this, "Configuration", "sharedB2BConfig", sharedCfg);
        }
        if (flds[1] != null && B2BUtil.hsl(bcName)) {
            ChoiceFormField fld = (ChoiceFormField) flds[1];
            // An empty operation list gets a one-item set so that the choice box can show the
            // copied operation; otherwise only the value is set.
            if (fld.getValues() == null || fld.getValues().length == 0) {
                TreeSet ret = new TreeSet();
                ret.add(bcName);
                populateChoiceBox(ret, "operationName", bcName);
            } else {
                B2BUtil.setFieldValue(this, "Configuration", "operationName", bcName);
            }
        }

        return;
    }

    /**
     * Builds a sorted set of the custom entry plus each ResponderRequest event source that
     * isRequestReply accepts. mEvents is cleared first because isRequestReply fills it again.
     */
    protected TreeSet fetchB2BConfig_Requests() {
        String[] evs = BWUtilities.getAllEventSources(this, "ae.eventsources.ResponderRequest");
        Vector v = new Vector();
        v.add("-- <Custom Request> --");
        mEvents.clear();
        for (int i = 0; i < evs.length; i++) {
            if (isRequestReply(evs[i])) {
                v.add(evs[i]);
            }
        }
        return new TreeSet(v);
    }

    protected NamedView[] onCreateViews(DesignerDocument doc, NamedView[] views)
    throws B2BException {
        super.onCreateViews(doc, views);
        String curr = (String) getValue("requestName");
        // A missing or empty saved request name falls back to the custom entry.
        if (B2BUtil.nol(curr)) {
            curr = "-- <Custom Request> --";
        }
        populateChoiceBox(fetchB2BConfig_Requests(), "requestName", curr);
        syncMiscFields(null);
        return views;
    }
    

    /**
     * Accepts an event source only when it is a process starter whose configuration names both a
     * shared configuration and an operation, and that operation's entry in the shared
     * configuration has isNotify equal to "false" in any letter case. A failure while reading the
     * configuration records a config error and returns false.
     */
    protected boolean isRequestReply(String eventSource) {
        AEResource par  = getParent();
        AEResource src  = AEResourceOperations.getChild(par, eventSource);
        B2BProcessStarterBaseUI pro = (src instanceof B2BProcessStarterBaseUI) ?
                                          (B2BProcessStarterBaseUI)src : null;
        XiNode    cpa   = (pro != null) ? pro.getConfiguration() : null;
        boolean ret = false;
        if (cpa == null)
            return ret;
        String sharedCfg = XiChild.getString(cpa, B2BUtil.toEN("sharedB2BConfig"));
        String bcName = XiChild.getString(cpa, B2BUtil.toEN("operationName"));
        if (B2BUtil.nol(sharedCfg) || B2BUtil.nol(bcName)) {
            return ret;
        }
        // This is stored before the isNotify check, so mEvents can also hold event sources that
        // are then rejected.
        mEvents.put(eventSource, sharedCfg);
        try {
            DesignerDocument doc = getDesignerDocument();
            RepoAgent ra = BWUtilities.getRepoAgent(doc);
            XiNode cfg = B2BUtil.getConfigInfo(B2BUtil.getSharedConfig(ra, sharedCfg));
            XiNode bc = B2BUtil.getBcInfo(cfg, bcName);
            if (bc != null) {
                ret = "false".equalsIgnoreCase(
                      XiChild.getString(bc, B2BUtil.toEN("isNotify")));
            }
        } catch (Exception e) {
            setConfigError(new ConfigError(2, e.getLocalizedMessage() ));
        }
        return ret;
    }
    
    /**
     * Maps event source name to shared configuration name; fetchB2BConfig_Requests clears and
     * rebuilds it.
     */
    HashMap mEvents = new HashMap();
}
