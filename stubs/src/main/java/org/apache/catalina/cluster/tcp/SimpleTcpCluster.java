// Stand-in for the Tomcat 5.5 cluster API's SimpleTcpCluster: a single-node cluster that holds its parts and managers and replicates nothing.
package org.apache.catalina.cluster.tcp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Cluster;
import org.apache.catalina.Container;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Manager;
import org.apache.catalina.cluster.deploy.FarmWarDeployer;
import org.apache.catalina.cluster.mcast.McastService;
import org.apache.catalina.cluster.session.ClusterSessionListener;
import org.apache.catalina.cluster.session.SimpleTcpReplicationManager;
import org.apache.catalina.util.LifecycleBase;

public class SimpleTcpCluster extends LifecycleBase implements Cluster {
    private String mClusterName;
    private String mProtocol;
    private Container mContainer;
    private boolean mDefaultMode = true;
    private ReplicationTransmitter mSender;
    private ReplicationListener mReceiver;
    private McastService mMembership;
    private FarmWarDeployer mDeployer;
    private final List<ClusterSessionListener> mListeners = new ArrayList<ClusterSessionListener>();
    private final Map<String, Manager> mManagers = new HashMap<String, Manager>();

    public void setDefaultMode(boolean defaultMode) {
        mDefaultMode = defaultMode;
    }

    public void setClusterSender(ReplicationTransmitter sender) {
        mSender = sender;
    }

    public void setClusterReceiver(ReplicationListener receiver) {
        mReceiver = receiver;
    }

    public void setMembershipService(McastService service) {
        mMembership = service;
    }

    public void setClusterDeployer(FarmWarDeployer deployer) {
        mDeployer = deployer;
    }

    public void addClusterListener(ClusterSessionListener listener) {
        mListeners.add(listener);
    }

    public synchronized void addManager(String name, Manager manager) {
        if (mManagers.put(name, manager) != manager) {
            fireLifecycleEvent("after_manager_register", manager);
        }
    }

    public String getInfo() {
        return getClass().getName();
    }

    public String getClusterName() {
        return mClusterName;
    }

    public void setClusterName(String name) {
        mClusterName = name;
    }

    public void setContainer(Container container) {
        mContainer = container;
    }

    public Container getContainer() {
        return mContainer;
    }

    public void setProtocol(String protocol) {
        mProtocol = protocol;
    }

    public String getProtocol() {
        return mProtocol;
    }

    /**
     * Always builds a SimpleTcpReplicationManager, whereas Tomcat's cluster loads its configured
     * manager class, which defaults to DeltaManager.
     */
    public Manager createManager(String name) {
        SimpleTcpReplicationManager manager = new SimpleTcpReplicationManager();
        manager.setName(name);
        return manager;
    }

    public void registerManager(Manager manager) {
        addManager(manager.getContainer() == null ? manager.toString() : manager.getContainer().getName(), manager);
    }

    public synchronized void removeManager(Manager manager) {
        if (mManagers.values().remove(manager)) {
            fireLifecycleEvent("after_manager_unregister", manager);
        }
    }

    /**
     * Does nothing here, whereas Tomcat's cluster uses this call to drive its deployer and to keep
     * its sender's connections alive.
     */
    public void backgroundProcess() {
    }

    @Override
    protected void initInternal() throws LifecycleException {
    }

    /**
     * Only the state changes here, whereas Tomcat's cluster starts its sender, receiver and
     * membership service when it starts.
     */
    @Override
    protected void startInternal() throws LifecycleException {
        setState(LifecycleState.STARTING);
    }

    @Override
    protected void stopInternal() throws LifecycleException {
        setState(LifecycleState.STOPPING);
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
    }
}
