package com.tibco.ax.fw.webengine.app;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.catalina.core.StandardWrapper;

/**
 * Avoid per-instance state in the application wrapper since single thread
 * instances are flushed periodically
 * 
 */

public class AppWrapper
    extends StandardWrapper
    implements WebConstants {

//  because AppWrapper instances are flushed upon app update, the custom
//  object needs to be static...
    private static Map<String, Object> refObj = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Keys are servlet class names, plus LISTENERBASE for the engine. A second put under the same
     * key replaces the first object.
     */
    static void addObject(String app, Object obj) {
        refObj.put(app, obj);
    }

    static Object removeObject(String app) {
        return refObj.remove(app);
    }

    @Override
    public synchronized Servlet loadServlet() throws ServletException {
        Servlet svlt = super.loadServlet();
        try {

            // The lookup key is the servlet's runtime class name, so an unregistered servlet
            // receives null. Exceptions thrown by either setter are swallowed, and the servlet is
            // still returned.
            if (svlt instanceof ICustomizable) {
                ((ICustomizable) svlt).setCustomObject(refObj.get(svlt.getClass().getName()));
            }

//          engine cross-ref
            if (svlt instanceof AppBase) {
                ((AppBase) svlt).setEngine((WebEngine) refObj.get(WebConstants.LISTENERBASE));
            }

        }
        catch (Exception e) {
//          ignore since this indicates an implementation error...
        }
        return svlt;
    }

}
