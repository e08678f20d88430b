/*
 * Base designer UI for B2B activities. It keeps three properties: a shared B2B configuration
 * reference, an operation name and a parse-payload flag. It builds their form fields and checks
 * that the first two are set. The operation choices come from fetchB2BConfig_Operations, which
 * reads the opInfoList entries of the selected shared configuration's protocol info and returns
 * their names as a sorted set, from stored values when views are created and from form values when
 * the shared configuration field changes. Field change events pass through fieldChanged to
 * per-field hooks that subclasses override, gated by the mBusy and mFocus flags, and failures are
 * recorded with setConfigError rather than thrown.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.ae.designerapi.ContentException;
import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.DesignerError;
import com.tibco.ae.designerapi.DesignerResourceReference;
import com.tibco.ae.designerapi.PaletteHelper;
import com.tibco.ae.designerapi.forms.CheckBoxFormField;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.designerapi.forms.ConfigFormField;
import com.tibco.ae.designerapi.forms.FieldChangeEvent;
import com.tibco.ae.designerapi.forms.FieldChangeListener;
import com.tibco.ae.designerapi.forms.ReferenceURIFormField;
import com.tibco.ae.designerapi.models.ResourceTypeTreeFilter;
import com.tibco.ae.designerapi.ui.NamedView;
import com.tibco.ae.processapi.BWActivityResource;
import com.tibco.ae.processapi.BWUtilities;
import com.tibco.ae.tools.designer.WindowTracker;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.ConfigError;
import com.tibco.plugin.DesignerUtil;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Base class for Activities. 
 */
public class B2BActivityBaseUI extends BWActivityResource implements B2BPluginConstants, FieldChangeListener
{
    ////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    ////////////////////////////////////////////////////////////
    protected B2BActivityBaseUI()
    {
        super();
    };  

    /////////////////////////////////////////////////////////////////////
    //
    // Overrides
    //
    /////////////////////////////////////////////////////////////////////
    protected void initModel() throws Exception
    {
        super.initModel();

        // Defaults: no shared configuration or operation chosen, and payload parsing on, so
        // doValidation reports the two empty values until the user fills them.
        setValue("sharedB2BConfig", "");
        setValue("parsePayload",    "true"); 
        setValue("operationName", ""); 
    }

    protected NamedView[] createConfigViews( DesignerDocument doc )
    {
        NamedView views[] = null;

        try
        {
            // mBusy is raised first so that field events fired while views are built and the
            // choice box is filled are dropped by fieldChanged; the finally block clears it even
            // on failure.
            mBusy = true;
            views = super.createConfigViews(doc); 
            // onCreateViews runs only after the super views exist; an exception leaves views as
            // returned by super, or null if super threw, and is kept as a config error.
            B2BUtil.maybeRegisterMyObjectFactory(doc);
            views = onCreateViews(doc, views);
        } catch (Exception e) {
            setConfigError(new ConfigError(2, e.getLocalizedMessage()));
        } finally {
            mBusy = false;
        }

        return views; 
    }

    public void afterInspect( DesignerDocument doc )
    {
        super.afterInspect(doc);
        // Only the shared configuration and operation fields get listeners; parsePayload is not
        // registered here.
        addOrRemoveListener("Configuration", "sharedB2BConfig",    true);
        addOrRemoveListener("Configuration", "operationName",     true);
        // mFocus is set last, after the listeners are in place, which enables fieldChanged.
        mFocus = true;
    }

    public void afterClose( DesignerDocument doc )
    {
        // mFocus is cleared before the listeners are removed, so any event dispatched during close
        // is ignored.
        mFocus = false;
        super.afterClose(doc);
        addOrRemoveListener("Configuration", "sharedB2BConfig",    false);
        addOrRemoveListener("Configuration", "operationName",     false);
    }

