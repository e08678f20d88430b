package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.BCDeploymentModel;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;

/**
 * Inter-component communication store item. Contains
 * several TibRv subjects and JMS service names. They can be then
 * used to send messages to various partitions.
 */
public interface IInterCommInfo extends IStoreItem
{
    /**
     * Returns message suffix for SOME designated message type
     */
    String getMessageSuffix(String type);

    /**
     * Returns deployment model type
     */
    BCDeploymentModel getDeploymentFlavor();

    /**
     * Sets a flavour of deployment for the new configuration. <p/>
     * 
     * Note, that deployment flavour cannot be changed once engine is installed.
     * TibRv subjects will not be updated. To update TibRv subjects
     * {@link IInterCommInfo#setDmzConfig(String, String, String)},
     * {@link IInterCommInfo#setMshConfig(String, String, String)},
     * {@link IInterCommInfo#setBmhConfig(String, String, String)}
     * methods must be called prior to save.
     * 
     * @param f
     *            deployment flavour to set.
     */
    void setDeploymentFlavor(BCDeploymentModel f);

    /**
     * Reports whether DMZ is part of this configuration. Per setDmzMshCommonService, DMZ may also
     * be deployed on its own through Application Delivery.
     */
    boolean getDmzDeployed();

    /**
     * Reports whether MSH is part of this configuration. MSH sits between DMZ and BMH in the
     * transports declared below.
     */
    boolean getMshDeployed();

    /**
     * Reports whether BMH is part of this configuration. Per setBmhPrivProcCommonService, BMH
     * links MSH with the private process engine.
     */
    boolean getBmhDeployed();

    /**
     * Sets the private process engine type for the new configuration. <p/>
     * 
     * Supports RV and JMS transports for now. For other engine types, 
     * UnsupportedOperationException is thrown.
     */
    void setPrivProcType(BCTransportType type);

    /**
     * Gets a private process engine type for the engine
     */
    BCTransportType getPrivProcType();


    /**
     * Sets Common Service for global engine<p/>
     * 
     * If the provided value is empty string,
     * then global is deployed without Common Service.
     * Exception is thrown, if wrong name of Common Service is provided<p/>
     * 
     * To make changes take effect, one have to restart the global engine
     * after the repository is saved.
     * 
     * @param value common service name
     */
    void setGlobalCommonService(String value);

    /**
     * Disconnects MSH from interior Common Service and 
     * connects DMZ to it<p/>
     * 
     * If the provided value is empty string,
     * then DMZ is deployed without Common Service.
     * Exception is thrown, if wrong name of Common Service is provided<p/>
     * 
     * To make changes take effect, one have to restart DMZ
     * after the repository is saved.<p/>
     * 
     * Note: used when deploying DMZ independently, 
     *       see Application Delivery.
     * 
     * @param value common service name
     */
    void setDmzMshCommonService(String value);

    /**
     * Sets interior Common Service between MSH and BMH <p/>
     * 
     * If the provided value is empty string,
     * then there is no Common Service between MSH and BMH 
     * thus DMZ or BMH are deployed separately from each other
     * depending on which Application Delivery archives were used.<p/>
     * 
     * Exception is thrown, if wrong name of Common Service is provided<p/>
     * 
     * To make changes take effect, MSH and BMH engines 
     * must be after the next deployment. There is no need to stop
     * engines, unless they are going to be deployed independently
     * of each other using Application Delivery archives.
     * 
     * @param value common service name
     */
    void setMshBmhCommonService(String value);

    /**
     * Sets Common Service between BMH and private process engine<p/>
     * 
     * If the provided value is empty string,
     * then there is no Common Service between BMH and
     * private process engine thus BMH or private process engine 
     * are deployed separately from each other. However, deployment 
     * will link engines with raw Rendezvous TibRv transport!!!<p/>
     * 
     * Exception is thrown, if wrong name of Common Service is provided<p/>
     * 
     * To make changes take effect, BMH engine 
     * must be after the next deployment. There is no need to stop
     * engines, unless they are going to be deployed independently.
     * 
     * @param value common service name
     */
    void setBmhPrivProcCommonService(String value);

    /**
     * Sets DMZ engine configuration
     * 
     * @param suffix
     * @param brokerIP
     * @param daemon
     * 
     * @see IInterCommInfo#setDeploymentFlavor(BCDeploymentModel)
     */
    void setDmzConfig(String suffix, String brokerIP, String daemon);

    /**
     * Sets MSH engine configuration
     * 
     * @param suffix
     * @param brokerIP
     * @param daemon
     * 
     * @see IInterCommInfo#setDeploymentFlavor(BCDeploymentModel)
     */
    void setMshConfig(String suffix, String brokerIP, String daemon);

    /**
     * Sets BMH engine configuration
     * 
     * @param suffix
     * @param brokerIP
     * @param daemon
     * 
     * @see IInterCommInfo#setDeploymentFlavor(BCDeploymentModel)
     */
    void setBmhConfig(String suffix, String brokerIP, String daemon);

    /**
     * Sets dmz into msh queue name
     *
     * @param queueName
     */
    void setDmzIntoMshQueueName(String queueName);

    /**
     * Sets msh into bmh queue name
     *
     * @param queueName
     */
    void setMshIntoBmhQueueName(String queueName);

    /**
     * Sets bmh out to private process channel name
     *
     * @param cmName
     */
    void setBmhOutToPrivProcCmName(String cmName);

    /**
     * Sets private process into bmh queue name
     *
     * @param queueName
     */
    void setPrivateProcIntoBmhQueueName(String queueName);

    /**
     * Sets bmh into msh queue name
     *
     * @param queueName
     */
    void setBmhIntoMshQueueName(String queueName);

    /**
     * Returns transport describing the link from DMZ to MSH
     */
    ITibrvTransport getDmzOutToMsh();

    /**
     * Returns transport describing the link from client (e.g. SI) to DMZ In
     */
    ITibrvTransport getDmzIntoMsh();

    /**
     * Returns transport describing the link from MSH to DMZ
     */
    ITibrvTransport getMshOutToDmz();

    /**
     * Returns transport describing the link from MSH to BMH
     */
    ITibrvTransport getMshOutToBmh();

    /**
     * Returns TibRv MessageTransport representing BMH In
     */
    ITibrvTransport getBmhIntoMsh();

    /**
     * Returns TibRv MessageTransport describing the connection between MSH and BMH
     */
    ITibrvTransport getMshIntoBmh();

    /**
     * Returns TibRv MessageTransport describing the connection between BMH and MSH
     */
    ITibrvTransport getBmhOutToMsh();

    /**
     * Returns MessageTransport describing the BMH to PrivateProcesses subject
     */
    IChannelInfo getBmhOutToPrivProc(BCTransportType type);

    /**
     * Returns MessageTransport describing the PrivateProcesses to BMH In subject
     */
    IChannelInfo getPrivProcIntoBmh(BCTransportType type);

    /**
     * Returns TibRv MessageTransport used for repository alerts 
     */
    ITibrvTransport getRepositoryUpdateAlert();

    /**
     * Returns JMS data structure describing the transport settings for 
     * inter-component messages. This method throws exception if 
     * PrivProcType of this InterComm instance is not TRANSPORT_JMS.
     */
    IJmsTransport getInterComponentJMS();

    /**
     * Returns JMS data structure describing the transport settings for 
     * inter-component messages between private process and
     * GW in DMZ
     */
    IJmsTransport getInterComponentJMSInDMZ();

    /**
     * Returns true, if private process communicates with SI via 
     * GW located in DMZ, false otherwise
     */
    boolean useInterComponentJMSInDMZ();
}
