// Stand-in for the host class com.tibco.bw.design.field.PasswordField.
package com.tibco.bw.design.field;

public class PasswordField {
}
