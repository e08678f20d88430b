package com.tibco.ax.fw.cfg.common;

/**
 * AS1 transport
 */
public interface IAS1Transport extends ISmtpTransport {

	/**
	 * Compression is redeclared here next to the AS1-specific compression choice below.
	 */
	@Override
	public boolean canCompress();

	/**
	 * compression
	 */
	@Override
	public void setCompress(boolean compress);

	/**
	 * @return AS1 compression choice
	 */
	public BCAS1Constant getCompressionChoice();

	/**
	 * @param compressionChoice
	 *            the compression choice to set
	 */
	public void setCompressionChoice(BCAS1Constant compressionChoice);

}
