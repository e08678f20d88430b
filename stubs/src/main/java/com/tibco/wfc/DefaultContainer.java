// Stand-in for the administration server's web-console framework class com.tibco.wfc.DefaultContainer: a console component that renders itself into a response.
package com.tibco.wfc;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultContainer {
    public DefaultContainer() {
    }

    public void display(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    }
}
