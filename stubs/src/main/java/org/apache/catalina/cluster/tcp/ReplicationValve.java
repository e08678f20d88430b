// Stand-in for the Tomcat 5.5 cluster API's ReplicationValve: marks each request with whether its session is primary on this node.
package org.apache.catalina.cluster.tcp;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.Session;
import org.apache.catalina.cluster.session.ReplicatedSession;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class ReplicationValve extends ValveBase {
    private boolean mPrimaryIndicator;
    private String mPrimaryIndicatorName = "org.apache.catalina.cluster.tcp.isPrimarySession";
    private String mFilter;

    public void setPrimaryIndicator(boolean indicator) {
        mPrimaryIndicator = indicator;
    }

    public void setPrimaryIndicatorName(String name) {
        mPrimaryIndicatorName = name;
    }

    public void setFilter(String filter) {
        mFilter = filter;
    }

    /**
     * The filter set above is never read, and the valve sends nothing after the request, whereas
     * Tomcat's valve replicates session changes once each request is done, except for URLs matched
     * by the filter.
     */
    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        if (mPrimaryIndicator) {
            Session session = request.getSessionInternal(false);
            if (session instanceof ReplicatedSession) {
                request.setAttribute(mPrimaryIndicatorName,
                        Boolean.valueOf(((ReplicatedSession) session).isPrimarySession()));
            }
        }
        getNext().invoke(request, response);
    }
}
