package com.tibco.ax.fw.cfg.common;

/**
 * Mixin that does not extend IChannelInfo; IFtpTransport combines the two. The mask list is read
 * as inclusions or exclusions depending on getMaskOption, so the two settings must be changed
 * together.
 */
public interface IFtpFlavorTransport {
 	/**
	 * Gets the inclusion/exclusion file mask option
	 * @return BCIOMaskOption inclusion/exclusion option
	 */
	BCIOMaskOption getMaskOption();
    
	/**
	 * Sets the inclusion/exclusion file mask option
	 * @param maskOption BCIOMaskOption inclusion/exclusion option
	 */
	void setMaskOption(final BCIOMaskOption maskOption);
    
	/**
	 * Gets the mask list for included or excluded files.
	 * @return String the mask list
	 */
	String getMaskProperties();
    
	/**
	 * Sets the mask list for included or excluded files.
	 * @param maskProperties the mask list
	 */
	void setMaskProperties ( final String maskProperties );
	
	/**
	 * Gets the delete remote file property
	 * @return boolean the delete flag
	 */               
	public boolean getDeleteRemoteFile();
	
	/**
	 * Sets the delete remote file property
	 * @param deleteRemoteFiles the delete flag
	 */
	public void setDeleteRemoteFile( boolean deleteRemoteFiles);
	
	/**
	 * Gets the full file path property
	 * @return boolean the full path flag
	 */               
	boolean getFullFilePath ();
	
	/**
	 * Sets the full file path property
	 * @param fullFilePath the full path flag
	 */
	void setFullFilePath ( final boolean fullFilePath );
}
