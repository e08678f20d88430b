// Stand-in for the designer's com.tibco.ae.designerapi.ContentException: a resource's content could not be set.
package com.tibco.ae.designerapi;

public class ContentException extends Exception {
    public ContentException(String msg) {
        super(msg);
    }
}
