package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.BCDeploymentModel;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;

/**
 * This interface represents system interaction.
 */
public interface IInterCommInfo extends IStoreItem {

    /**
     * Getter names give the direction. XOutToY is the sending talkbox of X. XIntoY is the Y-in
     * queue that X writes to. For example, getDmzOutToMsh and getDmzIntoMsh form the DMZ-to-MSH
     * link, and getMshOutToDmz is its reverse.
     */
    public String getMessageSuffix(String suffix);

    // Returns the deployment flavor of the DMZ components cluster
    // configuration.
    // @return BCDeploymentModel
    public BCDeploymentModel getDeploymentFlavor();

    // Store the deployment flavor for DMZ components in the
    // global configuration registry.
    // @param type The deployment flavor for DMZ component configuration.
    public void setDeploymentFlavor(BCDeploymentModel type);

    // Check whether DMZ shell talkbox has been deployed.
    // @return boolean.
    public boolean getDmzDeployed();

    // Check whether Msh shell talkbox has been deployed.
    // @return boolean.
    public boolean getMshDeployed();

    // Check whether BMH shell talkbox has been deployed.
    // @return boolean.
    public boolean getBmhDeployed();

    // Stores the transport type of the private processor talkbox.
    // @param type Transport type of the private processor talkbox.
    public void setPrivProcType(BCTransportType type);

    // Returns the transport type of the private processor talkbox.
    // @return BCTransportType
    public BCTransportType getPrivProcType();

    // Stores the default common service by which multiple cluster members
    // shall be clustered together.
    // @param svc Name of the default common service.
    public void setGlobalCommonService(String svc);

    // Stores the common service by which DMZ and MSH cluster members shall
    // be clustered.
    // @param svc Name of the common service.
    public void setDmzMshCommonService(String svc);

    // Stores the common service by which MSH and BMH cluster members shall
    // be clustered.
    // @param svc Name of the common service.
    public void setMshBmhCommonService(String svc);

    // Stores the common service by which BMH and Private Processor cluster
    // members shall be clustered.
    // @param svc Name of the common service.
    public void setBmhPrivProcCommonService(String svc);

    // Stores DMZ->MSH cluster member shell talkbox configuration.
    // @param svc Name of the common service by which DMZ and MSH cluster
    // members shall be clustered.
    // @param deploy Deployment type.
    public void setDmzConfig(String svc, String deploy, String opt2);

    // Stores MSH->BMH cluster member shell talkbox configuration.
    // @param svc Name of the common service by which MSH and BMH cluster
    // members shall be clustered.
    // @param deploy Deployment type.
    public void setMshConfig(String svc, String deploy, String opt);

    // Stores BMH cluster member shell talkbox configuration.
    // @param svc Name of the common service for BMH cluster members.
    // @param deploy Deployment type.
    public void setBmhConfig(String svc, String deploy, String opt);

    // Stores MSH-in queue name.
    // @param qname Name of the messaging queue with which DMZ cluster
    // member shall communicate.
    public void setDmzIntoMshQueueName(String qname);

    // Stores BMH-in queue name.
    // @param qname Name of the messaging queue with which MSH cluster
    // member shall communicate.
    public void setMshIntoBmhQueueName(String qname);

    // Stores private processor-in CM name.
    // @param cname Name of the messaging CM with which BMH cluster member
    // shall communicate.
    public void setBmhOutToPrivProcCmName(String cname);

    // Stores private processor-in queue name.
    // @param qname Name of the messaging queue with which Private
    // Processor cluster member shall communicate.
    public void setPrivateProcIntoBmhQueueName(String qname);

    // Stores MSH-in queue name.
    // @param qname Name of the messaging queue with which BMH cluster
    // member shall communicate.
    public void setBmhIntoMshQueueName(String qname);

    // Get the configuration parameters for DMZ->MSH shell talkbox of a DMZ
    // cluster member.
    // @return Tibrv talkbox parameters.
    public ITibrvTransport getDmzOutToMsh();

    // Get the configuration parameters for MSH-in messaging queue.
    // @return Tibrv talkbox parameters.
    public ITibrvTransport getDmzIntoMsh();

    // Get the configuration parameters for MSH->DMZ shell talkbox of an MSH
    // cluster member.
    // @return Tibrv talkbox parameters.
    public ITibrvTransport getMshOutToDmz();

    // Get the configuration parameters for MSH->BMH shell talkbox of an MSH
    // cluster member.
    // @return Tibrv talkbox parameters.
    public ITibrvTransport getMshOutToBmh();

    // Get the configuration parameters for MSH-in messaging queue.
    // @return Tibrv talkbox parameters.
    public ITibrvTransport getBmhIntoMsh();

    // Get the configuration parameters for BMH-in messaging queue.
    // @return Tibrv talkbox parameters.
    public ITibrvTransport getMshIntoBmh();

    // Get the configuration parameters for BMH->MSH shell talkbox of a BMH
    // cluster member.
    // @return Tibrv talkbox parameters.
    public ITibrvTransport getBmhOutToMsh();

    // Get the configuration parameters for BMH->Private Processor messaging
    // CM talkbox.
    // @return channel info
    public IChannelInfo getBmhOutToPrivProc(BCTransportType transportType);

    // Get the configuration parameters for Private Processor->BMH messaging
    // queue talkbox.
    // @return channel info
    public IChannelInfo getPrivProcIntoBmh(BCTransportType transportType);

    // Get the configuration parameters for repository update alerts.
    // @return Tibrv talkbox parameters.
    public ITibrvTransport getRepositoryUpdateAlert();
}
