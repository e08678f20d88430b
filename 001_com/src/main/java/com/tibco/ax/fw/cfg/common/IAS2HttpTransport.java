package com.tibco.ax.fw.cfg.common;

/**
 * The class sets the HTTP transport information. The transport information would be needed for both
 * client and server side operations.
 * 
 */
public interface IAS2HttpTransport extends IHttpTransport
{
	/**
	 * Implementations add the AS2 settings on top of the HTTP transport ones. The sign scheme is
	 * read back as BCConstants.SignScheme but set from a String. Compression has both an on/off
	 * flag and a BCAS2Constant choice, so a caller enabling it sets both. The receipt timeout is
	 * in seconds. Changing the text of either routing key breaks any code that uses the literal
	 * key rather than the constant.
	 */
	public static final String ROUTING_MSG_AS2FROM = "public.routing.http.msg.as2from";
	/**
	 * This is the receiver id key. It differs from ROUTING_MSG_AS2FROM only in its last segment,
	 * and the two must stay distinct.
	 */
	public static final String ROUTING_MSG_AS2TO = "public.routing.http.msg.as2to";

	/**
	 * Returns the AS2 transport return receipts URL
	 */
	public String getReturnReceiptUrl();

	/**
	 * Sets the AS2 transport return receipts URL
	 * 
	 * @param returnReceiptUrl
	 *            the return receipts url
	 */
	public void setReturnReceiptUrl(String returnReceiptUrl);

	/**
	 * Gets the AS2 sender Id
	 * 
	 * @return the AS2 sender id
	 */
	public String getAS2From();

	/**
	 * Sets the AS2 sender Id
	 * 
	 * @param as2From
	 *            the as2 sender id
	 */
	public void setAS2From(String as2From);

	/**
	 * Gets the AS2 receiver id
	 * 
	 * @return the AS2 receiver id
	 */
	public String getAS2To();

	/**
	 * Sets the AS2 receiver id
	 * 
	 * @param as2To
	 *            the as2 receiver id
	 */
	public void setAS2To(String as2To);

	/**
	 * Gets the mime subject
	 */
	public String getMimeSubject();

	/**
	 * Sets the mime subject
	 * 
	 * @param mimeSubject
	 *            the mime subject
	 */
	public void setMimeSubject(String mimeSubject);

	/**
	 * Gets the request non-repudiation receipt.
	 */
	public boolean getNRR();

	/**
	 * Sets the request non-repudiation receipt.
	 * 
	 * @param nrr
	 *            the non-repudiation receipt request
	 */
	public void setNRR(boolean nrr);

	/**
	 * Gets whether to sign the AS2 messages
	 * 
	 * @return true if need to sign the message; else false
	 */
	public boolean getSign();

	/**
	 * Sets whether to sign the AS2 messages
	 * 
	 * @param sign
	 *            true if the message needs to be signed; else false
	 */
	public void setSign(boolean sign);

	/**
	 * Gets the signing scheme type.
	 */
	public BCConstants.SignScheme getSignScheme();

	/**
	 * Signing scheme setter.
	 * 
	 * @param scheme
	 *            the scheme
	 */
	public void setSignScheme(String scheme);

	/**
	 * get the RSA Encryption Scheme
	 */
	public String getRSAEncryptionScheme();

	/**
	 * Set the RSA Encryption Scheme
	 * 
	 * @param encryptionScheme
	 *            RSA Encryption Scheme
	 */
	public void setRSAEncryptionScheme(String encryptionScheme);

	/**
	 * Gets whether to encrypt the message
	 */
	public boolean getEncrypt();

	/**
	 * Sets whether to encrypt the message
	 * 
	 * @param encrypt
	 *            true if the message needs to be encrypted; else false
	 */
	public void setEncrypt(boolean encrypt);

	/**
	 * Gets true or false about the checkbox "Compress Message On Sends".
	 */
	public boolean getCompress();

	/**
	 * Sets true or false about the checkbox "Compress Message On Sends".
	 */
	public void setCompress(boolean compress);

	/**
	 * Gets the compression algorithm.
	 * 
	 * @return the compression algorithm
	 */
	public BCAS2Constant getCompressionChoice();

	/**
	 * Sets the compression algorithm.
	 * 
	 * @param algorithm
	 *            the compression algorithm
	 */
	public void setCompressionChoice(BCAS2Constant algorithm);

	/**
	 * Gets request receipt.
	 */
	public BCAS2Constant getRequestReceipt();

	/**
	 * Sets request receipt.
	 */
	public void setRequestReceipt(BCAS2Constant requestReceipt);

	/**
	 * Gets which seconds to wait for receipt
	 */
	public long getReceiptTimeout();

	/**
	 * Sets which seconds to wait for receipt
	 * 
	 * @param recieptWaitTime
	 *            the amount of time in seconds to wait for a receipt
	 */
	public void setReceiptTimeout(long recieptWaitTime);
}
