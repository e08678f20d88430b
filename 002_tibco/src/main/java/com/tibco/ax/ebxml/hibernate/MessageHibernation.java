/*
 * Carries an outbound ebXML package message as a hibernatable TransactionContext. It keeps its own
 * hibernation ID, the store key, separate from the transaction ID it reports, and sets the
 * protocol name ebXML on every instance.
 */
package com.tibco.ax.ebxml.hibernate;

import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.util.UUIDHexGenerator;

public class MessageHibernation extends TransactionContext {
	
	private static final long serialVersionUID = 2245953860139841317L;

	protected String hibernationID;
	protected String transactionID;
	protected Object packageMessage;

	   public MessageHibernation(String hibernationID, String transactionID, Object packageMessage) {
		   this.hibernationID = hibernationID;
		   this.transactionID = transactionID;
		   this.packageMessage = packageMessage;
		   this.setProtocolName("ebXML");
    }
	   
	   /**
	    * The ID is generated after delegating because this(...) must come first; the fresh ID per
	    * instance is what hibernateMessage returns to callers.
	    */
	   public MessageHibernation(String transactionId, Object packageMessage) {		   
		   this(null, transactionId, packageMessage);
		   hibernationID = UUIDHexGenerator.newUUID();
	   }
	   
	   public String getHibernationID() {
		   return hibernationID;
	   }
	   
	   public void setHibernationID(String hibernationID) {
		   this.hibernationID = hibernationID;
	   }

		public Object getPackageMessage() {
			return packageMessage;
		}

		public void setPackageMessage(Object packageMessage) {
			this.packageMessage = packageMessage;
		}

		/**
		 * Backed by this class's own field, as is the setter below.
		 */
		@Override
		public String getTransactionID() {
			return transactionID;
		}

		@Override
		public void setTransactionID(String transactionID) {
			this.transactionID = transactionID;
		}
}
