/*
 * Holds the settings of an FTP channel as named properties on the inherited store item: each
 * getter reads a property through asString, asBool, asInt or asLong, and each setter writes it
 * with setProperty. The password is also cached in a transient field, so later reads skip the
 * property lookup. The channel's flow direction decides whether it counts as configured for GET
 * (inbound) or PUT (outbound). exp writes the stored settings as attributes of an "FtpTransport"
 * element, records the attached file in the export descriptor and appends the element to the given
 * parent if there is one.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCFtpConstant;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCScriptEngineConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.MiscUtil;

import org.w3c.dom.Element;

//
// Implements an FTP Channel.
//
public class OmFtpTransport extends OmChannelInfo implements IFtpTransport {

	/**
	 * The FTP transport type's string form, used as the component id by the public constructors;
	 * subclasses pass their own id through the protected constructors.
	 */
	public static final String CID = BCTransportType.FTP.toString();
	/**
	 * Password cache, filled lazily by getPassword or directly by setPassword; being transient,
	 * Java serialization leaves it out, so it is refilled from the property after deserialization.
	 */
	private transient String m_pwd;
	
	public OmFtpTransport() { this(CID); }
	protected OmFtpTransport(String cid) { super(cid); }
	
	public OmFtpTransport(OmStoreItem p, String alias) { this(p, alias, CID); }
	protected OmFtpTransport(OmStoreItem p, String alias, String cid) { 
		super(p,alias,cid); 
	}
			

	public BCTransportType getFlavor() { return BCTransportType.FTP; }
    /**
     * Returns forPublic unchanged: the channel is routable for the public side and not for the
     * private one.
     */
    public boolean isRoutable(boolean forPublic) { return forPublic; }
    	
    /**
     * The six public routing attribute names below are turned into descriptors for the FTP
     * transport type.
     */
    public IRADescriptor[] getRoutingAttributeNames() {
    	String[] attributeNames = {
					"public.routing.ftp.message.size",
					"public.routing.ftp.message.filename",
					"public.routing.ftp.message.sendertp",
					"public.routing.ftp.message.receivertp",
					"public.routing.ftp.issecure",
					"public.routing.ftp.protocol"
    	};
    	return buildDescriptors(BCTransportType.FTP,attributeNames);
    }
																				
    public boolean isConfiguredForGET() {
    	// Any flow other than INBOUND gives false here, and any flow other than OUTBOUND gives
    	// false in isConfiguredForPUT.
    	return (BCFlowDirection.INBOUND == getFlow());
    }
    
    public boolean isConfiguredForPUT() {
    	return (BCFlowDirection.OUTBOUND == getFlow());
    }
    
	public String getUsername() {	
		return asString("username");
	}
	
	public void setUsername(String user) {		
		setProperty("username",user);
	}
    	
	/**
	 * The property is read only while the cache is null, so a stored null password is looked up
	 * again on every call; any failure is rethrown wrapped in BCSecurityException.
	 */
	public String getPassword() {	
		try {
			if (m_pwd==null){
				m_pwd = asString("password");
			}
			return m_pwd;
		} catch (Exception e) {
			throw new BCSecurityException(e);
		}
	}
	
	/**
	 * The property gets a blank in place of null, but the cache keeps the raw argument, so after
	 * setPassword(null) getPassword returns null until the object is reloaded.
	 */
	public void setPassword(String pwd) {
		try {
			setProperty("password",MiscUtil.nullToBlank(pwd));
			m_pwd=pwd;
		} catch (Exception e) {
			throw new BCSecurityException(e);
		}
	}
    
	public  IUploadedFile getScriptsFile() {		
		return getFile(); 
	}

	/**
	 * The file is kept twice: as the item's file via setFile, which needs an OmUploadedFile (any
	 * other IUploadedFile fails the cast), and as the "FtpScriptsFile" property.
	 */
	public void setScriptsFile(IUploadedFile f) { 
		setFile((OmUploadedFile)f);		
		this.setProperty("FtpScriptsFile", f);
	}


	/**
	 * The mode is stored as its string form (a blank for null) and converted back with fromString
	 * on each read.
	 */
	public BCFtpConstant getTransferMode() {	
		return BCFtpConstant.fromString(asString("FtpTransferMode")); 
	}


	public void setTransferMode(BCFtpConstant m) {
		setProperty("FtpTransferMode",MiscUtil.nullToBlank(m));
	}

    public BCIOMaskOption getMaskOption() {	
		return BCIOMaskOption.fromString(asString("maskOption")); 
	}


	public void setMaskOption(BCIOMaskOption o) {
		setProperty("maskOption",MiscUtil.nullToBlank(o));		
	}


	public String getMaskProperties() {	return asString("FtpMaskProperties"); }
	public void setMaskProperties(String mask) {
		setProperty("FtpMaskProperties", mask); 
	}

	public boolean getFullFilePath() {	return asBool("IncludeFileFullPath"); }
	public void setFullFilePath(boolean del) { setProperty("IncludeFileFullPath",Boolean.toString(del)); }

	public boolean getDeleteRemoteFile() {	return asBool("FtpGetIfFileDeleteOk"); }
	public void setDeleteRemoteFile(boolean del) { setProperty("FtpGetIfFileDeleteOk",Boolean.toString(del)); }

	public int getStartTime() { return asInt("StartTime"); }
	/**
	 * Times, intervals and retry settings are boxed into Integer or Long properties and read back
	 * with asInt or asLong.
	 */
	public void setStartTime(int timeInSeconds) { setProperty("StartTime",new Integer(timeInSeconds)); }

	public int getEndTime() { return asInt("EndTime"); }
	public void setEndTime(int timeInSeconds) { setProperty("EndTime",new Integer(timeInSeconds)); }

	public long getPollingInterval() { return asLong("FtpGetPollingInterval"); }
	public void setRetryCount(int tries) { setProperty("retryCount",new Integer(tries)); }
	public int  getRetryCount() { return asInt("retryCount"); }
	public void setRetryInterval(int secs) { setProperty("retryInterval",new Integer(secs)); }
	public int  getRetryInterval() { return asInt("retryInterval"); }


	public void setPollingInterval(long intervalInSeconds) { setProperty("FtpGetPollingInterval",new Long(intervalInSeconds)); }

    public boolean getPgpSign() 		{ return asBool("sign"); }
	public void 	setPgpSign(boolean signed) 		{ this.setProperty("sign",signed); }
    public boolean getPgpEnc() 			{ return asBool("encrypt"); }
	public void 	setPgpEnc(boolean encrypted) 	{ this.setProperty("encrypt", encrypted); }
	public boolean getPgpCompress() 	{ return asBool("compress"); }
	public void 	setPgpCompress(boolean compressed) { this.setProperty("compress",compressed); }
	public String getPgpCompressionAlgo() 	{ return asString("compressionAlgorithm"); }
	public void setPgpCompressionAlgo(String compressionAlgorithm) { this.setProperty("compressionAlgorithm", compressionAlgorithm);}
	public boolean getPgpAsciiArmor() 	{ return asBool("asciiArmour"); }
	public void setPgpAsciiArmor(boolean asciiArmour) { this.setProperty("asciiArmour", asciiArmour); }
	public boolean isRequirePgpProcessing() { return asBool("requirePgpProcessing"); }
	public void setRequirePgpProcessing(boolean requirePgpProcessing) { this.setProperty("requirePgpProcessing",requirePgpProcessing); }
	public String getPgpInboundPolicy() { return asString("pgpInboundPolicy"); }
	public void setPgpInboundPolicy(String policy) { this.setProperty("pgpInboundPolicy",policy); }

	/**
	 * After the inherited clone work, the "FtpScriptsFile" property is pointed again at the file
	 * this object now holds, keeping the two copies in step.
	 */
	protected void onClone() {
		super.onClone();
		IUploadedFile uf = getFile();
		this.setProperty("FtpScriptsFile", uf);
	}
	
    /**
     * Builds the "FtpTransport" element. The password is exported through encodeClearText rather
     * than as stored, and the mask option and transfer mode attributes are left out when they are
     * null.
     */
    public Element exp(Element element, XDesc descr) throws B2BException {
		Element rootElem=getExportRoot(element,"FtpTransport");
		rootElem.setAttribute("username",getUsername());
		rootElem.setAttribute("password",MiscUtil.encodeClearText(getPassword()));
		
	    BCIOMaskOption mo = getMaskOption();
		if (mo!=null) rootElem.setAttribute("maskOption",mo.toString());
		
	    BCFtpConstant m = getTransferMode();
		if (m!=null) rootElem.setAttribute("FtpTransferMode",m.toString());
		
		rootElem.setAttribute("FtpMaskProperties", getMaskProperties());
		
		OmUploadedFile ul = (OmUploadedFile)getScriptsFile();
		if (ul != null) rootElem.setAttribute("FtpScriptsFile", ul.getName());

		// ftp get stuff
		rootElem.setAttribute("StartTime", Long.toString(getStartTime()));
		rootElem.setAttribute("EndTime", Long.toString(getEndTime()));
		rootElem.setAttribute("FtpGetPollingInterval", Long.toString(getPollingInterval()));
		rootElem.setAttribute("FtpGetIfFileDeleteOk", getDeleteRemoteFile() ? "true" : "false");
		rootElem.setAttribute("IncludeFileFullPath", getFullFilePath() ? "true" : "false");
		// Integer values are widened to long here; Long.toString gives the same digits, so 30 is
		// written as "30".
		rootElem.setAttribute("retryCount", Long.toString(getRetryCount()));
		rootElem.setAttribute("retryInterval", Long.toString(getRetryInterval()));
		
		// pgp stuff
		rootElem.setAttribute("requirePgpProcessing",isRequirePgpProcessing() ? "true":"false");
		rootElem.setAttribute("pgpInboundPolicy",getPgpInboundPolicy());
		rootElem.setAttribute("sign", getPgpSign() ? "true" : "false");
		rootElem.setAttribute("encrypt", getPgpEnc() ? "true" : "false");
		rootElem.setAttribute("compress", getPgpCompress() ? "true" : "false");
		rootElem.setAttribute("compressionAlgorithm", getPgpCompressionAlgo());
		rootElem.setAttribute("asciiArmour", getPgpAsciiArmor() ? "true" : "false");

		// The GUID goes into "_file", and the file is put into the descriptor's file map under
		// that GUID, so the same file used by several items is held only once.
		ul = getFile(); 
		if (ul != null) {
 			rootElem.setAttribute("_file", ul.getGUID());
 			descr.getFiles().put(ul.getGUID(), ul); 			
 		}
		rootElem.setAttribute("FtpScriptsEngine", getScriptsEngine().toString());
		defaultExport(rootElem,descr);
		// With a null parent the element is returned unattached, and the caller must place it.
		if (element!=null) element.appendChild(rootElem);

		return rootElem;
	}
	
    public BCScriptEngineConstant getScriptsEngine() {
    	return BCScriptEngineConstant.fromString(asString("FtpScriptsEngine"));
    }
    
	public void setScriptsEngine(BCScriptEngineConstant f) {
		 setProperty("FtpScriptsEngine", MiscUtil.nullToBlank(f));
	}
	

}
