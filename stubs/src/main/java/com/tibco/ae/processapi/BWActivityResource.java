// Stand-in for the designer's com.tibco.ae.processapi.BWActivityResource: an activity of a process, with the mapping of its input.
package com.tibco.ae.processapi;

import com.tibco.xml.xdata.bind.TemplateBinding;

public class BWActivityResource extends BWResource {
    private TemplateBinding mInput;

    public TemplateBinding getInputBindings() {
        return mInput;
    }

    public void setInputBindings(TemplateBinding binding) {
        mInput = binding;
    }
}
