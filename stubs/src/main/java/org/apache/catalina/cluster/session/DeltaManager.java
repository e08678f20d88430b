// Stand-in for the Tomcat 5.5 cluster API's DeltaManager: on a single node it manages sessions as the simple replication manager does.
package org.apache.catalina.cluster.session;

public class DeltaManager extends SimpleTcpReplicationManager {
}
