/*
 * Sends ebMS3 pull requests for one hibernated two-way or push-and-pull transaction, with the gap
 * between sends growing, and stops after a configured number of sends. On each timer tick, run
 * asks isTimeSendRequest whether the current interval has passed since lastSendingTime. If so, it
 * calls sendPullRequest, doubles the interval and counts the send. sendPullRequest reloads the
 * hibernated transaction and message. It stops early if the stored transaction is already marked
 * pull-complete; otherwise it builds a request map from the stored outbound context and passes it
 * to BoCommunicator.
 */
package com.tibco.ax.ebms3.runtime.pf;

import com.tibco.ax.ebms3.hibernate.EBMS3Hibernation;
import com.tibco.ax.ebms3.hibernate.EBMS3MessageHibernation;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebxml.runtime.EBXMLRequestMsgData;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.util.BCTrace;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PullingTask extends TimerTask {
	private EBMS3TransactionContext trContext;
	private int count = 1;
	/**
	 * Number of sends after which run stops. The 3 is always replaced in the constructor by
	 * trContext.getPullingTimes().
	 */
	private int maxRerty = 3;
	/**
	 * Incremented by run after every sendPullRequest call, including calls that returned early or
	 * failed. While it is 0, isTimeSendRequest sends without waiting.
	 */
	private int pullingCount = 0;
	/**
	 * Shared by all instances. Each constructor overwrites it, so getTimer returns the timer
	 * passed most recently.
	 */
	private static Timer timer;
	private Timer pullTimer;
	private int maxPullInterval;// unit:second
	private int pullInterval;// unit:second
	private BCTrace trace;
	private long lastSendingTime;// unit:millisecond
	/**
	 * Current wait in seconds. It starts at pullInterval, and run doubles it after each send while
	 * the doubled value stays within maxPullInterval.
	 */
	private int curtInterval;

	public PullingTask(EBMS3TransactionContext trContext, Timer timer, BCTrace trace) {
		this.trContext = trContext;
		maxPullInterval = trContext.getMaxPullingInterval();
		pullInterval = trContext.getPullingInterval();
		maxRerty = trContext.getPullingTimes();
		PullingTask.timer = timer;
		this.pullTimer = timer;
		this.trace = trace;
		curtInterval = pullInterval;
	}

	@Override
	public void run() {
		try {
			DateFormat formatter = DateFormat.getDateTimeInstance();
			if (trace.isDebug())
				System.out.println("Start pulling, and the time is:  ++++   " + formatter.format(new Date()));
			// The first tick always sends. With pullInterval 10 and maxPullInterval 60, the wait
			// after the first send is 20, then 40, and stays 40 because 80 exceeds 60. A send only
			// happens on a tick, so the real gap can be longer.
			if(isTimeSendRequest()){
				sendPullRequest();
				if(curtInterval*2<=maxPullInterval)
					curtInterval= curtInterval*2;
				pullingCount++;				
			}
			count++;
			// Checked after the send step, so a limit of 0 or less still allows one request. The
			// persisted flag is the one sendPullRequest reads back from hibernation.
			if ((pullingCount) >= maxRerty) {
				trContext.setPullComplete(true);
				EBMS3Hibernation.updateHibernation(trContext.getHibernationID(),
						trContext, trContext.getHibernationTimeout(), trace);
				cancel();
				// This stops the timer this task was given, not the one passed most recently.
				pullTimer.cancel();
			}
		} catch (Exception e) {
			// Printed rather than rethrown, since an exception escaping a TimerTask's run ends the
			// java.util.Timer thread and all of its tasks.
			e.printStackTrace();		
		}
	
	}

	public void sendPullRequest() {
		lastSendingTime = System.currentTimeMillis();
		TransactionContext tc = null;
		EBMS3MessageHibernation mh = null;
		try {
			tc = EBMS3Hibernation.fetchHiberTransaction(
					trContext.getHibernationID(), trace);
			boolean complete = false;
			// A stored pull-complete flag removes both the transaction and message records and
			// cancels this task; run still counts the call.
			if (tc instanceof EBMS3TransactionContext) {
				complete = ((EBMS3TransactionContext) tc).getPullComplete();
				if (complete) {
					EBMS3Hibernation.deleteHibernation(trContext
							.getHibernationID(), trace);
					EBMS3Hibernation
							.deleteHibernation(trContext
									.getMessageHibernationID(), trace);
					cancel();
					return;
				}
			}

			mh = EBMS3Hibernation.fetchHiberMessage(trContext
					.getMessageHibernationID(), trace);
		} catch (Exception e) {
			e.printStackTrace();
			trace
					.debug("Error when fetch hibernation for two-way/push-and-pull : "
							+ e.getMessage());
			cancel();
			return;
		}
		Object packageMessage = mh.getPackageMessage();
		EBMS3OBMsgContext messageContext = null;
		if (packageMessage instanceof EBMS3OBMsgContext)
			messageContext = (EBMS3OBMsgContext) packageMessage;
		trContext.setPushPullState(1);
		if (trContext.isHostInitiated())
			trContext.setCurrentStatus(1);
		else
			trContext
					.setCurrentStatus(1024);

		HashMap msgMap = new HashMap();
		msgMap.put("standardID", "ebMS3");
		msgMap.put("messageID", BCMimeMessage.getRFC2822MsgID());
		msgMap.put("tpName", messageContext.getTpName());
		msgMap.put("mpc", messageContext.getMpc());
		msgMap
				.put(
						"closure",
						"<B2BClosure><systemClosure>-bEi43K4JRONEUYCBWQcftlEbtQ</systemClosure></B2BClosure>");

		// Setting the Operation ID;

		String pullReq = "tibco.com/EBMS Pull Request/1.0/Pull Request";
		msgMap.put("operationID", pullReq);

		// This map is added even when empty. Passwords go as String.getBytes output, which uses
		// the platform default charset.
		HashMap token = new HashMap();
		if (messageContext.getAuthorizationToken() != null) {
			if (messageContext.getAuthorizationToken().getUser() != null)
				token.put("userName", messageContext.getAuthorizationToken()
						.getUser());
			if (messageContext.getAuthorizationToken().getPassword() != null) {
				token.put("password", messageContext.getAuthorizationToken()
						.getPassword().getBytes());
			}
		}
		msgMap.put("authorizationToken", token);

		// Unlike the authorization token, this map is added only when an authentication token
		// exists, and userName is put even if null.
		HashMap tokenca = new HashMap();
		if (messageContext.getAuthenticationToken() != null) {

			tokenca
					.put("userName", messageContext.getAuthenticationToken()
							.getUser());
			if (messageContext.getAuthenticationToken().getPassword() != null)
				tokenca.put("password", messageContext.getAuthenticationToken()
						.getPassword().getBytes());

			msgMap.put("authenticationToken", tokenca);
		}
		msgMap.put("HibernationID", messageContext.getMessageID());

		try {

			IDecision mDecision = null;
			RuntimeExtension runtimeExtension = RuntimeExtension
					.sFetchExtension("ebMS3");
			if (runtimeExtension != null) {
				String tpName = messageContext.getTpName();
				String opID = messageContext.getOperationID();
				messageContext.getHostID();
				mDecision = runtimeExtension
						.getSmartRouteInformation(
								null,
								messageContext
										.getDirection(),
								tpName,
								messageContext
										.getFromParticipantName(),
								opID);
			}

			EBXMLRequestMsgData ebRequest = new EBXMLRequestMsgData(msgMap,
					messageContext, "ebMS3", "InitiatorRequest",
					"INITIATOR.REQUEST", BoCommunicator.BO_COMM_QOS_CERTIFIED_QUEUE, null);
			BoCommunicator.sSendMsg(ebRequest, messageContext, trace);

		} catch (Exception e) {
			trace
					.debug("Error when sending pull reqeust of two-way/push and pull: "
							+ e.getMessage());
		}
	}

	public void setNum(int n) {
		count = n;
	}

	/**
	 * Compares elapsed milliseconds with curtInterval in seconds. With curtInterval 20, a tick
	 * 19,500 ms after the last send returns false and one at 20,000 ms returns true.
	 */
	private boolean isTimeSendRequest() {
		boolean isTime = false;

		if (pullingCount == 0)
			isTime = true;
		else {
			long curtTime = System.currentTimeMillis();
			if ((curtTime - lastSendingTime) >= (curtInterval*1000)) {
				isTime = true;
			}

		}

		return isTime;
	}

	public static Timer getTimer() {
		return timer;
	}

}
