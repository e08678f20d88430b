package com.tibco.ax.ebxml.simulator;

import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Processes a single incoming ebXML message received on an accepted socket.
 * An instance of this thread is started by ServerThread for each accepted
 * connection; it answers with acknowledgments, receipts and responses as
 * configured.
 */

public class ServerWorkThread extends Thread {
	static Logger logger = Logger.getLogger(ServerWorkThread.class);
	private Socket m_socket;
	/**
	 * These flags are set once per message in run and read by the process methods, so run must
	 * fill them before calling any of those.
	 */
	private boolean isRequest, isReceipt, isMSHAck, isSyncReply, isAckRequested,isResponse, isMessageError;

	/**
	 * Constructor to construct an instance of ServerWorkThread and initializes
	 * the m_socket instance variable.
	 */
	public ServerWorkThread(Socket s) {
		setDaemon(true);
		setName("ServerWorkThread");
		m_socket = s;
	}

	/**
	 * Reads the message from the socket, classifies it and sends the
	 * configured replies. The socket is closed afterwards.
	 */
	public void run() {
		try {
			EBXMLMSMessage ebmsg = SimulatorUtil.readSocket(m_socket);
			Props.setRecvDate(new Date());
			
			this.isRequest = ebmsg.isRequest();
			this.isReceipt = ebmsg.isRecieptOnly();
			this.isMSHAck = ebmsg.isMshAckOnly();
			this.isSyncReply = ebmsg.getSyncReply() != null;
			this.isAckRequested = ebmsg.getAckRequested() != null;
			// Anything that is not a request, receipt-only or ack-only message counts as a
			// response.
			this.isResponse = !isRequest && !isReceipt && !isMSHAck;
			this.isMessageError = "MessageError".equals(ebmsg.getMessageHeader().getAction())? true : false;
			
			// Since isResponse covers every other case, this branch takes ack-only messages and
			// MessageError. They get only the 204 reply and no signal of their own.
			if((!isRequest && !isReceipt && !isResponse) || isMessageError){
				post200OK(m_socket);
			}else if (isRequest) {// Request
				// The ack goes first, so a synchronous ack is written on the inbound socket before
				// the receipt or response.
				processAck(ebmsg);
				processReceipt(ebmsg);
				processResponse(ebmsg);
			}else if (isReceipt) {// Receipt
				processAck(ebmsg);
			}else if (isResponse) {// Response
				processAck(ebmsg);
				processReceipt(ebmsg);
			}
		} catch (Exception ex) {
			// Failures are only printed. The finally block still closes the socket.
			System.out.println("Message Send Error:" + ex.getMessage());
		} finally {
			if (m_socket != null) {
				try {
					m_socket.close();
				} catch (IOException e) {
					logger.error("Socket close failed: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * A synchronous ack is written back on the inbound socket. Otherwise the inbound connection
	 * gets the 204 reply, unless a synchronous response is due on it, and the ack goes out on a
	 * new async socket.
	 */
	private void processAck(EBXMLMSMessage ebmsg) throws Exception{
		/*No ack requested*/
		if(!isAckRequested){
			if(!isSyncResponse())
				post200OK(m_socket);
		}		
		else if(isRequest){/*Request*/
			if(SimulatorConst.MSHSIGNALONLY.equalsIgnoreCase(Props.getReqaction_general_syncmode())
					&& isSyncReply){
				this.post(ebmsg, m_socket, SimulatorConst.Ack_Message+"_sync", true);
			}else{
				if(!isSyncResponse())
					post200OK(m_socket);
				this.post(ebmsg, SimulatorUtil.createAsyncSocket(Props.getEnable_transport()), SimulatorConst.Ack_Message, false);
			}
		}else if(isReceipt){/*Receipt*/
			if(isSyncReply){
				this.post(ebmsg, m_socket, SimulatorConst.Ack_Message+"_sync", true);
			}else{
				post200OK(m_socket);
				this.post(ebmsg, SimulatorUtil.createAsyncSocket(Props.getEnable_transport()), SimulatorConst.Ack_Message, false);
			}
		}else if(!isMessageError){/*Response*/
			if(isSyncReply){
				this.post(ebmsg, m_socket, SimulatorConst.Ack_Message+"_sync", true);
			}else{
				post200OK(m_socket);
				this.post(ebmsg, SimulatorUtil.createAsyncSocket(Props.getEnable_transport()), SimulatorConst.Ack_Message, false);
			}
		}
	}
	
	private void processReceipt(EBXMLMSMessage ebmsg) throws Exception{
		/*
		 * Signal only: send a receipt asynchronously for requests or
		 * responses when configured to do so.
		 */
		if((isRequest && Props.isReqaction_signal_requireReceiptAck())|| //
				(isResponse && Props.isRespaction_signal_resquireReceiptAck())){
			this.post(ebmsg, SimulatorUtil.createAsyncSocket(Props.getEnable_transport()), SimulatorConst.Receipt_Message, false);
		}
	}

	private void processResponse(EBXMLMSMessage ebmsg) throws Exception{
		// A response is sent only when the configured operation id matches a response payload key,
		// ignoring case.
		if(isRequest && isResponselist()){
			// In responseOnly mode the response goes back on the inbound socket, and only if the
			// MSH ack setting is "always".
			if(SimulatorConst.RESPONSEONLY.equalsIgnoreCase(Props.getReqaction_general_syncmode())){
				if(SimulatorConst.ALWAYS.equalsIgnoreCase(Props.getRespaction_signal_resquireMSHAck()))
					this.post(ebmsg, m_socket, SimulatorConst.Response_Message+"_ack", true);
			}else{
				this.post(ebmsg, SimulatorUtil.createAsyncSocket(Props.getEnable_transport()), SimulatorConst.Response_Message, false);
			}
		}
	}
	
	/**
	 * The status is a SimulatorConst message name, possibly with a suffix, e.g. Ack_Message +
	 * "_sync" gives "ack_sync".
	 */
	private void post(EBXMLMSMessage ebmsg, Socket s, String status, boolean sync){
		MessageSender sender = new MessageSender(ebmsg, s);
		sender.setMsgStatus(status);
		sender.postMessage(sync);
	}
	
	/**
	 * This returns false for an empty table or a null operation id.
	 */
	private boolean isResponselist(){
		boolean flag = false;
		String opid = Props.getTrans_opid();
		Hashtable<String, String> rtable = Props.getResponse_payload();
		Enumeration<String> enu = rtable.keys();
		while(enu.hasMoreElements()){
			String key = enu.nextElement();
			if(key.equalsIgnoreCase(opid)){
				flag = true;
				break;
			}
		}
		
		return flag;
	}
	
	private boolean isSyncResponse(){
		return isRequest && isResponselist()
				&& SimulatorConst.RESPONSEONLY.equalsIgnoreCase(Props.getReqaction_general_syncmode())
				&& SimulatorConst.ALWAYS.equalsIgnoreCase(Props.getRespaction_signal_resquireMSHAck());
	}
	
	/**
	 * This writes a 204 status with no body. Write errors are logged and not rethrown, so callers
	 * carry on, and run closes the socket.
	 */
	private void post200OK(Socket socket)throws IOException{
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(socket.getOutputStream());
			os.write("HTTP/1.1 204 No Content\r\n".getBytes());
			os.write("Server: ebXML TPSimulator\r\n".getBytes());
			os.write(("Date: " + new Date().toString() + "\r\n").getBytes());
			os.write("Connection: close\r\n\r\n".getBytes());
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	}
}
