// Stand-in for the Tomcat 5.5 cluster API's ClusterSessionListener: the receiver of session messages, of which this single node gets none.
package org.apache.catalina.cluster.session;

public class ClusterSessionListener {
}
