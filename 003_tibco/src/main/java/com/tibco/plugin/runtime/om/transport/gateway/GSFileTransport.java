/*
 * Describes a file picked up by a file poller as an inbound transport. Protocol, sender and
 * operation are derived from the file's path below the configured root, laid out as
 * protocol/partner/operation/file. The constructor records the paths, and when a public
 * smart-route manager exists it sends file size, name, large-message flag and protocol to it,
 * keeping the chosen route's smart ID as the cluster name. getBusinessProtocol reruns the path
 * inference on each call and returns null instead of throwing. serialize writes the object with
 * Java serialization, and the transient file and trace are left out.
 */
package com.tibco.plugin.runtime.om.transport.gateway;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IPublicSmartRouteClient;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.cfg.routing.pub.IPublicDecision;
import com.tibco.ax.fw.cfg.routing.pub.IPublicRequest;
import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.inbound.transport.FILETransport;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.BCTrace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class GSFileTransport implements FILETransport, Serializable {
	
    final static long serialVersionUID = -6943284675957458852L;
	
    /**
     * After deserialization _file and _trace are null; the path strings saved beside them still
     * describe the file's location.
     */
    private transient File _file;	
    private String _messageID;
    private String _flavor;

    private String _rootDir;
    private String _fileFullName;
    private String _fileLocation;
    private String _fileName;
    private boolean _isLegacy;
    private MessageData _data;
    private String _clusterName;
    private String _ddtpAddress;
    private transient BCTrace _trace;
    
    private String gatewayInfo = "N/A";
    
    
	public GSFileTransport(File file, String rootDir, MessageData data, String id, String ddtpAddress, BCTrace trace) {
        _file = file;
        _data = data;
        _messageID = id;
        _ddtpAddress = ddtpAddress;
        this.gatewayInfo = ddtpAddress;
        _trace = trace;
        // The infer methods cut _fileFullName at _rootDir.length()+1, which assumes the full name
        // begins with this root followed by one separator.
        _rootDir  = RuntimeUtils.sNormalizeDirPath(rootDir);
        _fileFullName  =  RuntimeUtils.sNormalizeDirPath(_file.getAbsolutePath());
        // getParentFile must not be null, so a file given without any parent directory fails here
        // with a NullPointerException.
        _fileLocation = RuntimeUtils.sNormalizeDirPath(_file.getParentFile().getAbsolutePath());
        _fileName =  RuntimeUtils.sNormalizeDirPath(_file.getName());
		
        IPublicSmartRouteClient router = RuntimeBootstrap.sGetInstance().getPublicSmartRouteMgr();
        if(router!=null) {
        	Vector atts = new Vector();
        	// Each attribute is fetched by name from the router and filled in; getAttribute must
        	// return non-null for all four names.
        	IAttribute att = router.getAttribute(BCTransportType.FILE, "public.routing.file.message.size");
        	att.setValue(_file.length());
        	atts.add(att);
        	att = router.getAttribute(BCTransportType.FILE, "public.routing.file.message.filename");
        	att.setValue(_fileFullName);
        	atts.add(att);
        	att = router.getAttribute(BCTransportType.FILE, "public.routing.file.message.islarge");
        	att.setValue(_data.isMsgAReference());
        	atts.add(att);
        	att = router.getAttribute(BCTransportType.FILE, "public.routing.file.protocol");
        	// getBusinessProtocol works here because _fileFullName and _rootDir are already set;
        	// it yields null when the path has no protocol directory.
        	att.setValue(getBusinessProtocol());
        	atts.add(att);
        	
        	IAttribute[] routeAtts = (IAttribute[])atts.toArray(new IAttribute[]{});
        	IPublicRequest req = router.createRequest(routeAtts,_trace);
        	IPublicDecision dec = router.getRoute(req);
        	if(dec!=null) {
        		// With no decision the cluster name stays null.
        		_clusterName = dec.getSmartID();
        	}
        }
	}
	
	public String inferBusinessProtocol() throws RuntimeTransportException {
        //path:
        String relativeFileLocation = _fileFullName.substring(_rootDir.length()+1);
        int idx = relativeFileLocation.indexOf("/");
        if(idx != -1) {
            String protocolName = relativeFileLocation.substring(0, idx);
            protocolName = maybeMapProtocol(protocolName);//mapping if any from config
            return protocolName;
        }
        else {
            // A file directly in the root has no "/" in its relative path, and so no protocol
            // directory.
            throw new RuntimeTransportException(
                    "Error infering business protocol name. Configured root for file poller="
                    + _rootDir
                    + " Incoming file message=" + _fileFullName
                    + " First directory after configured root needs to be protocol name directory");
        }
    }

    /**
     * Hook for subclasses to rename the protocol taken from the directory; here it is returned
     * unchanged.
     */
    protected String maybeMapProtocol(String prot) {
        return prot;
    }
    
    public String getConfiguredRoot() {
        return _rootDir;
    }

    public String getFileFullName() {
        return _fileFullName;
    }

    public String getFileLocation() {
        return _fileLocation;
    }

    public String getFileName() {
        return _fileName;
    }

    public String inferToPartner() {
        return null;
    }

    public String inferFromPartner() {
        String fromParticipant = null;

        //path:
        String relPath = _fileFullName.substring(_rootDir.length()+1);
        //protocol/partner/operation/msg.xml
        String []parts = StringUtils.split(relPath, "/");
        // StringUtils.split drops empty tokens. More than two parts means at least
        // protocol/partner/file, so parts[1] is the partner; shallower paths give null.
        if(parts.length>2) {
            fromParticipant = parts[1];
        }

        return fromParticipant;
    }

    public String inferOperationID() {
        String opID = null;

        //path:
        String relPath = _fileFullName.substring(_rootDir.length()+1);
        //protocol/partner/operation/msg.xml
        String []parts = StringUtils.split(relPath, "/");
        // Needs protocol/partner/operation/file. Underscores in the operation directory become
        // slashes, so "BC_1.0_Notify" turns into "BC/1.0/Notify".
        if(parts.length>3) {
            opID = parts[2];
            opID = opID.replaceAll("_", "/");
        }
        else {
            // Shallower paths fall back to the default operation.
            opID = "BC/1.0/Notify";
        }

        return opID;
    }

    public String getMessageID() {
        return _messageID;
    }

    public String getGatewayID() {
        return null;
    }

	public String getFcpServerAddress() {
		return _ddtpAddress;
	}

	public String getClusterName() {
		return _clusterName;
	}

    public void setTransportFlavor(String flavor) {
        _flavor = flavor;
    }

    public String getTransportFlavor() {
        return _flavor;
    }
    
    public boolean supportsAuthentication() {
        return false;
    }
    
    public AuthProps getAuthProps(AuthScheme targetScheme) throws AuthenticationException {
        return null;
    }
    
    public boolean isStreamBack () {
        return false;
    }

    public boolean isFileDaemon() {
        return false;
    }

    public MessageData getMessage() {
        return _data;
    }

    public String getBusinessProtocol() {
    	String prop = null;
        
        try {
            // Recomputed from the path on every call; a missing protocol directory yields null
            // rather than an exception.
            prop=inferBusinessProtocol();
        } catch (RuntimeTransportException re) {
        }
        return prop;
    }

    public boolean isLegacy() {
        return _isLegacy;
    }

    public String getType() {
        return "FILE";
    }

    public String getID() {
        return "com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport";
    }

    public String getJobID() {
        // The message ID doubles as the job ID.
        return _messageID;
    }
    
    public String toString() {
        return "Transport id=GatewayTransport, type="+getType()+", for protocol="+getBusinessProtocol();
    }

    public void cleanup() {
        // We don't remove the file.
    }

    public void cleanup(boolean complete) {
        // Ignored
    }
    
    public byte[] serialize() throws IOException {
        // writeObject skips the transient _file and _trace; the constructor's routing step is not
        // repeated when the bytes are read back.
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        ObjectOutput oo = new ObjectOutputStream(out);
        oo.writeObject(this);
        oo.close();
        return out.toByteArray();
    }
    
	public String inferUser() {
		return null;
	}
    
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.inbound.transport.FILETransport#getGatewayInfo()
	 */
	public String getGatewayInfo() {
		// Set from the ddtpAddress constructor argument, the same value getFcpServerAddress
		// returns.
		return this.gatewayInfo;
	}

}