    public void buildConfigurationForm( ConfigForm form, DesignerDocument doc )
    {
        super.buildConfigurationForm(form, doc);

        ReferenceURIFormField fld;  
        ConfigFormField fld1;

        fld = new ReferenceURIFormField("sharedB2BConfig", label("sharedB2BConfig"));
        // Only resources of type ae.shared.B2BServerSharedUI can be picked, and the value cannot
        // be typed in.
        fld.addFilter( new ResourceTypeTreeFilter( "ae.shared.B2BServerSharedUI" ) );
        fld.setPickOnly( true );
        B2BUtil.addField( form, fld, false, false );

        // Created with no choices; populateChoiceBox fills it with the shared configuration's
        // operations.
        fld1 = new ChoiceFormField("operationName", label("operationName"), null, null);
        B2BUtil.addField(form, fld1, false, false);

        fld1 = new CheckBoxFormField("parsePayload", label("parsePayload"));
        B2BUtil.addField( form, fld1, false, false );
    }

    public List validateField( ConfigFormField field )
    {
        // No per-field checks; all validation happens at form level in doValidation.
        return null;
    }

    public List validateForm( ConfigForm form )
    {
        return doValidation();
    }

    public DesignerError[] validateForDeployment()
    {
        // doValidation here always returns a list, so an empty array means no errors; a subclass
        // returning null makes this return null.
        List lst = doValidation();
        DesignerError[] ret = null;

        if (lst != null)
        {
            ret = new DesignerError[lst.size()];
            lst.toArray(ret);
        }

        return ret;
    }

    protected List doValidation() 
    {
        List errors = new ArrayList();
        String val;

        // Validation reads form values, not stored ones; each missing value adds one error whose
        // single parameter is the display name in quotes, e.g. X becomes 'X'.
        val = getUIValue("Configuration", "sharedB2BConfig");
        if (B2BUtil.nol(val))
        {
            String params[] = {"'" + getPropertyDisplayName("sharedB2BConfig") + "'"};
            errors.add(new DesignerError("BW-BCPLUGIN-100901", params));
        }

        
        val = getUIValue("Configuration", "operationName");
        if (B2BUtil.nol(val))
        {
            String params[] = {"'" + getPropertyDisplayName("operationName") + "'"};
            errors.add(new DesignerError("BW-BCPLUGIN-100902", params));
        }

        return errors;
    }

    public List getHiddenReferences()
    {
        List refs = super.getHiddenReferences();

        // Adds the stored shared configuration path to the references reported by super.
        refs.add(new DesignerResourceReference(getValue("sharedB2BConfig")));
        return refs;
    }

    public boolean referenceChanged( String from, String to )
    {
        try
        {
            // The shared configuration property is repointed to the new path whatever from was,
            // and the resource is marked dirty before super handles the change; a failure is
            // recorded, not thrown.
            B2BUtil.updateReference(this, "sharedB2BConfig", to);
            setDirty(true);
        } catch (Exception e) {
            setConfigError(new ConfigError(2, e.getLocalizedMessage()));
        }

        return super.referenceChanged(from, to); 
    }
       
    public void buttonPressed( ConfigForm form, String data )
    {

        super.buttonPressed(form, data);
    }
    
    /////////////////////////////////////////////////////////////
    //
    // Field Change listener.
    //
    ////////////////////////////////////////////////////////////
    public void fieldChanged( FieldChangeEvent e) 
    {
        // Dropped: events DesignerUtil.ignoreEvent rejects, events while mBusy is set (view
        // creation or a change already being handled), and events before afterInspect or after
        // afterClose.
        if (DesignerUtil.ignoreEvent(e) || mBusy || !mFocus) return;

        String propName = e.getPropertyName();

        try {
            // mBusy stays set while handlers run, so field events raised meanwhile are dropped;
            // the property-specific handler runs first, then the general onFieldChanged hook.
            mBusy = true;
            if (propName.equals("sharedB2BConfig"))
                onSharedConfigChanged(e);
            else if (propName.equals("operationName"))
                onOperationChanged(e);
            else if (propName.equals("parsePayload"))
                onParsePayloadChanged(e);

            onFieldChanged(e);


        } catch (Exception ee) {
            setConfigError(new ConfigError(2, ee.getLocalizedMessage()));
        } finally { mBusy = false; }
    }

     
    /////////////////////////////////////////////////////////////
    //
    // Field-specific handlers : to be overriden by subclass.   
    //
    ////////////////////////////////////////////////////////////
    protected void onOperationChanged(FieldChangeEvent e) throws B2BException
    {}

