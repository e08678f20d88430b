// Stand-in for the host class com.tibco.bw.design.field.TableField.
package com.tibco.bw.design.field;

public class TableField {
}
