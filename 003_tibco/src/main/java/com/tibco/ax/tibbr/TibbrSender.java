package com.tibco.ax.tibbr;

import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.tibbr.bean.TibbrConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a partner related error message, sent to the back office, to the partner's
 * subject on the Tibbr host. Posting is best effort: failures are traced only.
 */
public class TibbrSender {

	protected MessageContext mMsgContext;
	protected RequestMsgData mDataSource;
	protected BCTrace mTrace;

	public TibbrSender(MessageContext msgContext, RequestMsgData dataSource, BCTrace trace) {
		mMsgContext = msgContext;
		mDataSource = dataSource;
		mTrace = trace;
	}

	/**
	 * @return whether the message is posted: an error message of a partner whose
	 *         posting is enabled for the message's protocol
	 */
	protected boolean isToPost() {
		TibbrConfig config = mDataSource.getTibbrConfig();
		String suffix = mDataSource.getReqISuffix();
		return config != null && config.isEnabled()
				&& suffix != null && suffix.startsWith("ERROR")
				&& config.isProtocolEnabled(mDataSource.getProtocolName());
	}

	protected String createMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append(mDataSource.getProtocolName()).append(' ').append(mDataSource.getReqISuffix());
		if (mMsgContext != null && mMsgContext.getTransactionID() != null)
			sb.append(" transaction ").append(mMsgContext.getTransactionID());
		sb.append(": ").append(mDataSource.getData());
		return sb.toString();
	}

	public void send() {
		String host = TibbrRuntimeExtension.getHostURL();
		if (host == null || !isToPost())
			return;
		HttpURLConnection conn = null;
		try {
			byte[] body = ("subject=" + URLEncoder.encode(mDataSource.getTibbrConfig().getSubject(), "UTF-8")
					+ "&message=" + URLEncoder.encode(createMessage(), "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(host).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int code = conn.getResponseCode();
			if (mTrace != null && mTrace.isDebug())
				mTrace.debug("Tibbr post to " + host + " returned " + code);
		} catch (Exception e) {
			if (mTrace != null)
				mTrace.error(e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
