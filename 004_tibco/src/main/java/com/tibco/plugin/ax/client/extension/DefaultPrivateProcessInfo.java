/*
 * Exposes the infrastructure messages of a private process protocol grammar. The constructor looks
 * up the initiator and responder request and response messages once, by fixed baseline names, and
 * keeps them. The AE class name getters read those kept message infos and give null where one is
 * absent. The two map getters instead query the grammar on each call. The grammar must be non-null
 * at construction, because its name is read there.
 */
package com.tibco.plugin.ax.client.extension;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;

import java.util.Map;

/**
 * An concrete implementation of the {@link PrivateProcessInfo} interface. This
 * implementation assumes that the private process is represented by a private
 * process protocol grammar which includes the infrastructure messages.
 */
public class
DefaultPrivateProcessInfo implements PrivateProcessInfo {

	protected IRepository mRepo;

	protected IProtocolGrammar mProtocolGrammar;

	protected String mProtocolName;

	protected String mSubjectPrefix;

	protected IPrivProcMessageInfo mInReq;
	protected IPrivProcMessageInfo mInResp;
	protected IPrivProcMessageInfo mRespReq;
	protected IPrivProcMessageInfo mRespResp;
	protected IPrivProcMessageInfo mInAck;
	protected IPrivProcMessageInfo mRespAck;
	protected IPrivProcMessageInfo mErr;
	protected IPrivProcMessageInfo mAdv;
	protected Map mBase;
	protected Map mMisc;

	/**
	 * Constructor for the class.
	 * @param cfgMgr 	repository instance
	 * @param grammar the protocol grammar
	 */
	public
	DefaultPrivateProcessInfo(IRepository cfgMgr, IProtocolGrammar grammar) {

		mRepo = cfgMgr;
		mProtocolGrammar = grammar;
		mProtocolName = grammar.getName();
		// Each lookup may return null when the grammar has no baseline message of that name, so
		// every getter below checks for null before using a kept message.
		mInReq = mProtocolGrammar.getPrivProcBaselineMsgInfoByName("INIT_REQ");
		mInResp =
			mProtocolGrammar.getPrivProcBaselineMsgInfoByName("INIT_RSP");
		mRespReq =
			mProtocolGrammar.getPrivProcBaselineMsgInfoByName("RESP_REQ");
		mRespResp =
			mProtocolGrammar.getPrivProcBaselineMsgInfoByName("RESP_RSP");
	}

	/******************************
	 * Inherit Public Methods
	 ******************************/
	public String
	getInitiatorRequestAEClassName() {
		// A missing message yields a null class name rather than a NullPointerException; the same
		// pattern holds for each AE class name getter.
		return (mInReq == null ? null : mInReq.getAEClassName());
	}

	public String
	getInitiatorResponseAEClassName() {
		return (mInResp == null ? null : mInResp.getAEClassName());
	}

	/**
	 * The constructor never assigns mInAck, so this returns null unless a subclass sets the field;
	 * mRespAck and mAdv below behave the same way.
	 */
	public String
	getInitiatorAckAEClassName() {
		return (mInAck == null ? null : mInAck.getAEClassName());
	}

	public String
	getResponderRequestAEClassName() {
		return (mRespReq == null ? null : mRespReq.getAEClassName());
	}

	public String
	getResponderResponseAEClassName() {
		return (mRespResp == null ? null : mRespResp.getAEClassName());
	}

	public String
	getResponderAckAEClassName() {
		return (mRespAck == null ? null : mRespAck.getAEClassName());
	}

	public String
	getAdvisoryAEClassName() {
		return (mAdv == null ? null : mAdv.getAEClassName());
	}

	/**
	 * Returns the kept instance itself, which may be null if the grammar had no INIT_REQ message.
	 */
	public IPrivProcMessageInfo getInitiatorRequestMessageInfo() {
		return mInReq;
	}

	public IPrivProcMessageInfo getInitiatorResponseMessageInfo() {
		return mInResp;
	}

	public IPrivProcMessageInfo getResponderRequestMessageInfo() {
		return mRespReq;
	}

	public IPrivProcMessageInfo getResponderResponseMessageInfo() {
		return mRespResp;
	}

	/**
	 * Not cached: each call asks the grammar for its baseline map afresh, so changes to the
	 * grammar show up here.
	 */
	public Map getBaseMessageInfos() {
		return mProtocolGrammar.getPrivProcBaselineMsgInfos();
	}

	public Map getAdditionalMessageInfos() {
		return mProtocolGrammar.getPrivProcMiscMsgInfos();
	}
}