    protected void onParsePayloadChanged( FieldChangeEvent evt ) throws B2BException
    {
        // Writes the checkbox's new value into the parsePayload field in string form, e.g.
        // Boolean.TRUE becomes "true".
        B2BUtil.setFieldValue( this, "Configuration", "parsePayload", evt.getNewValue().toString() );
    }

    protected void onSharedConfigChanged( FieldChangeEvent evt ) throws B2BException
    {
        // Style 1 lists operations for the shared configuration currently shown in the form.
        TreeSet ts = fetchB2BConfig_Operations(1);
        String pn = getUIValue("Configuration", "sharedB2BConfig");

        // A shared configuration is set but yields no operations. Both the list and pn are read
        // from the form value.
        if (ts == null && !B2BUtil.nol(pn))
        {
            //
            // The propagation id is used to show the message only once
            // per change, even if the field change is dispatched again.
            //
            try {
                Object p = evt.getPropagationId();
                String pid = (p == null) ? null : p.toString();
                
                // Example: the first event with id 7 finds mPropID null, stores 7 and shows the
                // message; a repeat with id 7 only stores it again. The thrown exception is caught
                // just below and its message displayed.
                if (mPropID == null || !mPropID.toString().equals(pid))
                {
                    mPropID = pid;
                    throw new B2BException ("BW-BCPLUGIN-100016");
                }
                else
                {
                    mPropID = pid;
                }
            }
            catch (Exception fe)
            {
                showMessage(fe.getMessage());
            }
            // The operation list is left unchanged when no operations were found.
            return;
        }

        // Reached with the operation set, or with null when the form's shared configuration is
        // empty.
        populateChoiceBox(ts, "operationName", null);  
    }

    /////////////////////////////////////////////////////////////
    //
    // Utility
    //
    ////////////////////////////////////////////////////////////
    public void setValue( String name, String value )  throws ContentException
    {
        super.setValue(name, value);
    }

    public String getValue( String name ) 
    {
        return super.getValue(name);
    }

    /**
     * If style is 2, the stored shared configuration value is used;
     * otherwise the value currently shown in the form.
     */
    protected TreeSet fetchB2BConfig_Operations( int style ) throws B2BException
    {
        // Style 2, used when views are created, reads the stored property; any other style reads
        // the form.
        String sharedCfg = (style == 2) ? getValue("sharedB2BConfig") : getUIValue("Configuration", "sharedB2BConfig");
        DesignerDocument doc = getDesignerDocument();

        RepoAgent ra = BWUtilities.getRepoAgent(doc);
        B2BaeInfo aes[] = B2BUtil.getAeInfoExcludeMisc(ra, sharedCfg);
        // Send-request activities need shared configurations with base type INITREQ and
        // send-response ones RESPRESP; other subclasses skip the check.
        String basetype = this instanceof B2BSendRequestActivityUI ? "INITREQ" : 
                (this instanceof B2BSendResponseActivityUI ? "RESPRESP" : "");
        boolean supported = false, nobasetype = true;

        if (!"".equals(basetype))
        {
            if (aes == null || aes.length == 0) // just some safeguard.
                return null;

            // make sure shared is of the correct type.
            for (int i=0; i<aes.length; i++)
            {
                String bt = aes[i].getBaseType();

                if (bt != null)
                    nobasetype = false;

                if (basetype.equals(bt))
                {
                    supported = true;
                    break;
                }
            }
        }
        else
            supported = true;

        // Rejects only when some entry has a base type and none matches. Example: with basetype
        // INITREQ, entries typed RESPRESP and null give supported false and nobasetype false, so
        // null; entries that are all null leave nobasetype true and the scan goes on.
        if (!(supported || nobasetype)) return null;
    
        XiNode protocol = B2BUtil.getProtocolInfo(B2BUtil.getSharedConfig(doc, sharedCfg));
        TreeSet ids = null;
        if (protocol == null)
        {
            // Missing protocol info returns null quietly when the shared configuration is empty,
            // but is an error when a value is set.
            if (B2BUtil.nol(sharedCfg)) return ids;
            throw new B2BException ("BW-BCPLUGIN-100003");
        }

        Iterator itr = protocol.getChildren();
        boolean isNotify = false;
        Vector v = new Vector(32);

        while (itr.hasNext())
        {
            Object obj = itr.next();
            if (!(obj instanceof XiNode)) continue;
            protocol = (XiNode) obj;

            // Only opInfoList children with a non-empty name count as operations.
            if (protocol.getName() == null || !"opInfoList".equals(protocol.getName().getLocalName())) 
                continue;

            String nm = XiChild.getString(protocol, B2BUtil.toEN("name"));

            if (B2BUtil.nol(nm)) continue;

            isNotify = B2BUtil.getBoolean(protocol, "isNotify");

            // With mListStyle at its default of 1, notify operations are kept.
            if (mListStyle != 1 && isNotify) continue; 

            v.add(nm);
        }

        // The TreeSet sorts the names and drops duplicates, e.g. b, a, a becomes {a, b}; no names
        // gives null, not an empty set.
        if (v.size() > 0)
            ids = new TreeSet(v);

        return ids;
    }

