// Stand-in for the designer's com.tibco.ae.designerapi.forms.ReferenceURIFormField: a field holding the URI of another resource, chosen from filtered resources.
package com.tibco.ae.designerapi.forms;

import com.tibco.ae.designerapi.models.ResourceTypeTreeFilter;

import java.util.ArrayList;
import java.util.List;

public class ReferenceURIFormField extends TextFormField {
    private final List mFilters = new ArrayList();
    private boolean mPickOnly;

    public ReferenceURIFormField(String property, String label) {
        super(property, label);
    }

    public void addFilter(ResourceTypeTreeFilter filter) {
        mFilters.add(filter);
    }

    public void setPickOnly(boolean pickOnly) {
        mPickOnly = pickOnly;
    }
}
