// Stand-in for the Tomcat 5.5 cluster API's Member (catalina-cluster, not on Maven Central): a node of the cluster.
package org.apache.catalina.cluster;

public interface Member {
    String getHost();

    int getPort();
}