    protected void populateChoiceBox( TreeSet ops, String prop, String curr ) throws B2BException
    {
        // Only the set and the property name are passed to B2BUtil.setFieldValue for the
        // Configuration view.
        B2BUtil.setFieldValue( this, "Configuration", prop, ops );
    }

    ////////////////////////////////////////////////////////////
    //
    // Abstract / template
    //
    ////////////////////////////////////////////////////////////
    protected NamedView[] onCreateViews( DesignerDocument doc, NamedView views[]) throws B2BException
    {
        // Style 2 reads the stored shared configuration, the same source as the stored operation
        // read into curr.
        String curr = getValue("operationName");

        populateChoiceBox(fetchB2BConfig_Operations(2), "operationName", curr);  
        return views;
    }

    protected void onFieldChanged( FieldChangeEvent evt ) throws B2BException
    {
    }

    protected void enableMiscFields( FieldChangeEvent evt, XiNode cfg ) throws B2BException
    {
    }

    ////////////////////////////////////////////////////////////
    //
    // utilities
    //
    ////////////////////////////////////////////////////////////
    protected void addOrRemoveListener( String view, String prop, boolean addOrRemove )
    {

        // Returns quietly when the view's form does not exist, so listener setup and teardown do
        // nothing then.
        ConfigForm form = PaletteHelper.getForm( view, this );

        if( form == null)
        {
            return;
        }
        if (addOrRemove )
        {
            form.addFieldChangeListener( prop, this );
        } else
        {
            form.removeFieldChangeListener(prop, this);
        }
    }
    
    protected String label( String prop )
    {
        return getPropertyDisplayName(prop);
    }

    protected void setConfigError( ConfigError err )
    {
        // Each call overwrites the previous error; only the latest is kept.
        mConfigError = err;
    }

    /////////////////////////////////////////////////////////////////
    //
    // class fields.
    //
    /////////////////////////////////////////////////////////////////
    protected boolean mFocus = false;     // valid only after afterInspect(), 

    protected ConfigError mConfigError = null;
    protected boolean mOnewayOperation = false;
    protected long mResponseWaitInterval = 86400;
    protected boolean mBusy = false;
    protected int mListStyle = 1; // notify operations are skipped unless this is 1
    protected Object mPropID = null;

    protected String getUIValue( String view, String field )
    {
        // Null when the field is missing or has no value; otherwise the value's string form.
        ConfigFormField fld = PaletteHelper.getFormField( view, field, this );
        Object obj = (fld != null) ? fld.getValue() : null;
        return (obj != null) ? obj.toString() : null;
    }

    protected void showMessage( String msg )
    {
        // Modal dialog parented to WindowTracker.getDialogParent().
        JOptionPane.showMessageDialog(WindowTracker.getDialogParent(), msg);
    }
 }
