// Stand-in for the host class com.tibco.as.space.browser.BrowserDef.
package com.tibco.as.space.browser;

public class BrowserDef {
}
