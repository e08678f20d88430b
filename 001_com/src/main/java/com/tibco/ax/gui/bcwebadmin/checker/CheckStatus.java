/*
 * Collects validation error messages in a list, keeps a separate isError flag, and turns the list
 * into HTML fragments or into one thrown exception. Appending messages never sets the flag, so
 * callers must call setError themselves. clearErrorList swaps in a new list, so a list obtained
 * earlier from getErrorList keeps its old contents.
 */
package com.tibco.ax.gui.bcwebadmin.checker;

import java.util.ArrayList;
import java.util.Iterator;

public class CheckStatus {

    boolean isError = false;
    ArrayList errorList = new ArrayList();

    public CheckStatus() {
        //do nothing
    }

    /**
     * @return Returns the isError.
     */
    public boolean isError() {
        return isError;
    }

    /**
     * @param isError The isError to set.
     */
    public void setError(boolean isError) {
        this.isError = isError;
    }

    public void clearErrorList() {
        errorList = new ArrayList();
    }

    public void appendToErrorList(String error) {
        errorList.add(error);
    }

    public ArrayList getErrorList() {
        return errorList;
    }

    public String getAllErrorAsString() {
        StringBuffer buf = new StringBuffer();
        ArrayList lst = getErrorList();
        Iterator itr = lst.iterator();
        while (itr.hasNext()) {
            // Each message is wrapped in an li element with no escaping and no enclosing list tag,
            // e.g. ["a","b"] gives "<li>a</li><li>b</li>".
            buf.append("<li>" + itr.next() + "</li>");
        }
        return buf.toString();
    }

    public String getAllAsOL() {
        StringBuffer buf = new StringBuffer();
        ArrayList lst = getErrorList();
        Iterator itr = lst.iterator();
        while (itr.hasNext()) {
            buf.append("<DL>" + itr.next() + "</DL>");
        }
        return buf.toString();
    }

    /**
     * Returns normally on a null or empty list; otherwise throws one Exception whose message is
     * the joined li form of all the errors.
     */
    public void containsErrors() throws Exception {
        if (errorList == null) return;
        if (errorList.size() == 0) {
            return;
        }
        throw new Exception(getAllErrorAsString());
    }

    /**
     * This method add all the error of the input CheckStatus object to this CheckStatus error list
     * @param status
     */
    public void addFromAnother(CheckStatus status) {
        if (status == null) return;
        // Messages are cast to String and appended in order; a null status leaves this list
        // unchanged.
        if (status.getErrorList().size()>0) {
            ArrayList lst = status.getErrorList();
            for (int i=0;i<lst.size();i++) {
                this.appendToErrorList(((String)lst.get(i)));
            }
        }
    }


}
