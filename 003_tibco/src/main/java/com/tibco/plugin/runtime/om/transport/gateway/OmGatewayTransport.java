/*
 * Base class for inbound gateway transports. The constructor builds the message through
 * OmTransport, gives it a message ID, records the FCP server host when the message is a reference,
 * and then asks the public smart router for a cluster name. A static block decides once, from the
 * server's BC properties, whether routing is enabled; that flag is shared by every instance.
 * Subclasses supply operation and partner inference and fill the route attributes, while the other
 * GatewayTransport methods return fixed defaults. When routing is on, route needs mRouter, set by
 * initRouter, which init calls, and mRouteAtts to be in place before it runs.
 */
package com.tibco.plugin.runtime.om.transport.gateway;

import com.tibco.ax.fw.cfg.common.IPublicSmartRouteClient;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.cfg.routing.pub.IPublicDecision;
import com.tibco.ax.fw.cfg.routing.pub.IPublicRequest;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.GtwyTransportException;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferPoint;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.UUIDHexGenerator;
import com.tibco.plugin.runtime.om.transport.OmTransport;

public abstract class OmGatewayTransport extends OmTransport implements GatewayTransport {

    static final long serialVersionUID = -5947284365957455057L;

    protected String mMessageID;

    private String mFcpServerAddress;
    /**
     * Stays null unless route gets a non-null decision from the router.
     */
    private String mClusterName = null;

    protected transient IPublicSmartRouteClient mRouter;
    /**
     * Static, so a single value is shared by all instances; initRouter can switch it off for every
     * later transport too.
     */
    protected static transient boolean bRouterEnabled = false;
    static {
        //  Use one-time static initialization to figure out if
        //  the router is enabled or not.
        IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
        // Each step of the configuration lookup is guarded, so a missing repository, system store,
        // server info or property set leaves routing disabled instead of throwing.
        ISystemStore ss = (repo == null) ? null : repo.getSystemStore();
        IServerInfo si = (ss == null) ? null : ss.getServerInfo();
        IServerProperties props = (si == null) ? null : si.getBcProperties();
        if ( props != null ) {
            bRouterEnabled = props.isPublicSmartRouteEnabled();
        }
    }
    /**
     * Filled by subclasses and passed as is to the router's createRequest; like mRouter it is
     * transient, so neither is kept when the object is serialized.
     */
    protected transient IAttribute[] mRouteAtts;

    protected String mFlavor;

    public OmGatewayTransport(String ttype, Object transportData, BCTrace trace)
        throws RuntimeTransportException {
        this(ttype, transportData, null, trace);
    }

    public OmGatewayTransport(String ttype, Object transportData, BufferPoint binaryContent, BCTrace trace)
        throws RuntimeTransportException {
        super(ttype, transportData, binaryContent, null, GatewayTransport.class.getName(), trace);

        // The field has no initializer, so a value assigned while the superclass constructor ran
        // is kept; only when none was set is a new UUID hex string generated.
        if (mMessageID == null) {
            mMessageID = UUIDHexGenerator.newUUID();
        }

        // The FCP host is only computed for messages held by reference; for inline messages
        // getFcpServerAddress returns null.
        if (getMessage().isMsgAReference()) {
            String hostPortStr = RuntimeBootstrap.sGetInstance().getProperty("gatewayProperties/server/fcpHostPort");
            mFcpServerAddress = calcDdtpAddress(hostPortStr);
        }
        // Routing runs last, once the message, ID and route attributes set up during construction
        // are available.
        route(trace);
    }

    /**
     * Protected hook for subclasses; the default returns whatever MiscUtil.parseHost gives for the
     * configured host:port text.
     */
    protected String calcDdtpAddress(String hostPortStr) {
        return MiscUtil.parseHost(hostPortStr);
    }

    /**
     * Only prepares the router and extracts no message; subclasses call this first and then build
     * the MessageData themselves.
     */
    protected MessageData init(BCTrace trace)
        throws GtwyTransportException {
        initRouter();
        //  No message extracted yet, just return null.
        return null;
    }

    /**
     * A null business protocol is the only failure: a protocol given later at runtime is allowed
     * as long as one was extracted or inferred here.
     */
    protected void validate()
        throws GtwyTransportException {
        //
        // The business protocol may be specified at runtime, so only
        // require that one could be extracted or inferred.
        //
        if (mBusinessProtocol == null) {
            throw new GtwyTransportException("Business protocol could not be extracted or inferred; type = " + mType);
        }
    }

    protected String inferOperationIDFromSubject(String subject) {
        //  Some resources put the operation ID in the subject
        //  literal; extract it from there.
        return MiscUtil.inferPropertyFromSubject(subject, "operationID");
    }

    /**
     * With routing enabled, builds a request from mRouteAtts, and the decision's smart ID becomes
     * the cluster name; a null decision leaves the cluster name unchanged.
     */
    protected void route(BCTrace trace) {
        if (bRouterEnabled) {
            IPublicRequest req = mRouter.createRequest(mRouteAtts, trace);
            IPublicDecision dec = mRouter.getRoute(req);
            if (dec != null) {
                setClusterName(dec.getSmartID());
            }
        }
    }

    public String inferToPartner() {
        return null;
    }

    public abstract String inferOperationID();

    public abstract String inferFromPartner();

    public String getMessageID() {
        return mMessageID;
    }

    public String getGatewayID() {
        return null;
    }

    public String getGatewayInfo() {
        return "N/A";
    }

    public String getFcpServerAddress() {
        return mFcpServerAddress;
    }

    public String getClusterName() {
        return mClusterName;
    }

    public void setTransportFlavor(String flavor) {
        mFlavor = flavor;
    }

    public String getTransportFlavor() {
        return mFlavor;
    }

    public boolean supportsAuthentication() {
        return false;
    }

    public AuthProps getAuthProps(AuthScheme scheme)
        throws AuthenticationException {
        return null;
    }

    public boolean isStreamBack() {
        return false;
    }

    public boolean isFileDaemon() {
        return false;
    }

    public String inferUser() {
        return null;
    }

    /**
     * Returns true for every user name and password without checking them.
     */
    public boolean authenticate(String username, String pwd) {
        return true;
    }

    protected void setClusterName(String name) {
        mClusterName = name;
    }

    /**
     * If the runtime has no public smart route manager, the shared static flag is cleared, which
     * turns routing off for this and all later instances.
     */
    protected void initRouter() {
        mRouter = RuntimeBootstrap.sGetInstance().getPublicSmartRouteMgr();
        if ( mRouter == null ) {
            bRouterEnabled = false;
        }
    }
}
