// Stand-in for the designer's com.tibco.ae.designerapi.ui.MoveVetoException: a resource refuses to be moved.
package com.tibco.ae.designerapi.ui;

public class MoveVetoException extends Exception {
    public MoveVetoException(String msg) {
        super(msg);
    }
}
