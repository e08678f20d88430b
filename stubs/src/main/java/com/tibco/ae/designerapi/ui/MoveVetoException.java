// Stand-in for the host class com.tibco.ae.designerapi.ui.MoveVetoException.
package com.tibco.ae.designerapi.ui;

public class MoveVetoException extends Exception {
}
