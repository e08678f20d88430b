// Stand-in for the designer's com.tibco.ae.designerapi.forms.PasswordFormField: a password field, its value hidden when shown.
package com.tibco.ae.designerapi.forms;

public class PasswordFormField extends ConfigFormField {
    private final boolean mObfuscate;

    public PasswordFormField(String property, String label, boolean obfuscate) {
        super(property, label);
        mObfuscate = obfuscate;
    }

    public boolean isObfuscated() {
        return mObfuscate;
    }
}
