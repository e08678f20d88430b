// Stand-in for the host class com.tibco.as.space.browser.Browser.
package com.tibco.as.space.browser;

public class Browser {
}
