/*
 * Carries one daemon action between components: a caller-chosen id, the action, optional
 * parameters and file modes, plus sender, partner, session and gateway details filled in through
 * setters. Instances are Serializable, but the async listener is transient, so a deserialized
 * event arrives without one and needs setAsyncListener again. resurrect copies routing fields from
 * a message context only where they are still null, and toString prints the whole event as
 * labelled lines for logging.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor.impl;

import com.tibco.ax.fw.runtime.impl.InteractiveIBMessageContext;
import com.tibco.ax.fw.runtime.transport.daemons.AsyncTarget;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.Action;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.FileMode;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.UUID;

/**
 * Base class for BusinessConnect daemon events
 */
public abstract class BcEvent implements Serializable {

    /**
     * Fixed serial id; changing it makes events written with the old value fail to deserialize.
     */
    private static final long serialVersionUID = -3709439462564771773L;
	/**
	 * The transfer code uses this id both as the event id and as the tunnel id, so replies and
	 * tunnels are matched by it.
	 */
	private String id; // will be unique, we can use for matching the response
	private Action action;
    private Object params; // will trasfer to partner
    private FileMode[] mode;
	private String senderAddress;
	private InetAddress remoteAddress;
    private String TPName;
    /**
     * Transient, so it is not written during serialization and is null on the receiving side.
     */
    private transient AsyncTarget asyncListener;
	private String user;
	private String sessionID;
	private boolean secure;
	private String gsGroup;
	private String gsHost;
	private String mHiberKey;
	private String gsSessionID;
	private String mToHost;
    private String jmxPort;

	/**
	 * Returns a fresh random UUID in its 36-character text form, suitable as the id argument of
	 * the constructors.
	 */
	public static String generateEventID() {
		return UUID.randomUUID().toString();
	}

	public BcEvent(String id, Action action) {
		this(id, action, null);
	}

	public BcEvent(String id, Action action, Object params) {
		this(id, action, params, null);
	}

	/**
	 * The constructors above pass null for params and mode. The mode array is stored as given, so
	 * later changes the caller makes to it show through getMode.
	 */
	public BcEvent(String id, Action action, Object params, FileMode[] mode) {
		this.id = id;
		this.action = action;
		this.params = params;
		this.mode = mode;
    }

	public String getId() {
		return id;
	}

	public Action getAction() {
		return action;
	}

	public Object getParams() {
        return params;
	}
	
	public void setParams(Object params)
	{
		this.params=params;
	}

    public FileMode[] getMode() {
        return mode;
    }

    /**
     * Use for async patterns. Will set the pipe for async invocations.
     * @return the pipe. Its up to both sites to know where go with it and who reads and who writes .
     */
    public AsyncTarget getAsyncListener() {
        return asyncListener;
    }

    public void setAsyncListener(AsyncTarget asyncListener) {
        this.asyncListener = asyncListener;
    }

    /**
     * Null fields print as "null". ToHost is printed unless it equals "_default_host_", so a null
     * ToHost is still printed. Params and FileMode appear only when non-null. For two modes the
     * tail looks like "FileMode: [ A B  ] " and ends without a newline.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Id: [ ").append(id).append(" ]\n");
		sb.append("sessionid: [ ").append(sessionID).append(" ]\n");
		sb.append("user: [ ").append(user).append(" ]\n");
        sb.append("TPName: [ ").append(TPName).append(" ]\n");
        if (!"_default_host_".equals(mToHost))
            sb.append("ToHost: [ ").append(mToHost).append(" ]\n");
        sb.append("HiberKey: [ ").append(mHiberKey).append(" ]\n");
        sb.append("action: [ ").append(action).append(" ]\n");
        sb.append("GSService: [ ").append(gsGroup).append(" ]\n");
        sb.append("GSHost: [ ").append(gsHost).append(" ]\n");
		sb.append("From address: [ ").append(remoteAddress).append(" ]\n");
		sb.append("SenderAddress: [ ").append(senderAddress).append(" ]\n");
        sb.append("Secure: [ ").append(secure).append(" ]\n");
        if (params != null) {
            sb.append("Params: [ ").append(params).append(" ]\n");
        }
		if (mode != null) {
			sb.append("FileMode: [ ");
			for (FileMode fm : mode) {
				sb.append(fm.toString()).append(" ");
			}
			sb.append(" ] ");
		}
        return sb.toString();
    }

    public String getUser() {
        return user;
    }

    public void setUser( String user ) {
        this.user = user;
	}

    public String getSenderAddress() {
        return senderAddress;
    }

    public void setSenderAddress( String senderAddress ) {
        this.senderAddress = senderAddress;
	}

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID( String sessionID ) {
        this.sessionID = sessionID;
	}

	public void setTPName(String tPName)
	{
		TPName=tPName;
	}
	public String getTPName()
	{
		return TPName;
	}
	
	public void setRemoteAddress(InetAddress remoteAddress) {
		this.remoteAddress=remoteAddress;
	}
	
	
	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setSecure(boolean comeInBySecure) {
		this.secure=comeInBySecure;
	}

    public boolean isSecure() {
        return secure;
    }
    
    public void setGSGroup(String value) {
    	gsGroup=value;
    }
    
    public String getGSGroup() {
    	return gsGroup;
    }

	public void setGSHost(String gsGroupHost) {
		gsHost=gsGroupHost;
	}
	
	public String getGSHost() {
		return gsHost;
	}

	public void setGSSessionID(String sessionID) {
		gsSessionID= sessionID;
		
	}
	public String getGSSessionID() {
		return gsSessionID;
	}
	
	/**
	 * Fills only fields that are still null, so values set explicitly on the event win. TPName
	 * comes from the sending participant and ToHost from the receiving one. Session, secure,
	 * sender and address fields are left untouched.
	 */
	public void resurrect(InteractiveIBMessageContext mMessageContext) {
		if (getTPName()==null) {
			setTPName(mMessageContext.getFromParticipantName());
		}
		if (getUser()==null) {
			setUser(mMessageContext.getUser());
		}
		if (getGSGroup()==null) {
			setGSGroup(mMessageContext.getGsGroup());
		}
		if (getGSHost()==null) {
			setGSHost(mMessageContext.getGshost());
		}
		if (getToHost()==null) {
			setToHost(mMessageContext.getToParticipantName());
		}
	}

	public String getHiberKey() {
		return mHiberKey;
	}

	public void setHiberKey(String hiberKey) {
		this.mHiberKey = hiberKey;
		
	}

	public void setToHost(String PartnerName) {
		this.mToHost=PartnerName;
	}
	public String getToHost() {
		return mToHost;
	}

    public String getJmxPort() {
        return jmxPort;
    }

    public void setJmxPort( String jmxPort ) {
        this.jmxPort = jmxPort;
    }
}
