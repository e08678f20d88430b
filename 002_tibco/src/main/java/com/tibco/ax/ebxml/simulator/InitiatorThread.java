/*
 * Sends initiator traffic on its own thread. In abnormal mode it posts ebXMLMessage.txt from the
 * document path once; otherwise it posts msgPerThread generated requests, each on a new socket for
 * the configured transport.
 */
package com.tibco.ax.ebxml.simulator;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class InitiatorThread extends Thread {
	static Logger logger = Logger.getLogger(InitiatorThread.class);

	public InitiatorThread() {
		this.setName("InitiatorThread");
	}

	public void run() {
		String transport = Props.getEnable_transport();
		try {
			if (Props.isAbnormalMessage()) {
				InputStream is = SimulatorUtil.readFile(Props.getInitiator_docpath() + "/ebXMLMessage.txt");
				MessageSender sender = new MessageSender(SimulatorUtil.createAsyncSocket(transport));
				sender.setMsgStatus("request");
				sender.postMessage(is);
				logger.info("Abnormal Transaction Finished");
			} else {
				int msgs = Props.getInitiator_msgPerThread();
				// A zero or negative count sends nothing.
				for (int i = 0; i < msgs; i++) {
					MessageSender sender = new MessageSender(SimulatorUtil.createAsyncSocket(transport));
					sender.setMsgStatus("request");
					sender.postMessage(false);
				}
			}
		}
		catch (FileNotFoundException ex) {
			logger.error(ex.getMessage());
		} catch (InterruptedException ex) {
			logger.error(ex.getMessage());
		}
		catch (Exception ex) {
			logger.error(ex.getMessage());
		}
	}

}
