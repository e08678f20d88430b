// Stand-in for the host class com.tibco.bw.design.field.SRAttributeBindingField.
package com.tibco.bw.design.field;

public class SRAttributeBindingField {
}
