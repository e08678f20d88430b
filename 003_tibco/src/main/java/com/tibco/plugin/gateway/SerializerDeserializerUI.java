/*
 * Designer form for the serializer activity. It adds a required "serialize" checkbox, selected by
 * default; the activity reads an element of the same name to pick its mode.
 */
package com.tibco.plugin.gateway;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.forms.CheckBoxFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;

public class SerializerDeserializerUI extends GWActivityResourceUI
{
    public static final String RESOURCE_TYPE = "ae.activities.SerializerDeserializerActivity";

    /**
     * Records the checkbox's initial state when the form is built.
     */
    private boolean mPerformSerialize;

    public String getResourceType()
    {
        return RESOURCE_TYPE;
    }

    public void buildConfigurationForm(ConfigForm form, DesignerDocument doc)
    {
        super.buildConfigurationForm(form, doc);

        CheckBoxFormField doSer = new CheckBoxFormField("serialize",
                getPropertyDisplayName("serialize"));
        form.addField(doSer);
        doSer.setGVarModeToggleButtonVisible(false);
        doSer.setRequired(true);
        // New configurations start in serialize mode, so deserializing has to be chosen by
        // clearing the box.
        doSer.setSelected(true);
        mPerformSerialize = true;
    }

}
