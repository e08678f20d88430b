// Stand-in for the host class com.tibco.pof.administrator.model.helpers.ConsoleFactory.
package com.tibco.pof.administrator.model.helpers;

public class ConsoleFactory {
}
