package com.tibco.ax.fw.util.archive.protocols;

/**
 * Declares an empty class; it has no fields, constructors or methods of its own.
 */
public class B2BPLUGINData {
}
