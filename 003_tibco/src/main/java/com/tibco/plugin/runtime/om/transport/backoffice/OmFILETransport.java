/*
 * Describes a file-poller event as back-office message data. init accepts only create or modify
 * events and reads the file's full name, name, location, configured root and size. It looks up the
 * business protocol for the configured root in the runtime configuration and opens the file as the
 * resend stream. The infer methods then derive the participant and operation from the path below
 * the trimmed root, and the content type and encoding from the file, each falling back to a fixed
 * default. The setters overwrite the same fields that init fills.
 */
package com.tibco.plugin.runtime.om.transport.backoffice;

import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.outbound.transport.FILETransport;
import com.tibco.ax.fw.runtime.transport.BoTransportException;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class OmFILETransport extends OmBoTransport implements FILETransport, Serializable {

	static final long serialVersionUID = 34811383087740734L;

	public String getConfiguredRoot() {
		return mConfiguredRoot;
	}

	public String getFileFullName() {
		return mFullName;
	}

	public String getFileLocation() {
		return mLocation;
	}

	public String getFileName() {
		return mFileName;
	}

	public int getContentSize() {
		return mContentSize;
	}

	private String mFullName;
	private String mFileName;
	private String mLocation;
	private String mConfiguredRoot;

	private String mOrgConfiguredRoot;
	private int mContentSize;

	private String gatewayInfo = "N/A";

	public OmFILETransport(String ttype, boolean isRequest, Object rawMsg,
			BCTrace trace) throws RuntimeTransportException {
		super(ttype, isRequest, rawMsg, trace);
	}

	protected final MessageData init(BCTrace trace) throws BoTransportException {

		XiNode rootNode = (XiNode) mRawMsg;
		XiNode fpOutputNode = XiChild.getChild(rootNode, ExpandedName.makeName(
				"http://www.tibco.com/namespaces/tnt/plugins/file", "EventSourceOuputNoContentClass"));
		String action = XiChild.getString(fpOutputNode, ExpandedName
				.makeName("action"));
		// Any other action value throws. The action must be present, since equals is called on it
		// directly.
		if (action.equals("create")
				|| action.equals("modify")) {
			XiNode fileInfo = XiChild.getChild(fpOutputNode, ExpandedName
					.makeName("fileInfo"));
			mFullName = RuntimeUtils.sNormalizeDirPath(XiChild.getString(
					fileInfo, ExpandedName.makeName("fullName")));
			mFileName = XiChild.getString(fileInfo, ExpandedName
					.makeName("fileName"));
			mLocation = RuntimeUtils.sNormalizeDirPath(XiChild.getString(fileInfo,
					ExpandedName
							.makeName("location")));
			mOrgConfiguredRoot = XiChild.getString(fileInfo, ExpandedName
					.makeName("configuredFileName"));
			// we need to normalize root because
			// the locations having \ will be normalized
			String fileRoot = null;
			fileRoot = RuntimeUtils.sNormalizeDirPath(mOrgConfiguredRoot);
			if (fileRoot.endsWith("/")) {
				fileRoot = fileRoot.substring(0, fileRoot.length() - 1);
			}
			if (fileRoot.indexOf("*") != -1) {
				fileRoot = fileRoot.substring(0, fileRoot.lastIndexOf("/"));
			}
			// inferBusinessProtocol, called next, looks up the untrimmed mOrgConfiguredRoot, not
			// this value, and throws if no protocol is configured for it.
			mConfiguredRoot = fileRoot;
			// root does not end with /
			mBusinessProtocol = inferBusinessProtocol();
			String sizeString = XiChild.getString(fileInfo, ExpandedName
					.makeName("size"));
			// parseInt throws NumberFormatException for a missing or non-numeric size, and for
			// sizes above Integer.MAX_VALUE.
			mContentSize = Integer.parseInt(sizeString);
		} else {
			throw new BoTransportException(" Invalid Business event " + action
					+ " for OB FILE Poller");
		}
		// The open is tried up to four times. The first three failures each wait one second as
		// retry goes 3, 2, 1, and the fourth failure, with retry at 0, throws. An interrupted
		// sleep is ignored and the loop goes on.
		int retry = 3;
		while (true) {
			try
			{
				// The open stream becomes the resend payload that removeRawResendData hands out.
				mRawResendMsg = new FileInputStream(mFullName);
				break;
			} catch (FileNotFoundException e)
			{
				if (retry-- > 0) {
					try
					{
						Thread.sleep(1000);
					} catch (Exception iex)
					{
					}       
				} else {
					throw new BoTransportException(
							"Error creating file input stream", e);
				}
			}
		}
		return new MessageData(mFullName, true);
	}

	protected void validate() throws BoTransportException {

	}

	/**
	 * Maps the untrimmed configured root to a protocol through the configuration reader. A missing
	 * mapping, or a protocol with a null name, throws instead of returning null.
	 */
	public String inferBusinessProtocol() throws BoTransportException {
		String businessProtocol = null;

		IConfigReader reader = RuntimeBootstrap.sGetInstance()
				.getConfigHandle().getAnonymousReader();
		// According to configuration get protocol name
		IProtocolGrammar gr = reader.getProtocolFromOBFilePollerDir(
				mOrgConfiguredRoot);
		if (gr != null) {
			businessProtocol = gr.getName();
		}
		if (businessProtocol == null) {
			throw new BoTransportException(
					"Error infering business protocol name. Configured root for file poller="
							+ mConfiguredRoot
							+ " Could not find this location configured for any protocol, Deployment inconsistency");
		}
		return businessProtocol;
	}

	/**
	 * Return to-participant infer from root directory
	 */
	public String inferToParticipant() {
		// mFullName must start with mConfiguredRoot followed by a separator. Example: root /in and
		// file /in/partnerA/a.xml give relPath partnerA/a.xml and segments [partnerA, a.xml], so
		// the result is partnerA. A file directly under the root has one segment and yields null.
		String toParticipant = null;
		// Consider that ToParticipant is the first level(if possible) after the
		// configured root
		String relPath = mFullName.substring(mConfiguredRoot.length() + 1);
		// Split the relative Path
		String[] enums = StringUtils.split(relPath, "/");
		if (enums.length > 1) {
			toParticipant = enums[0];
		}

		return toParticipant;
	}

	/**
	 * Return content-type infer from content itself
	 */
	public String inferContentType(BCTrace trace) {

		String contentType = null;
		try {
			if (mFullName != null) {
				File file = new File(mFullName);
				// A missing file also reports length 0, so missing and empty files both skip
				// detection and get application/octet-stream.
				if (file.length() > 0)
				{
					contentType = RuntimeUtils.sInferContentType(file);
				}
			}
		} catch (Exception e) {
			trace.trace(e);
		}

		if (contentType == null)
		{
			contentType = "application/octet-stream";
		}
		return contentType;
	}

	/**
	 * Returns encoding of the message file
	 */
	public String inferEncoding(BCTrace trace) {
		String encoding = null;
		
		try {
 			if (mFullName != null) {
 				encoding = RuntimeUtils.sFindEncoding(mFullName);
			}
		} catch (Exception e) {
			trace.trace(e);
		}
		
		if (encoding == null) {
			encoding = "UTF-8"; //default encoding
		}
		return encoding;
	}
	
	/**
	 * Return operation ID infer from the file path
	 */
	public String inferOperationID() {
		// Example: root /in and file /in/partnerA/Order_Submit/a.xml give three segments and the
		// result Order/Submit. Two cases give BC/1.0/Notify: a second segment containing a dot, as
		// in /in/partnerA/v1.0/a.xml, and a path with fewer than three segments. split drops empty
		// tokens, so doubled slashes add no segments.
		String opID = null;
		// Consider that opID is the second level(if possible) after the configured root
		String relPath = mFullName.substring(mConfiguredRoot.length() + 1);
		// Split the relative Path
		String[] enums = StringUtils.split(relPath, "/");
		int size = enums.length;
		if (size >= 3 && enums[1].indexOf(".") == -1) {
			opID = enums[1].replaceAll("_","/");
		}else {
			opID = "BC/1.0/Notify";
		}
		return opID;
	}

	public void cleanup() {
		super.cleanup();
	}

	public void setOrigConfiguredRoot(String origConfigRoot) {
		mOrgConfiguredRoot = origConfigRoot;
	}

	public void setConfiguredRoot(String configRoot) {
		mConfiguredRoot = configRoot;
	}

	public void setContentSize(int size) {
		mContentSize = size;
	}

	public void setFileFullName(String fullName) {
		mFullName = fullName;
	}

	public void setFileLocation(String location) {
		mLocation = location;
	}

	public void setFileName(String name) {
		mFileName = name;
	}

	/**
	 * The field is private and assigned only at declaration, so this always returns N/A.
	 */
	public String getGatewayInfo() {
		return gatewayInfo;
	}
}
