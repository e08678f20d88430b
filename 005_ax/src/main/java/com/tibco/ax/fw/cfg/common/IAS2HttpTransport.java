package com.tibco.ax.fw.cfg.common;

/**
 * AS2 transport
 */
public interface IAS2HttpTransport extends IHttpTransport{

	/** 
	 * routing option key
	 */
	public final static String ROUTING_MSG_AS2FROM = "public.routing.http.msg.as2from";

	/** 
	 * routing option key
	 */
	public final static String ROUTING_MSG_AS2TO = "public.routing.http.msg.as2to";

	
	/**
	 * @return Returns the return receipt url ( in fully qualified url format ).
	 */
	public String getReturnReceiptUrl();

	/**
	 * @param url
	 *            The return receipt url to set ( in fully qualified url format )
	 */
	public void setReturnReceiptUrl(String url);

	/**
	 * @return Returns the as2from
	 */
	public String getAS2From();

	/**
	 * @param as2from
	 *            the as2from to set
	 */
	public void setAS2From(String as2from);

	/**
	 * @return Returns the as2to
	 */
	public String getAS2To();

	/**
	 * @param as2to
	 *            the as2to to set
	 */
	public void setAS2To(String as2to);

	/**
	 * @return Returns the mime subject
	 */
	public String getMimeSubject();

	/**
	 * @param string
	 *            the mime subject to set
	 */
	public void setMimeSubject(String string);

	/**
	 * @return AS2 nrr flag
	 */
	public boolean getNRR();

	/**
	 * @param nrr
	 *            the nrr to set
	 */
	public void setNRR(boolean nrr);

	/**
	 * @return The signature indicator
	 */
	public boolean getSign();

	/**
	 * @param sign
	 *            the signature indicator to set
	 */
	public void setSign(boolean sign);

	/**
	 * @return The encryption indicator
	 */
	public boolean getEncrypt();

	/**
	 * encryption
	 */
	public void setEncrypt(boolean encrypt);

	/**
	 * @return AS2 compression flag
	 */
	public boolean getCompress();

	/**
	 * compression
	 */
	public void setCompress(boolean compress);

	/**
	 * @return Returns the compression choice
	 */
	public BCAS2Constant getCompressionChoice();

	/**
	 * @param compressionChoice
	 *            the compression choice to set
	 */
	public void setCompressionChoice(BCAS2Constant compressionChoice);

	/**
	 * @return the Receipt record
	 */
	public BCAS2Constant getRequestReceipt();

	/**
	 * @param requestReceipt
	 *            the Receipt record to set
	 */
	public void setRequestReceipt(BCAS2Constant requestReceipt);

	/**
	 * @return Receipt timeout value
	 */
	public long getReceiptTimeout();

	/**
	 * @param receiptTimeout
	 *            the Receipt timeout value to set
	 */
	public void setReceiptTimeout(long receiptTimeout);

}
