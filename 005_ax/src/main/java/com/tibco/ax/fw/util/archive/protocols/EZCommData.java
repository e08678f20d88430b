package com.tibco.ax.fw.util.archive.protocols;

/**
 * Declares an empty class holding no state and no behaviour beyond Object's.
 */
public class EZCommData {
}
