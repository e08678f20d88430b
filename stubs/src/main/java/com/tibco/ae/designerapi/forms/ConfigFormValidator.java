// Stand-in for the designer's com.tibco.ae.designerapi.forms.ConfigFormValidator: checks a form's values; each returns the list of errors found.
package com.tibco.ae.designerapi.forms;

import java.util.List;

public interface ConfigFormValidator {
    List validateField(ConfigFormField field);

    List validateForm(ConfigForm form);
}
