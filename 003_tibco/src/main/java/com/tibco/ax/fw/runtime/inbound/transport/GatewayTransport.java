package com.tibco.ax.fw.runtime.inbound.transport;

import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.runtime.transport.Transport;

import java.io.Serializable;

/**
 * Container for an incoming message from a remote partner via
 * the gateway service
 *
 */
public interface GatewayTransport extends Transport, Serializable {

    /**
     * Implicitly public static final. Implementations also extend Serializable, so every
     * non-transient field they hold must itself be serializable. getGatewayInfo must be unique per
     * instance because it is used to find that instance again. getGatewayID and getTransportFlavor
     * may return null. getAuthProps throws AuthenticationException when the given scheme is not
     * supported.
     */
    long serialVersionUID = -7169710535817849869L;
	
	/**
	 * return the gateway info string for the transport. This info string can be used to 
	 * locate an instance of GatewayTransport at the execution environemnt of a FCP service
	 * 
	 * @return gateway info - unique string per GatewayTransport instance
	 */
	public String getGatewayInfo();

        /**
         * infer the To partner info of the message
         * 
         * @return the partner info
         */
        public String inferToPartner();
        /**
         * infer the From partner info of the message
         * 
         * @return the partner info
         */
        public String inferFromPartner();
        
        
        /**
         * infer the operation of the message
         *
         * @return operation id
         */
        public String inferOperationID();
        /**
         * Get message id
         * @return message id
         */
        public String getMessageID();
        /**
         * Get gateway id.
         * @return gateway id or null
         */
        public String getGatewayID();
        /**
         * Get FCP server address.
         * @return FCP server address
         */
        public String getFcpServerAddress();
        /**
         * Get cluster name.
         * @return cluster name
         */
        public String getClusterName();
        /**
         * Set transport flavor
         * @param transportFlavor
         */
        public void setTransportFlavor(String transportFlavor);
        /**
         * Get transport flavor. Maybe null.
         * @return String
         */
        public String getTransportFlavor();
        /**
         * check if this transport support authentication
         * 
         * @return true if supports authentication
         */
        public boolean supportsAuthentication();
        /**
         * get the authentication properties for the given authentication scheme
         * 
         * @param authScheme the authentication scheme of interest
         * @return authentication properties for the given authentication scheme
         * @throws AuthenticationException if NO authentication is supported for the given scheme
         */
        public AuthProps getAuthProps(AuthScheme authScheme) throws AuthenticationException;
        /**
         * Determine if it is a stream back scenario.
         * @return true if it is a stream back scenario
         */
        public boolean isStreamBack();
        /**
         * Return true if this is a pick-up scenario.
         */
        public boolean isFileDaemon();
        /**
         * Get client user id.
         */
        public String inferUser();
        
}
