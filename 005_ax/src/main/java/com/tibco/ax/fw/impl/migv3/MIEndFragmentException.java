/*
 * An unchecked exception whose message is always "done" and which carries no other data.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.util.BCRuntimeException;

/**
 * Class Name:    MIEndFragmentException
 */
public class MIEndFragmentException extends BCRuntimeException{

    public MIEndFragmentException () {
        super("done");
    }

}
