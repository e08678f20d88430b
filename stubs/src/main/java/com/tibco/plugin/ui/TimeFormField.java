// Stand-in for the designer's com.tibco.plugin.ui.TimeFormField: a field holding a duration.
package com.tibco.plugin.ui;

import com.tibco.ae.designerapi.forms.ConfigFormField;

public class TimeFormField extends ConfigFormField {
    public TimeFormField(String property, String label) {
        super(property, label);
    }
}
