/*
 * An exception extending BCRuntimeException whose three constructors pass a message, a cause, or
 * both straight to the superclass and add no state of their own.
 */
package com.tibco.ax.fw.impl.routing.pub;

import com.tibco.ax.fw.util.BCRuntimeException;

public class UndefinedAttributeException extends BCRuntimeException {
    public UndefinedAttributeException(String msg) { 
        super(msg); 
    }

    public UndefinedAttributeException(String msg, Throwable cause) { 
        super(msg, cause); 
    }

    public UndefinedAttributeException(Throwable cause) { 
	super(cause); 
    }
}
