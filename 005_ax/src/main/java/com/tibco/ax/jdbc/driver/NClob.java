/*
 * Gives the driver's Clob type the java.sql.NClob interface, adding no members.
 */
package com.tibco.ax.jdbc.driver;

public class NClob extends Clob implements java.sql.NClob {

}
