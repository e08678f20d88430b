// Stand-in for the designer's com.tibco.ae.designerapi.forms.FileFormField: a field holding a file name chosen from the file system.
package com.tibco.ae.designerapi.forms;

public class FileFormField {
    private String mValue;

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
