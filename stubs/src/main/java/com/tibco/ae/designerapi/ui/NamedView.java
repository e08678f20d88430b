// Stand-in for the designer's com.tibco.ae.designerapi.ui.NamedView: a named panel of a resource's editor.
package com.tibco.ae.designerapi.ui;

public class NamedView {
    private String mName;

    public NamedView() {
    }

    public NamedView(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
