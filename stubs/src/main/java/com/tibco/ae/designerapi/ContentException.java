// Stand-in for the host class com.tibco.ae.designerapi.ContentException.
package com.tibco.ae.designerapi;

public class ContentException extends Exception {
}
